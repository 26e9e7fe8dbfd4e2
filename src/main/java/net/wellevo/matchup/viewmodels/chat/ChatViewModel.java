/*
 * Holds one conversation with a user, identified by a string, as a list of message view models
 * loaded from the user messages database service. A cached ScheduledTask fetches from the
 * inherited continuationToken and hands the page or the error to OnSuccess or OnError through
 * runOnUi, followed by OnComplete. Messages arriving later go through addOrUpdateUserMessage. It
 * updates a tagged entry in place or appends a new one, marking earlier ones received and raising
 * the user's message count. Other properties hold the compose text and the keyboard and attachment
 * flags.
 */
package net.wellevo.matchup.viewmodels.chat;

import android.annotation.SuppressLint;

import java.util.List;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.helpers.MessageHelper;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ChoosePrivateImagesViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;

@SuppressLint("SimpleDateFormat")
public class ChatViewModel extends ResultsViewModelBase<MessageViewModelBase> implements IActiveViewModel {

    private ChoosePrivateImagesViewModel choosePrivateImagesViewModel;
    private String text;
    private String _userViewModel;

    private Task initTask;

    private boolean showAttachments;

    public ChatViewModel(String userViewModel) {
        super();
        _userViewModel = userViewModel;
        isInverted = true;
    }

    @Override
    protected MessageViewModelBase GetViewModel(
            Object result) {
        // Each result must be a UserMessageRepresentationDTO; any other type fails the cast.
        return MessageHelper.ConvertToMessageViewModel((UserMessageRepresentationDTO) result, true);
    }

    @Override
    public Task getInitTask() {
        if (initTask == null) {
            // Built once and reused until setInitTask(null) clears it, so NextPage calls share the
            // same instance.
            initTask = new ScheduledTask() {
                public Exception ex;
                PagedResultsDTO<UserMessageRepresentationDTO> messages = null;

                @Override
                public void run() {
                    try {
                        // Runs on whatever thread executes the task. Exceptions are kept in ex and
                        // reported through runOnUi instead of being thrown.
                        messages = ServiceProvider.getInstance().getUserMessagesDatabaseService().getUserMessages(_userViewModel, continuationToken);
                    } catch (Exception e) {
                        ex = e;
                    }
                    ContextProvider.getActivityContext().runOnUi(
                            new Runnable() {

                                @Override
                                public void run() {
                                    // A null page, whether from a thrown exception or a null
                                    // return, goes to OnError; OnComplete runs in both cases.
                                    if (messages != null) {
                                        OnSuccess(messages);
                                    } else {
                                        OnError(ex);
                                    }
                                    OnComplete();
                                }
                            });
                    super.run();
                }
            };
        }
        return initTask;
    }


    @Override
    protected void setInitTask(Task val) {
        this.initTask = val;
    }

    @Override
    public void Init() {
        // Dropping the cached task first means the next getInitTask call builds a fresh one rather
        // than reusing its state.
        setInitTask(null);
        super.Init();
    }

    /**
     * Ignores the page number: paging follows continuationToken inside the task, which runs only
     * when its state does not report NoInitializationRequired. Always returns null.
     */
    @Override
    public Task NextPage(int page) {
        if (!getInitTask().getTaskState().NoInitializationRequired()) {
            getInitTask().execute();
        }
        return null;
    }

    public void addOrUpdateUserMessage(
            UserMessageRepresentationDTO msg) {

        // Matching is by tag only. For example, an entry tagged t1 without an id takes msg.Id, and
        // hasSent becomes true, once the same tag arrives with an id.
        MessageViewModelBase messageViewModel = GetViewModel(msg);
        boolean added = false;
        for (MessageViewModelBase m : getResults()) {
            if (m.getTag() != null && m.getTag().equals(messageViewModel.getTag())) {
                m.setId(msg.Id);
                m.setHasSent(msg.Id != null);
                m.updateContent(msg.Content);
                added = true;
                break;
            }
        }
        if (!added) {
            // Receipts are marked before the new message is added, so only earlier messages are
            // scanned.
            if (!msg.getFromMe() && msg.Id != null) {
                updateWasReceived(msg.Id);
            }

            messageViewModel.setAnimated(true);
            this.add(messageViewModel);

            // The count rises only when the cached user exists and already has a count; a null
            // count stays null.
            UserViewModel original = UserViewModelResolver.getInstance().getUserViewModel(_userViewModel);

            Integer amount = original != null ? original.getUserMessagesCount() : null;
            if (original != null && amount != null) {
                original.setUserMessagesCount(amount + 1);
            }

        }

    }

    @Override
    public void OnActivated() {
        // Marks the matching conversation read, if one exists, before the base activation runs.
        ConversationViewModel convo = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().getConversationByUser(_userViewModel);
        if (convo != null) {
            convo.markAsRead();
        }

        super.OnActivated();
    }

    @Override
    public void OnDeactivated() {
        super.OnDeactivated();
    }

    public ChoosePrivateImagesViewModel getPrivateImagesChooserViewModel() {
        return choosePrivateImagesViewModel;
    }

    public void setChoosePrivateImagesViewModel(
            ChoosePrivateImagesViewModel vm) {
        ChoosePrivateImagesViewModel old = this.choosePrivateImagesViewModel;
        choosePrivateImagesViewModel = vm;
        firePropertyChange("choosePrivateImagesViewModel", old, vm);
    }

    // Only the last 10 messages are checked for being received.
    public void updateWasReceived(String messageId) {
        List<MessageViewModelBase> results = getResults();
        // With 25 messages start is 15, covering indices 15 to 24; with fewer than 10 it is 0. Ids
        // are compared as strings, so a message counts as received when its id sorts at or before
        // messageId.
        int start = Math
                .max(results.size() - 10, 0);
        for (int i = start; i < results.size(); i++) {
            MessageViewModelBase m = results.get(i);
            if (m.getId() != null && m.getId().compareTo(messageId) <= 0
                    && !m.getWasReceived()) {
                m.setWasReceived(true);
            }
        }
    }


    public String getText() {
        // Never returns null, though setText stores and fires the raw value, null included.
        return text == null ? "" : text;
    }

    public void setText(String output) {
        String old = text;
        text = output;

        firePropertyChange("text", old, text);
    }


    private boolean autoShowKeyboard;

    public boolean getAutoShowKeyboard() {
        return this.autoShowKeyboard;
    }

    public void setAutoShowKeyboard(boolean showKey) {
        Boolean old = autoShowKeyboard;
        this.autoShowKeyboard = showKey;
        firePropertyChange("autoShowKeyboard", old, showKey);
    }

    private boolean autoShowAttachments;

    public boolean getAutoShowAttachments() {
        return this.autoShowAttachments;
    }

    public void setAutoShowAttachments(boolean autoShowKeyboard) {
        Boolean old = this.autoShowAttachments;
        this.autoShowAttachments = autoShowKeyboard;
        firePropertyChange("autoShowAttachments", old, autoShowKeyboard);
    }

    public boolean getShowAttachments() {
        return showAttachments;
    }

    public void setShowAttachments(boolean show) {
        Boolean old = this.showAttachments;
        this.showAttachments = show;
        firePropertyChange("showAttachments", old, show);
    }
}
