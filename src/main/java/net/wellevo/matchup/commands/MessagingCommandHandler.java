/*
 * Sends chat messages and typing notices to the server, and applies incoming interactions to local
 * storage and view models. TrySend reads a queued database entity, turns its JSON payload into a
 * DTO according to its stored type, and posts it. Its callback then clears the entity's waiting
 * entry by tag and marks matching chat messages as sent. GetLastUserMessagesByMessageId pages
 * through interactions after a message id, requesting each next page itself. It passes every
 * result to UpdateNewMessageReceived, which sends it by type to the interaction, typing or
 * confirmation handler. Each of those handlers first checks the block service for the other user.
 */
package net.wellevo.matchup.commands;

import java.io.IOException;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.helpers.MediaHelper;
import net.wellevo.matchup.helpers.date.TimeUnit;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuationWithRetVal;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.data.IdentifierPagedRequest;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.models.ImagesUserMessageDTO;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.TextUserMessageDTO;
import net.wellevo.matchup.models.UserMessageDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.models.UserMessageRepresentationPagedResultsDTO;
import net.wellevo.matchup.models.db.DatabaseEntity;
import net.wellevo.matchup.models.db.MessageEntity;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.services.UserMessagesInitializationService;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.InteractionResultsViewModelBase;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class MessagingCommandHandler {
    /**
     * Nothing reads a result here: no result type or callback is set, and the request body is just
     * the other user's id string.
     */
    public static void Typing(String otherUserId) {
        new HttpResultTask<String>()
                .setAffectsProgress(false)
                .setContent(otherUserId)
                .setHasAuthorization(true)
                .setUrl("api/Messaging/Typing")
                .execute();
    }

    /**
     * entity.Entity.Type holds an enum constant's name as a string, and only ImagesIds and Text
     * are sent; any other type does nothing. If the payload fails to parse, the stack trace is
     * printed and the waiting entry is left in place.
     */
    public static void TrySend(final DatabaseEntity<MessageEntity> entity)
    {
        // Both content types share this callback. Each send helper sets the DTO as the task
        // context, which is why onSuccess can cast context back to UserMessageDTO.
        AsyncCallback<String> callback = new AsyncCallback<String>() {
            @Override
            public void onSuccess(Object context, String msgId) {
                UserMessageDTO message = (UserMessageDTO) context;
                // The waiting entry is removed by the stored entity's tag, which is read from the
                // captured entity, not from the DTO.
                ServiceProvider.getInstance().getUserMessagesDatabaseService().RemoveSentMessageFromWaiting(entity.Entity.Tag);
                ConversationViewModel targetConversationViewModel = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().getConversationByUser(message.To);
                if (targetConversationViewModel != null) {
                    // The conversation item keeps the server id. UpdateMessageConfirmationReceived
                    // later compares a confirmation against getMessageId, so this value is what
                    // lets that match succeed.
                    targetConversationViewModel.setMessageId(msgId);
                }
                UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(message.To);
                for (MessageViewModelBase messageViewModelBase : userVM.getChatViewModel().getResults()) {
                    // Local chat messages are matched by client tag, since they carry no server id
                    // until this point; the send sound plays once for each match.
                    if (message.Tag.equals(messageViewModelBase.getTag())) {
                        messageViewModelBase.setId(msgId);
                        messageViewModelBase.setHasSent(true);
                        MediaHelper.PlaySound("send_msg_chat_screen");
                    }
                }
            }

            @Override
            public void onError(Object context, Exception e) {
                // Only a ResponseException removes the waiting entry; any other exception leaves
                // it stored. super.onError runs in both cases.
                if (e instanceof ResponseException) {
                    ServiceProvider.getInstance().getUserMessagesDatabaseService().RemoveSentMessageFromWaiting(entity.Entity.Tag);
                }
                super.onError(context, e);
            }
        };

        if (MessageContentType.ImagesIds.toString().equals(entity.Entity.Type)) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                // Unknown properties are ignored, so a stored payload with extra fields still maps
                // onto the DTO instead of throwing.
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                TrySendImages(objectMapper.<ImagesUserMessageDTO>readValue(entity.Entity.Message, ImagesUserMessageDTO.class), null, callback);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (MessageContentType.Text.toString().equals(entity.Entity.Type)) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                TrySendText(objectMapper.<TextUserMessageDTO>readValue(entity.Entity.Message, TextUserMessageDTO.class), null, callback);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This and TrySendText differ only in DTO type and URL. Each expects a String result, which
     * onSuccess treats as the server message id.
     */
    private static void TrySendImages(ImagesUserMessageDTO dto, AsyncContinuationWithRetVal<String, String> continuationWithRetVal, AsyncCallback<String> callback) {
        new HttpResultTask<String>()
                .setResultJsonType(String.class)
                .setAffectsProgress(false)
                .setContent(dto)
                .setContext(dto)
                .setHasAuthorization(true)
                .setUrl("api/Messaging/Images")
                .continueWith(continuationWithRetVal).addCallback(callback).execute();
    }

    private static void TrySendText(TextUserMessageDTO dto, AsyncContinuationWithRetVal<String, String> continuationWithRetVal, AsyncCallback<String> callback) {
        new HttpResultTask<String>()
                .setResultJsonType(String.class)
                .setContent(dto)
                .setAffectsProgress(false)
                .setContext(dto)
                .setHasAuthorization(true)
                .setUrl("api/Messaging/Text")
                .continueWith(continuationWithRetVal).addCallback(callback).execute();
    }

    /**
     * A null messageId marks the first load: every result on every page is then passed on with
     * origin FirstLoad, otherwise with Api.
     */
    public static void GetLastUserMessagesByMessageId(final String messageId, String continuationToken) {
        IdentifierPagedRequest request = new IdentifierPagedRequest();
        request.Id = messageId;
        request.ContinuationToken = continuationToken;

        new HttpResultTask<UserMessageRepresentationPagedResultsDTO>()
        .setResultJsonType(UserMessageRepresentationPagedResultsDTO.class)
        .setContent(request)
        .setHasAuthorization(true)
        .setAffectsProgress(false)
        .setUrl("api/Interactions/GetByLastIdV3")
        .continueWith(new AsyncContinuationWithRetVal<UserMessageRepresentationPagedResultsDTO, UserMessageRepresentationPagedResultsDTO>() {
            @Override
            public UserMessageRepresentationPagedResultsDTO continueWith(Object context, UserMessageRepresentationPagedResultsDTO dto) {
                try {
                    // The stored last message id is overwritten after each result, so once a page
                    // is done it holds the id of that page's final item.
                    for (UserMessageRepresentationDTO userMessageRepresentationDTO : dto.Results) {
                        MessagingCommandHandler.UpdateNewMessageReceived(userMessageRepresentationDTO, messageId == null ? MessagingOrigin.FirstLoad : MessagingOrigin.Api);
                        ServiceProvider.getInstance().getUserMessagesInitializationService().setLastMessageIdInSharedPreferences(userMessageRepresentationDTO.Id);
                    }

                    // The next page reuses the same messageId with the new continuation token, and
                    // the version is stored only after the final page. An exception inside the
                    // loop skips both the next request and the version write.
                    if (dto.HasMoreResults) {
                        GetLastUserMessagesByMessageId(messageId, dto.ContinuationToken);
                    } else {
                        UserMessagesInitializationService.setLastVersionInSharedPreferences();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return dto;
            }
        })
        .execute();
    }

    /**
     * Typing is shown only when three checks pass: the user is not blocked, an activity context
     * exists, and the interaction did not come from this user.
     */
    public static void UpdateTypingReceived(UserMessageRepresentationDTO userInteraction) {
        if (!ServiceProvider.getInstance().getBlockService().Contains(userInteraction.getUserId())) {
            if (ContextProvider.getActivityContext() != null) {
                if (!userInteraction.getFromMe()) {
                    UserViewModelResolver.getInstance().getUserViewModel(userInteraction.From).setIsTyping(true);
                }
            }
        }
    }

    /**
     * Content types return the result of UpdateNewInteractionReceived right away and never reach
     * the last-online update. Typing and MessageReceived, and any type the switch does not list,
     * fall through to that update and return false.
     */
    public static boolean UpdateNewMessageReceived(UserMessageRepresentationDTO userInteraction, MessagingOrigin origin) {
        try {
            switch (userInteraction.Type) {
                case Text:
                case ImagesIds:
                case Like:
                case VideoCall:
                case Follow:
                    return UpdateNewInteractionReceived(userInteraction, origin);
                case Typing:
                    UpdateTypingReceived(userInteraction);
                    break;
                case MessageReceived:
                    UpdateMessageConfirmationReceived(userInteraction);
                    break;
            }

            // Last-online is taken from the interaction's DateTime, and only for another user's
            // interaction that has a non-empty From.
            if (!userInteraction.getFromMe() && userInteraction.From != null && !userInteraction.From.isEmpty()) {
                UserViewModel otherUser = UserViewModelResolver.getInstance().getUserViewModel(userInteraction.From);
                if (otherUser != null) {
                    otherUser.setLastOnline(userInteraction.DateTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * addUserMessage's Boolean decides the rest. If it is null, nothing more happens and the
     * method returns false; otherwise it is passed to addOrUpdate and becomes the return value.
     */
    public static boolean UpdateNewInteractionReceived(UserMessageRepresentationDTO userInteraction, MessagingOrigin origin) {
        boolean isNew = false;
        try {
            if (!ServiceProvider.getInstance().getBlockService().Contains(userInteraction.getUserId())) {
                Boolean isNewResult = ServiceProvider.getInstance().getUserMessagesDatabaseService().addUserMessage(userInteraction);
                if (isNewResult != null) {
                    // Interactions from these two fixed user ids trigger local reloads. The first
                    // refreshes the account view model, with a 10-second threshold, and its
                    // images; the second re-initializes the administration service.
                    if ("00e43637cdcf84b9a932ec".equals(userInteraction.getUserId())) {
                        AccountViewModel accountViewModel = MainViewModel.getInstance().getAccountViewModel();
                        accountViewModel.RefreshWithThreshold(new Timespan(TimeUnit.Seconds, 10));
                        accountViewModel.getImagesViewModel().Refresh();
                    }

                    if ("006a9a376812037373398f".equals(userInteraction.getUserId())) {
                        ServiceProvider.getInstance().getAdministrationService().Init();
                    }

                    // When the server echoes the user's own content interaction, its server Id is
                    // written to the sent message (found by tag) and to the conversation, and the
                    // waiting entry is dropped. This is a second path, besides TrySend's callback,
                    // that clears waiting entries.
                    if (userInteraction.getFromMe() && (userInteraction.Type == MessageContentType.Follow || userInteraction.Type == MessageContentType.Like || userInteraction.Type == MessageContentType.ImagesIds || userInteraction.Type == MessageContentType.Text || userInteraction.Type  == MessageContentType.VideoCall)) {
                        ServiceProvider.getInstance().getUserMessagesDatabaseService().UpdateSentWithMessageId(userInteraction.getUserId(), userInteraction.Tag, userInteraction.Id);
                        ServiceProvider.getInstance().getUserMessagesDatabaseService().UpdateConversationsSentWithMessageId(userInteraction.getUserId(), userInteraction.Id);
                        ServiceProvider.getInstance().getUserMessagesDatabaseService().RemoveSentMessageFromWaiting(userInteraction.Tag);
                    }

                    InteractionResultsViewModelBase interactionResultsViewModel = null;
                    // Only these six types select the conversations list as the target for
                    // addOrUpdate.
                    switch (userInteraction.Type) {
                        case Text:
                        case ImagesIds:
                        case Like:
                        case VideoCall:
                        case Follow:
                        case Gossip:
                            interactionResultsViewModel = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel();
                            break;
                    }
                    interactionResultsViewModel.addOrUpdate(userInteraction, origin, isNewResult);
                    isNew = isNewResult;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isNew;
    }

    /**
     * Content is expected to hold the confirmed message id as a String; anything else, or a null
     * user id, skips the whole update. The confirmation is applied to the message store, the
     * conversation store, the chat view model and the conversation item.
     */
    public static void UpdateMessageConfirmationReceived(UserMessageRepresentationDTO userMessage) {
        if (!ServiceProvider.getInstance().getBlockService().Contains(userMessage.getUserId())) {
            if (userMessage.Content != null && (userMessage.Content instanceof String)) {
                if (userMessage.getUserId() != null) {
                    ServiceProvider.getInstance().getUserMessagesDatabaseService().updateMessageConfirmationReceived(userMessage.getUserId(), (String) userMessage.Content);
                    if (userMessage.Tag != null && !userMessage.Tag.isEmpty()) {
                        ServiceProvider.getInstance().getUserMessagesDatabaseService().RemoveSentMessageFromWaiting(userMessage.Tag);
                    }

                    UserViewModel user = UserViewModelResolver.getInstance().getUserViewModel(userMessage.getUserId());
                    if (user != null){
                        user.getChatViewModel().updateWasReceived((String)userMessage.Content);
                    }

                    ServiceProvider.getInstance().getUserMessagesDatabaseService().updateMessageInConversationConfirmationReceived(userMessage.getUserId(), (String) userMessage.Content);
                    ConversationViewModel conversationViewModel = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().getConversationByUser(userMessage.getUserId());
                    if (conversationViewModel != null) {
                        // The conversation item is marked received only when the confirmed id
                        // equals the id it holds, which TrySend's callback sets on success.
                        if (userMessage.Content.equals(conversationViewModel.getMessageId())) {
                            conversationViewModel.setWasReceived(true);
                        }
                    }
                }
            }
        }
    }

}
