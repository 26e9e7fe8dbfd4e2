package net.wellevo.matchup.viewmodels;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.activities.adapters.ConversationAdapter;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.helpers.MediaHelper;
import net.wellevo.matchup.helpers.MessageHelper;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.models.UserInteractionDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationViewModel;
import net.wellevo.matchup.viewmodels.notifications.FloatingNotificationsViewModel;

/**
 * View model for the conversations list; every entry in the results is treated as a
 * ConversationViewModel, so adding any other kind of result breaks the casts below.
 */
public class ConversationsInteractionViewModel extends InteractionResultsViewModelBase {

	/**
	 * Linear scan by user id; returns null when no conversation with that user is loaded yet.
	 * Entries with a null user id are skipped rather than matched.
	 */
	public ConversationViewModel getConversationByUser(String userId) {
		for(ViewModelBase viewModel : getResults()) {
			ConversationViewModel model = (ConversationViewModel)viewModel;
			String userViewModel = model.getUserViewModel();
			if (userViewModel == null)
				continue;
			if (userViewModel.equals(userId))
				return model;		
		}
		return null;
	}

	@Override
	protected ConversationViewModel GetViewModel(Object result) {
		UserInteractionDTO userInteraction = (UserInteractionDTO)result;
		return new ConversationViewModel(userInteraction);
	}

	@Override
	protected PagedResultsDTO<?> initPagedResults() {	
		return ServiceProvider.getInstance().getUserMessagesDatabaseService().getInteractions(page);
	}

	@Override
	public void InvalidateTotalAmountOfUnreadInteractions(){		
		int sum = 0 ;

		// Sums over a copy of the results so a concurrent change to the live list cannot disturb
		// the iteration.
		List<ViewModelBase> interactions = new ArrayList<ViewModelBase>(getResults());

		for (ViewModelBase interaction : interactions){
			ConversationViewModel conversationViewModel = (ConversationViewModel)interaction;
			sum += conversationViewModel.getAmountOfUnreadMessages();
		}

		setTotalAmountOfUnreadInteractions(sum);
	}

	@Override
	public InteractionMetaData setInteractionMetaDataForContext(AmazingGridView gridView) {	
		_interactionMetaData = new InteractionMetaData().setTitle(ContextProvider.getActivityContext().getString(R.string.messages))
		.setAdapter(
				new ConversationAdapter(ContextProvider.getActivityContext(), gridView, this)
				);
				
		return _interactionMetaData;
	}

	@Override
	public void addOrUpdate(UserMessageRepresentationDTO userInteraction, MessagingOrigin origin, boolean isNew) {
		
		UserViewModel user = UserViewModelResolver.getInstance().getUserViewModel(userInteraction.getUserId());
		if(user != null){
			user.getChatViewModel().addOrUpdateUserMessage(userInteraction);	
		}

		ConversationViewModel targetConversationViewModel = getConversationByUser(userInteraction.getUserId());
		
		FloatingNotificationsViewModel floatingNotificationsViewModel = MainViewModel.getInstance().getFloatingNotificationsViewModel();

		// An existing message that is not new only refreshes the conversation's message id; unread
		// counts and the list position are left alone.
		if(!isNew && targetConversationViewModel != null){

			targetConversationViewModel.setMessageId(userInteraction.Id);

			if(userInteraction.Type == MessageContentType.VideoCall){

				List<FloatingNotificationViewModel> userNotifications = floatingNotificationsViewModel.getUserNotifications();
				// Only the first floating notification is checked, and it is dropped only when it
				// is itself a video call, so other kinds of notifications stay visible.
				if (userNotifications.size() > 0){
					FloatingNotificationViewModel notificationViewModel = userNotifications.get(0);
					UserMessageRepresentationDTO message = notificationViewModel.getMessage();
					if(message != null && message.Type == MessageContentType.VideoCall){
						floatingNotificationsViewModel.removeUserNotification(notificationViewModel);
					}
				}

				if(VideoMessageViewModel.wasMessageSentByMe(userInteraction)){
					targetConversationViewModel.markAsRead();	
				}

			}

		} else {

			MessageViewModelBase messageViewModel = MessageHelper.ConvertToMessageViewModel(userInteraction, false);

			// First message with this user: a conversation entry is built from the message itself
			// with zero unread messages, and the count is raised below if needed.
			if(targetConversationViewModel == null) {
				UserInteractionDTO dto = new UserInteractionDTO();
				dto.WasReceived = userInteraction.WasReceived;
				dto.MessageId = userInteraction.Id;
				dto.DateTime = userInteraction.DateTime;
				dto.Type = userInteraction.Type;
				dto.AmountOfUnreadMessages = 0;
				dto.Content = userInteraction.Content;
				dto.To = userInteraction.getUserId();
				
				targetConversationViewModel = new ConversationViewModel(dto);		

				// Add to the top of the list
				getResults().add(0, targetConversationViewModel);
				
				// Only content sent by this user is stored as a common message.
				if(userInteraction.getFromMe()){
					ServiceProvider.getInstance().getSharedPreferencesService().AddCommonMessage(dto.Type, dto.Content);
				}
			} else 
				targetConversationViewModel.setLastMessage(messageViewModel);

			// Listeners are told about the changed list before the unread and notification
			// handling, so the new or updated row is already present when its count changes.
			onResultsCollectionChanged();
			setContinuationToken(getContinuationToken());

			UserViewModel selectedUserViewModel = null;
			if (MainViewModel.getInstance().getActiveViewModel() instanceof UserViewModel)
				selectedUserViewModel = (UserViewModel)MainViewModel.getInstance().getActiveViewModel();	

			// Order matters. First-load and own messages are read at once. With no user screen
			// open, or a different user's screen open, the unread count is bumped. The floating
			// popup is shown only for real-time messages when the matching list or chat is not
			// already visible.
			if (origin == MessagingOrigin.FirstLoad)
				targetConversationViewModel.markAsRead();
			else if (userInteraction.getFromMe())
				targetConversationViewModel.markAsRead();
			else if (selectedUserViewModel == null){
				bumpMessageReceived(userInteraction, user, targetConversationViewModel);
				if (origin.isRealTime() && (MainViewModel.getInstance().getActiveViewModel() != MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel()))
					floatingNotificationsViewModel.addUserNotification(userInteraction);
			} else if (!selectedUserViewModel.getUserId().equals(userInteraction.getUserId())){
				bumpMessageReceived(userInteraction, user, targetConversationViewModel);
				if (origin.isRealTime() && (selectedUserViewModel.getActiveViewModel() != selectedUserViewModel.getChatViewModel()))
					floatingNotificationsViewModel.addUserNotification(userInteraction);

			} else {
				selectedUserViewModel.setHasAwaitingMessage(selectedUserViewModel.getActiveViewModel() != selectedUserViewModel.getChatViewModel());
				// user comes from the resolver and may be null above; this branch and
				// bumpMessageReceived call it without a check.
				user.setIsTyping(false);
				MediaHelper.PlaySound("get_msg_chat_screen");
			}				
		}
	}

	private void bumpMessageReceived(
			UserMessageRepresentationDTO userInteraction, UserViewModel user, ConversationViewModel targetConversationViewModel) {
		
		// Unread count grows by exactly one per incoming message, e.g. 2 becomes 3; the true flag
		// is passed through unchanged.
		targetConversationViewModel.setAmountOfUnreadMessages(targetConversationViewModel.getAmountOfUnreadMessages() + 1, true);
		user.setIsTyping(false);

		MediaHelper.PlaySound(userInteraction);		
	}
}
