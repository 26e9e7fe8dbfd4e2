/*
 * Drives a chat screen for the fragment passed to the constructor. It resolves the conversation's
 * user view model from the fragment arguments, builds the message list and the text input, and
 * swaps a bottom bar between attachment icons and a send button as the text fills or empties.
 * Outgoing text and location messages are wrapped as representation objects, recorded as local
 * interactions, then serialized with Jackson and queued in the user messages database on a
 * background executor. The helper also listens to the user and chat view models for auto-show
 * flags and redraws a typing indicator. getUserViewModel or setUserViewModel must have filled
 * _userViewModel before the text watcher, the recent photos click, propertyChange or onDestroy
 * run, since those read the field directly.
 */
package net.wellevo.matchup.fragments;

import android.animation.LayoutTransition;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.activities.adapters.ChatAdapter;
import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.commands.VideoCommandHandler;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.Typewriter;
import net.wellevo.matchup.controls.listview.SizeAwareAmazingListView;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.data.VideoCallData;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.fragments.interfaces.IChatFragment;
import net.wellevo.matchup.helpers.LocationHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.helpers.MediaHelper;
import net.wellevo.matchup.helpers.StringHelper;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.models.ImagesUserMessageDTO;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.TextUserMessageDTO;
import net.wellevo.matchup.models.UserMessageDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.chat.ChatViewModel;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ChatFragmentHelper implements PropertyChangeListener {

    /**
     * The five bar views are built once in onCreateView. UpdateBottomIcons then moves them in and
     * out of _sendImageViewLayout without recreating them.
     */
    private View _sendLocationView;
    private View _sendTextView;
    /**
     * Tracks which set the bar shows. It starts false, matching the initial bar of four attachment
     * icons, so UpdateBottomIcons only acts on a real change.
     */
    private boolean _showSendButton;
    private View _sendCameraView;
    private View _recentPhotosView;
    private View _videoRequestView;
    private ViewGroup _sendImageViewLayout;
    /**
     * Host fragment. It supplies the arguments, the activity and the root view for lookups, and it
     * must implement IChatFragment for the send handler.
     */
    private Fragment chatFragment;

    public ChatFragmentHelper(Fragment chatFragment){
        this.chatFragment=chatFragment;
    }

    /**
     * Cached key of the conversation's user view model, passed to UserViewModelResolver on each
     * lookup.
     */
    private String _userViewModel;

    /**
     * Loads the key lazily from the fragment's "userViewModel" argument on the first call; later
     * calls return the cached value.
     */
    public String getUserViewModel(){
        if (_userViewModel==null)
            _userViewModel= chatFragment.getArguments().getString("userViewModel");
        return _userViewModel;
    }
    /**
     * Puts the key into a new arguments bundle, replacing any earlier one, so getUserViewModel can
     * read it back later. It also caches the key and returns this for chaining.
     */
    public ChatFragmentHelper setUserViewModel(String userViewModel){
        Bundle args=new Bundle();
        args.putString("userViewModel",userViewModel);
        chatFragment.setArguments(args);
        _userViewModel=userViewModel;
        return this;
    }

    /**
     * Builds a VideoCall representation with no Content, using the same sender, UTC timestamp,
     * recipient and tag fields as CreateUserMessageRepresentationDTO.
     */
    private UserMessageRepresentationDTO CreateVideoUserMessageRepresentationDTO(String userId) {
        UserMessageRepresentationDTO r = new UserMessageRepresentationDTO();
        String tag= StringHelper.getRandomString(4);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        r.From= ServiceProvider.getInstance().getUserId();
        r.Type = MessageContentType.VideoCall;
        r.DateTime =sdf.format(new Date());
        r.To=userId;
        r.WasReceived=false;
        r.Tag = tag;

        return r;
    }


    /**
     * Wraps content as a not-yet-received message from the current user to the conversation with
     * key userId. The type follows the runtime class of content: a String becomes Text, a String[]
     * becomes ImagesIds holding a list copy, and a VideoCallData becomes a VideoCall map. Any
     * other object leaves Content and Type as this method found them. The tag from
     * StringHelper.getRandomString(4) is later passed along as the tag of the queued row.
     */
    public static UserMessageRepresentationDTO CreateUserMessageRepresentationDTO(String userId, Object content) {
        UserMessageRepresentationDTO r = new UserMessageRepresentationDTO();
        String tag= StringHelper.getRandomString(4);

        // Timestamps are written in UTC as day-month-year followed by 24-hour time, whatever the
        // device time zone is.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        r.From= ServiceProvider.getInstance().getUserId();

        if (content instanceof String){
            r.Content=content;
            r.Type=MessageContentType.Text;
        }  else if (content instanceof String[]){
            // Copies the array into an ArrayList, the List shape that AddMessageWaitingToBeSent
            // casts ImagesIds content back to.
            ArrayList<String> imageIds = new ArrayList<String>();
            for (String t: (String[])content)
                imageIds.add(t);

            r.Content=imageIds;
            r.Type=MessageContentType.ImagesIds;
        }  else  if (content instanceof VideoCallData){
            VideoCallData videoCallData = (VideoCallData)content;

            // The LinkedHashMap keeps RequestId before Status, and Status is stored as its
            // toString() text.
            LinkedHashMap<Object,Object> videoCallMap= new LinkedHashMap<>();
            videoCallMap.put("RequestId", videoCallData.RequestId);
            videoCallMap.put("Status",videoCallData.Status.toString());

            r.Content=videoCallMap;
            r.Type=MessageContentType.VideoCall;
        }

        r.DateTime =sdf.format(new Date());
        r.To=userId;
        r.WasReceived=false;
        r.Tag = tag;

        return r;
    }

    /**
     * Converts a Text or ImagesIds representation into the matching DTO, either text or an array
     * of image ids, carrying the recipient and tag. It then serializes that DTO to JSON and queues
     * it with the type name and tag. Other types get no DTO. If serialization throws, the stack
     * trace is printed and nothing is queued.
     */
    public static void AddMessageWaitingToBeSent( UserMessageRepresentationDTO userMessage) {

        UserMessageDTO dto=null;

        if (userMessage.Type==MessageContentType.Text) {

            TextUserMessageDTO textUserMessageDto = new TextUserMessageDTO();
            textUserMessageDto.Text=(String)userMessage.Content;
            textUserMessageDto.To=userMessage.To;
            textUserMessageDto.Tag=userMessage.Tag;
            dto =textUserMessageDto;
        } else  if (userMessage.Type==MessageContentType.ImagesIds) {

            ImagesUserMessageDTO imageUserMessageDto = new ImagesUserMessageDTO();
            // The cast matches the ArrayList stored by CreateUserMessageRepresentationDTO. For
            // example, a list ["a","b"] becomes an Images array of length 2 in the same order.
            List<String> array=(List<String>)userMessage.Content;
            imageUserMessageDto.Images = new String[array.size()];
            for (int i=0;i< array.size();i++)
                imageUserMessageDto.Images[i]=array.get(i);

            imageUserMessageDto.To=userMessage.To;
            imageUserMessageDto.Tag=userMessage.Tag;
            dto =imageUserMessageDto;
        }

        String content=null;
        try {

            ObjectMapper objectMapper=new ObjectMapper();
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            content = objectMapper.writeValueAsString(dto);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // content is still null here only when writeValueAsString threw.
        if (content!=null) {
            ServiceProvider.getInstance().getUserMessagesDatabaseService().AddMessageWaitingToBeSent(
                    userMessage.Type.toString(),
                    content,
                    userMessage.Tag);
        }
    }

    /**
     * Inflates the chat layout and wires the list and the input. The bottom bar, listeners and
     * keyboard handling are set up only when the edit text, the user view model and its chat view
     * model all exist. _userViewModel is loaded through getUserViewModel() when the user view
     * model is resolved below.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
        View view = inflater.inflate(layout, container, false);

        // Captured by the adapter subclass below, which rechecks the view model's typing flag each
        // time it binds a row.
        final UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());

        SizeAwareAmazingListView lv = (SizeAwareAmazingListView) view.findViewById(R.id.chatListView);
        lv.setLoadingView(view.findViewById(R.id.chatListView_loading_control));

        final View typingView =view.findViewById(R.id.chatListView_typing);
        ChatAdapter adapter= new ChatAdapter(chatFragment.getActivity(),lv, getUserViewModel()){
            // Remembers the last typing state this adapter acted on, so HandleIsTyping runs only
            // when the flag flips and not on every row bind.
            private boolean _isTyping;

            @Override
            public View getAmazingView(int position, View convertView, ViewGroup parent) {
                if (userVM.getIsTyping()!=_isTyping) {
                    HandleIsTyping(userVM.getIsTyping(), typingView);
                    _isTyping = userVM.getIsTyping();
                }
                return super.getAmazingView(position, convertView, parent);
            }
        };

        adapter.setIsManual(true);



        lv.setAdapter(adapter);

        final EditText newMessageText = (EditText) view.findViewById(R.id.chatEditText);
        if (newMessageText!=null && userVM!=null && userVM.getChatViewModel()!=null ) {


            // Restores the draft held in the chat view model; afterTextChanged keeps that draft
            // current on each edit.
            newMessageText.setText(userVM.getChatViewModel().getText());

            newMessageText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // An empty buffer before a change means a new message is being started. So one
                    // Typing notification goes out per new message rather than one per keystroke.
                    if (s.length() == 0)
                        MessagingCommandHandler.Typing(_userViewModel);

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Saves the draft and toggles the bar. Clearing the box after a send arrives
                    // here with length 0, which restores the attachment icons.
                    final ChatViewModel chatViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel).getChatViewModel();
                    chatViewModel.setText(s.toString());

                    UpdateBottomIcons(s.length() > 0);
                }
            });

            newMessageText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                    // Back key down drops focus from the fragment view. Returning false lets the
                    // back press continue to normal handling.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_BACK)) {
                        chatFragment.getView().clearFocus();
                    }
                    return false;
                }
            });

            _sendImageViewLayout= (ViewGroup) view.findViewById(R.id.sendImageViewLayout);

            // Animates the icons as UpdateBottomIcons adds and removes them.
            LayoutTransition lt = TransitionHelper.getLayoutTransition(150);
            _sendImageViewLayout.setLayoutTransition(lt);


            // The layout must be assigned before these calls, because each one inflates its view
            // against _sendImageViewLayout for layout params without attaching it.
            _sendTextView = InitSendText();
            _recentPhotosView = InitRecentPhotos();
            _sendCameraView = InitSendCamera();
            _videoRequestView=InitVideoRequest();
            _sendLocationView=InitSendLocation();


            // Starting bar order is location first, then video, camera and recent photos, the same
            // order UpdateBottomIcons restores. The send view stays off the bar until text exists.
            _sendImageViewLayout.addView(_sendLocationView, 0);
            _sendImageViewLayout.addView(_videoRequestView);
            _sendImageViewLayout.addView(_sendCameraView);
            _sendImageViewLayout.addView(_recentPhotosView);

            HandleAutoShowKeyboard(userVM, newMessageText);
            HandleAutoShowAttachments(userVM);
            HandleIsTyping(userVM.getIsTyping(), typingView);

            // Syncs the bar with a restored draft. With an empty draft this does nothing, because
            // _showSendButton already starts false.
            UpdateBottomIcons(userVM.getChatViewModel().getText().length()>0);

            // Registers this helper for the auto-show events handled in propertyChange.
            userVM.addPropertyChangeListener(new WeakPropertyChangeListener(this, userVM));
            userVM.getChatViewModel().addPropertyChangeListener(new WeakPropertyChangeListener(this, userVM.getChatViewModel()));

            newMessageText.requestFocus();
        }



        return view;
    }

    /**
     * Acts only when the wanted state differs from the current one, so repeated keystrokes never
     * re-add views. Example: typing "hi" passes true, which removes the four attachment icons and
     * adds the send view. Deleting back to empty passes false and puts them back, with location at
     * index 0.
     */
    private void UpdateBottomIcons(boolean showSendButton) {


        if (showSendButton!=_showSendButton){
            _showSendButton=showSendButton;
            if (_showSendButton){

                _sendImageViewLayout.removeView(_sendLocationView);
                _sendImageViewLayout.removeView(_sendCameraView);
                _sendImageViewLayout.removeView(_recentPhotosView);
                _sendImageViewLayout.removeView(_videoRequestView);
                _sendImageViewLayout.addView(_sendTextView);

            }
            else
            {
                _sendImageViewLayout.removeView(_sendTextView);
                _sendImageViewLayout.addView(_videoRequestView);
                _sendImageViewLayout.addView(_sendCameraView);
                _sendImageViewLayout.addView(_recentPhotosView );
                _sendImageViewLayout.addView(_sendLocationView,0);
            }
        }
    }

    /**
     * A click sends the account's stored location as a text message holding a map link built from
     * its latitude and longitude. If no location is stored, a notice is shown instead.
     */
    private View InitSendLocation() {
        View sendLocationView =LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.send_locationlayout,_sendImageViewLayout, false);
        sendLocationView.setSoundEffectsEnabled(false);
        sendLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String location = MainViewModel.getInstance().getAccountViewModel().getLocation();
                if (location!=null && !location.isEmpty()){

                    Location locationObj = LocationHelper.parseLocation(location);

                    final UserMessageRepresentationDTO userMessage=  CreateUserMessageRepresentationDTO(getUserViewModel(), "http://maps.apple.com/maps?q="+locationObj.getLatitude()+","+locationObj.getLongitude());

                    // Unlike SendText, this does not add the message to the chat view model. It
                    // only records the interaction and queues the message off the UI thread.
                    new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            MessagingCommandHandler.UpdateNewInteractionReceived(userMessage, MessagingOrigin.Local);
                            ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);

                            return null;
                        }
                    }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
                }
                else
                    MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Your location is not available", new Style.Builder().setBackgroundColorValue(0xffffa500).build()).show();

            }
        });

        return sendLocationView;
    }

    /**
     * A click, running on the background executor, makes a six-character request id, sends a
     * Requested video call command for this conversation, and opens the video activity with that
     * same id.
     */
    private View InitVideoRequest() {
        View sendVideoRequestView =LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.send_videorequest_layout,_sendImageViewLayout, false);
        sendVideoRequestView.setSoundEffectsEnabled(false);
        sendVideoRequestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... a) {


                        String requestId=StringHelper.getRandomString(6);
                        VideoCommandHandler.Call(getUserViewModel(), VideoCallStatus.Requested,requestId,true);


                        ((MainActivity)ContextProvider.getActivityContext()).launchVideoActivity(getUserViewModel(), requestId,true);

                            return null;
                        }
                    }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
                }
        });

        return  sendVideoRequestView;
    }

    /**
     * A click opens an image chooser whose uploads default to private. The chosen image goes to a
     * ChatAttachmentsActionListener for this conversation.
     */
    private View InitSendCamera() {
        View sendCameraView =LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.send_cameraphoto_layout,_sendImageViewLayout, false);
        sendCameraView.setSoundEffectsEnabled(false);
        sendCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UploadImageHandler uploadImageHandler= new UploadImageHandler();
                uploadImageHandler.setIsDefaultPrivate(true);
                uploadImageHandler.setOnImageChosenListener(new ChatAttachmentsActionListener(getUserViewModel()));
                uploadImageHandler.ChooseImage(false);
            }
        });

        return sendCameraView;
    }

    /**
     * The send view plays a tap sound, sends the typed text and then notifies the host. The cast
     * requires chatFragment to implement IChatFragment.
     */
    private View InitSendText() {
        View sendTextImageView =
           LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.send_text_layout,_sendImageViewLayout, false);

        sendTextImageView.setSoundEffectsEnabled(false);

        sendTextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaHelper.PlaySound("send_tap");

                SendText();

                ((IChatFragment)chatFragment).onMessageSent();

            }
        });


        return sendTextImageView;
    }

    /**
     * Opens the attachments fragment for this conversation on top of the chat fragment.
     */
    private View InitRecentPhotos() {
        View sendRecentImageView =
                LayoutInflater.from(ContextProvider.getActivityContext()).inflate(R.layout.send_recentphotos_layout,_sendImageViewLayout, false);

        sendRecentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatAttachmentsFragment fragment =new ChatAttachmentsFragment();
                fragment.setUserViewModel(_userViewModel);
                fragment.Show(chatFragment);
            }
        });

        return sendRecentImageView;
    }

    /**
     * Same display as the recent photos button, triggered by the chat view model flag at view
     * creation and on its change event. This method does not reset the flag.
     */
    private void HandleAutoShowAttachments(UserViewModel userVM) {

        if (userVM.getChatViewModel().getAutoShowAttachments()){
            ChatAttachmentsFragment fragment =new ChatAttachmentsFragment();
            fragment.setUserViewModel(_userViewModel);
            fragment.Show(chatFragment);
        }
    }



    /**
     * Focus is requested now and again inside a run posted 100 ms later, where the soft keyboard
     * is shown. The flag is then cleared so the keyboard opens once per request.
     */
    private void HandleAutoShowKeyboard(final UserViewModel userVM, final EditText newMessageText) {
        if (userVM.getChatViewModel().getAutoShowKeyboard()){
            newMessageText.requestFocus();

            final InputMethodManager imm = (InputMethodManager) ContextProvider.getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            newMessageText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    newMessageText.requestFocus();
                    imm.showSoftInput(newMessageText, 0);
                }
            }, 
        100);

        userVM.getChatViewModel().setAutoShowKeyboard(false);
        }
    }

    /**
     * Trims the draft and ignores it if nothing remains, so whitespace-only input sends nothing.
     * Otherwise the message is added to the chat view model, the list is refreshed and the box is
     * cleared. Only after that is the interaction recorded and the message queued on the
     * background executor.
     */
    public void SendText() {
        EditText newMessageText = (EditText) chatFragment.getView().findViewById(R.id.chatEditText);

        if (newMessageText!=null &&newMessageText.getText()!=null) {
            String message = newMessageText.getText().toString().trim();

            if (message.length() >= 1) {

                final UserMessageRepresentationDTO userMessage=  CreateUserMessageRepresentationDTO(getUserViewModel(), message );

                SizeAwareAmazingListView lv = (SizeAwareAmazingListView) chatFragment.getView().findViewById(R.id.chatListView);

                UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(getUserViewModel());
                userViewModel.getChatViewModel().addOrUpdateUserMessage(userMessage);

                lv.getAdapter().notifyDataSetChanged();
                newMessageText.setText("");

                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... a) {

                        MessagingCommandHandler.UpdateNewInteractionReceived(userMessage, MessagingOrigin.Local);
                        ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);

                        return null;
                    }
                }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
            }
        }
    }

    /**
     * Clears the chat messages, resets the init task state and turns off both auto-show flags for
     * this conversation's chat view model.
     */
    public void onDestroy() {
        final UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);

        userVM.getChatViewModel().clear();
        userVM.getChatViewModel().getInitTask().getTaskState().reset();
        userVM.getChatViewModel().removePropertyChangeListener(this);
        userVM.getChatViewModel().setAutoShowAttachments(false);
        userVM.getChatViewModel().setAutoShowKeyboard(false);
    }


    /**
     * Only the two auto-show properties are handled; other events from the user and chat view
     * models are ignored. The keyboard case returns early when the fragment has no view yet or no
     * edit text.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);


        if (event.getPropertyName().equals("autoShowKeyboard")) {
            if (chatFragment == null || chatFragment.getView()==null)
                return;

            final EditText newMessageText = (EditText) chatFragment.getView().findViewById(R.id.chatEditText);
            if (newMessageText==null)
                return;

            HandleAutoShowKeyboard(userViewModel, newMessageText);

        }

        if (event.getPropertyName().equals("autoShowAttachments")) {
            HandleAutoShowAttachments(userViewModel);
        }

    }

    /**
     * Acts only when the passed state still matches the view model's current flag, which drops a
     * stale value read earlier.
     */
    private void HandleIsTyping(Boolean isTyping, View typingView) {
        UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);

        if (isTyping.equals(userVM.getIsTyping())) {
            HandleTyping(isTyping, typingView);
        }
    }

    /**
     * False shrinks the typing row to 0×0 and stops the typewriter; true sizes it to its content
     * and animates "Typing...". Each branch builds fresh params, so the bottom alignment rule (-1
     * is RelativeLayout.TRUE) is added again both times.
     */
    private void HandleTyping(Boolean isTyping, View typingView) {
        Typewriter writer = (Typewriter) typingView.findViewById(R.id.typingTypeWriter);

        if (Boolean.FALSE.equals(isTyping))
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            typingView.setLayoutParams(params);
            writer.stop();
        }
        else
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            typingView.setLayoutParams(params);
            writer.animateText("Typing...");
        }
    }
}
