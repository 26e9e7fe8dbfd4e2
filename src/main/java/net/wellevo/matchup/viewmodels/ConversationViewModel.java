/*
 * Summarizes one conversation for the conversation list: who sent the last message, whether it was
 * received, whether the other side is typing, and the last message itself. The constructor picks a
 * message view model type from the interaction's content type, and an unmatched type leaves the
 * last message null. Replacing the last message copies its sender, id, time and received flag onto
 * this view model, each raising its own change. Unread-count changes also update the user's
 * awaiting-message flag and invalidate the conversations list total, and equality is by user view
 * model.
 */
package net.wellevo.matchup.viewmodels;

import android.os.AsyncTask;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserInteractionDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.chat.FollowMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.ImagesMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LikeMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LocationMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;
import net.wellevo.matchup.viewmodels.chat.TextMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;

public class ConversationViewModel extends NotificationViewModelBase {
    private MessageViewModelBase lastMessage;
    private boolean fromMe, wasReceived;
    private boolean isTyping;

    public ConversationViewModel(UserInteractionDTO userInteractionDTO) {
        super(userInteractionDTO);

        this.fromMe = userInteractionDTO.FromMe;
        this.wasReceived = userInteractionDTO.WasReceived;

        MessageViewModelBase messageViewModel = null;
        if(MessageContentType.Text.equals(userInteractionDTO.Type)) {
            String text = String.valueOf(userInteractionDTO.Content);
            // Location messages are recognised only by this exact prefix; any other text,
            // including an https link, becomes a text message.
            if(text.startsWith("http://maps")) {
                messageViewModel = new LocationMessageViewModel();
            }
            else {
                messageViewModel = new TextMessageViewModel();
                ((TextMessageViewModel) messageViewModel).setText(text);
            }
        }
        else if(MessageContentType.ImagesIds.equals(userInteractionDTO.Type)) {
                messageViewModel = new ImagesMessageViewModel();
            }
        else if(MessageContentType.Like.equals(userInteractionDTO.Type)) {
            messageViewModel = new LikeMessageViewModel();
        }
        else if(MessageContentType.Follow.equals(userInteractionDTO.Type)) {
            messageViewModel = new FollowMessageViewModel();
        }
        else if(MessageContentType.VideoCall.equals(userInteractionDTO.Type)) {
            messageViewModel = new VideoMessageViewModel();
        }
        this.lastMessage = messageViewModel;
    }

    public boolean getFromMe() {
        return fromMe;
    }
    public void setFromMe(boolean fromMe) {
        Boolean oldValue = this.fromMe;
        this.fromMe = fromMe;
        this.firePropertyChange("fromMe", oldValue, fromMe);
    }

    /**
     * True once a message id is set, which setLastMessage does from the message's id.
     */
    public boolean getHasSent() {
        return this.getMessageId() != null;
    }

    public boolean getWasReceived() {
        return wasReceived;
    }
    public void setWasReceived(boolean wasReceived) {
        Boolean oldValue = this.wasReceived;
        this.wasReceived = wasReceived;
        this.firePropertyChange("wasReceived", oldValue, wasReceived);
    }

    @Override
    public void setAmountOfUnreadMessages(int unreadMessages, boolean updateDb) {
        super.setAmountOfUnreadMessages(unreadMessages, updateDb);
        // The awaiting-message flag follows the count: zero clears it and any positive count sets
        // it.
        UserViewModelResolver.getInstance().getUserViewModel(this.getUserViewModel()).setHasAwaitingMessage(unreadMessages > 0);
        // The conversations list's total unread count is marked invalid instead of being adjusted
        // by a difference.
        MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().InvalidateTotalAmountOfUnreadInteractions();
    }

    public MessageViewModelBase getLastMessage() {
        return lastMessage;
    }
    public void setLastMessage(MessageViewModelBase lastMessage) {
        // Dependent properties are copied from the message before the field changes, so
        // lastMessage listeners see them already updated.
        this.setFromMe(lastMessage.getFromMe());
        this.setMessageId(lastMessage.getId());
        this.setDateTime(lastMessage.getDateTime());
        this.setWasReceived(lastMessage.getWasReceived());

        // The base class's OLD_VALUE marker is sent as the old value instead of the previous
        // message.
        Object oldValue = OLD_VALUE;
        this.lastMessage = lastMessage;
        this.firePropertyChange("lastMessage", oldValue, lastMessage);
    }

    @Override
    public void markAsRead() {
        // Runs on the ThreadHelper executor, off the calling thread, setting the count to 0 with
        // updateDb true before marking the conversation read in the user messages database.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setAmountOfUnreadMessages(0, true);

                ServiceProvider.getInstance().getUserMessagesDatabaseService().markConversationAsRead(userViewModel);
                return null;
            }
        }.executeOnExecutor(ThreadHelper.ExecutorPolicy, new Void[0]);
    }

    @Override
    public boolean equals(Object obj) {
        // Two conversations are equal when their user view models are equal; any other type of
        // object is never equal.
        if(obj instanceof ConversationViewModel)
            return this.getUserViewModel().equals(((ConversationViewModel) obj).getUserViewModel());
        else
            return false;
    }

    public boolean getIsTyping() {
        return isTyping;
    }
    public void setIsTyping(boolean isTyping) {
        Boolean oldValue = this.isTyping;
        this.isTyping = isTyping;
        this.firePropertyChange("isTyping", oldValue, isTyping);
    }

    @Override
    public void onClick(UserViewModel userViewModel) {
        // Opens the chat by making the clicked user's chat view model its active one.
        ViewModelBase chatViewModel = userViewModel.getChatViewModel();
        userViewModel.setActiveViewModel(chatViewModel, false);
    }
}
