/*
 * Turns a chat message DTO into the matching chat view model, choosing the subclass from the
 * message's content type. Each branch builds its own view model and fills in its content-specific
 * fields. It then copies the id, tag, sender, delivery and timestamp fields in the same way.
 * Images are resolved through the ImageViewModelResolver singleton, so the view model keeps only
 * image ids. Video call content is read again through Jackson into VideoCallData. A type that
 * matches no branch produces null.
 */
package net.wellevo.matchup.helpers;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.data.VideoCallData;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.chat.FollowMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.ImagesMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LikeMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LocationMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;
import net.wellevo.matchup.viewmodels.chat.TextMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;

import org.codehaus.jackson.map.ObjectMapper;

public class MessageHelper {

    /**
     * Returns null when message.Type matches none of the five handled types, so callers must
     * handle a null result. The initializeThumbNail flag only matters for image messages, where it
     * asks each resolved image view model to prepare its thumbnail at once.
     */
    public static MessageViewModelBase ConvertToMessageViewModel(UserMessageRepresentationDTO message, boolean initializeThumbNail){

        MessageViewModelBase messageViewModel = null;

        // String.valueOf turns a null Content into the text "null", which is why the branches
        // below test message.Content itself before using this string.
        String content = String.valueOf(message.Content);

        if(message.Type == MessageContentType.Text){
            if(message.Content != null && content.startsWith("http://maps")){
                messageViewModel = new LocationMessageViewModel();
                ((LocationMessageViewModel)messageViewModel).setLocation(content);
            }
            else {
                messageViewModel = new TextMessageViewModel();
                if (message.Content != null) ((TextMessageViewModel)messageViewModel).setText(content);
            }
            messageViewModel.setId(message.Id);
            messageViewModel.setTag(message.Tag);
            messageViewModel.setFromMe(message.getFromMe());
            messageViewModel.setWasReceived(message.WasReceived);
            // HasSent is only computed for the user's own messages: an outgoing message counts as
            // sent once it has an Id, so one with a null Id shows as not yet sent.
            if (messageViewModel.getFromMe()) {
                messageViewModel.setHasSent(messageViewModel.getId() != null);
                messageViewModel.setWasReceived(message.WasReceived);
            }
            // The timestamp must follow the dd-MM-yyyy HH:mm:ss pattern. A string that fails to
            // parse only prints the stack trace and leaves the date unset; it does not stop the
            // conversion.
            try {
                messageViewModel.setDateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(message.DateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if(message.Type == MessageContentType.ImagesIds){
            ImagesMessageViewModel imagesMessageViewModel = new ImagesMessageViewModel();
            ArrayList<String> images = new ArrayList<>();
            imagesMessageViewModel.setId(message.Id);
            imagesMessageViewModel.setTag(message.Tag);
            imagesMessageViewModel.setWasReceived(message.WasReceived);
            // For image messages Content is expected to be a list of image id strings already. The
            // cast is unchecked, so a list with non-string elements only fails when an element is
            // assigned to image.
            List<String> array = (List<String>) message.Content;
            for(int i=0;i<array.size();i++){
                String image = array.get(i);
                // Each id is resolved against the sender (message.From) and marked private, and
                // only its image id goes into the list.
                ImageViewModel imgVM = ImageViewModelResolver.getInstance().getImageViewModel(message.From,image);
                imgVM.setIsPrivate(true);
                images.add(imgVM.getImageId());
                if(initializeThumbNail){
                    imgVM.InitThumbnail();
                }
            }
            imagesMessageViewModel.setImageViewModels(images);

            imagesMessageViewModel.setFromMe(message.getFromMe());
            if (imagesMessageViewModel.getFromMe()) {
                imagesMessageViewModel.setHasSent(imagesMessageViewModel.getId() != null);
                imagesMessageViewModel.setWasReceived(message.WasReceived);
            }
            try {
                imagesMessageViewModel.setDateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(message.DateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            messageViewModel = imagesMessageViewModel;
        }
        else if(message.Type == MessageContentType.Follow){
            FollowMessageViewModel followMessageViewModel = new FollowMessageViewModel();
            followMessageViewModel.setId(message.Id);
            followMessageViewModel.setTag(message.Tag);
            followMessageViewModel.setFromMe(message.getFromMe());
            followMessageViewModel.setWasReceived(message.WasReceived);
            if (followMessageViewModel.getFromMe()) {
                followMessageViewModel.setHasSent(followMessageViewModel.getId() != null);
                followMessageViewModel.setWasReceived(message.WasReceived);
            }
            try {
                followMessageViewModel.setDateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(message.DateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            messageViewModel = followMessageViewModel;
        }
        else if(message.Type == MessageContentType.Like){
            LikeMessageViewModel likeMessageViewModel = new LikeMessageViewModel();
            if(message.Content != null){
                // Like content is a comma-separated list of liked image ids, so "a,b" gives the
                // array [a, b].
                likeMessageViewModel.setLikedImageId(content.split(","));
            }
            likeMessageViewModel.setId(message.Id);
            likeMessageViewModel.setTag(message.Tag);
            likeMessageViewModel.setFromMe(message.getFromMe());
            likeMessageViewModel.setWasReceived(message.WasReceived);
            if (likeMessageViewModel.getFromMe()) {
                likeMessageViewModel.setHasSent(likeMessageViewModel.getId() != null);
                likeMessageViewModel.setWasReceived(message.WasReceived);
            }
            try {
                likeMessageViewModel.setDateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(message.DateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            messageViewModel = likeMessageViewModel;
        }
        else if(message.Type == MessageContentType.VideoCall) {
            VideoMessageViewModel videoMessageViewModel = new VideoMessageViewModel();
            if(message.Content != null){
                try {
                    // Content is a generic object at this point, so it is written back to a JSON
                    // string and parsed by InteractionContentHelper for this type to get a
                    // VideoCallData. On an IOException, status and request id stay unset, but the
                    // shared fields are still filled below.
                    ObjectMapper jsonMapper =  new ObjectMapper();
                    VideoCallData data =  (VideoCallData)InteractionContentHelper.getTypedObjectFromString(jsonMapper.writeValueAsString(message.Content), message.Type);
                    videoMessageViewModel.setStatus(data.Status);
                    videoMessageViewModel.setRequestId(data.RequestId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            videoMessageViewModel.setId(message.Id);
            videoMessageViewModel.setTag(message.Tag);
            videoMessageViewModel.setFromMe(message.getFromMe());
            videoMessageViewModel.setWasReceived(message.WasReceived);
            if (videoMessageViewModel.getFromMe()) {
                videoMessageViewModel.setHasSent(videoMessageViewModel.getId() != null);
                videoMessageViewModel.setWasReceived(message.WasReceived);
            }
            try {
                videoMessageViewModel.setDateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(message.DateTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            messageViewModel = videoMessageViewModel;
        }
        return messageViewModel;
    }
}
