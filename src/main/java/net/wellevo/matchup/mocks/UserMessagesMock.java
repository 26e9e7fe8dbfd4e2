/*
 * Simulates incoming chat traffic. A background thread wakes every ten seconds and picks a random
 * conversation from the bookmark view model. After three one-second pauses, it feeds a
 * MessageReceived message to MessagingCommandHandler with a local origin. generateRandomId
 * separately builds random strings of character codes 32 to 127.
 */
package net.wellevo.matchup.mocks;

import java.util.Random;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.ConversationsInteractionViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class UserMessagesMock {

    /**
     * The length is drawn from 0 to len minus 1, so len 5 gives at most four characters. A len of
     * zero or less makes nextInt throw IllegalArgumentException.
     */
    public static String generateRandomId(int len){
        Random generator = new Random();

        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = generator.nextInt(len);
        char tempChar;
        for (int i = 0; i < randomLength; i++){
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    public static void Initialize(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has no exit, so the thread runs as long as the process does. An
                // interrupt only ends the current sleep early.
                while (true) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ConversationsInteractionViewModel conversationsInteractionViewModel = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel();
                    // Skips this round when there are no conversations, since nextInt(0) would
                    // throw.
                    if (conversationsInteractionViewModel.getResults().size() != 0) {
                        int index = new Random().nextInt(conversationsInteractionViewModel.getResults().size());
                        // The cast requires each result to be a ConversationViewModel, or a
                        // ClassCastException ends the thread. getUserViewModel supplies the string
                        // used as the sender.
                        String username = ((ConversationViewModel) conversationsInteractionViewModel.getResults().get(index)).getUserViewModel();
                        UserMessageRepresentationDTO userMessageDTO = ChatFragmentHelper.CreateUserMessageRepresentationDTO(ServiceProvider.getInstance().getUserId(),"Hi!");
                        userMessageDTO.From = username;
                        try
                        {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                        userMessageDTO = ChatFragmentHelper.CreateUserMessageRepresentationDTO(username,null);
                        userMessageDTO.Type=MessageContentType.Like;
                        userMessageDTO.From = username;

                        try
                        {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        userMessageDTO = ChatFragmentHelper.CreateUserMessageRepresentationDTO(username,null);
                        userMessageDTO.Type=MessageContentType.Typing;
                        userMessageDTO.From = username;


                        try
                        {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The message is addressed to the current user, so getUserId on it
                        // resolves to the From value set here.
                        userMessageDTO.From = "006c7b50d1bc9d95d2d54b";
                        userMessageDTO.To = ServiceProvider.getInstance().getUserId();
                        userMessageDTO.Type=MessageContentType.MessageReceived;
                        userMessageDTO.Content="ZZZZ";
                        MessagingCommandHandler.UpdateNewMessageReceived(userMessageDTO, MessagingOrigin.Local);
                    }

                }
            }
        }).start();


    }
}
