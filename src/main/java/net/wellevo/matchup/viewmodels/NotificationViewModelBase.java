/*
 * Base for notification entries built from a UserInteractionDTO, holding the message id, content
 * type, unread count and timestamp as properties. markAsRead zeroes the unread count and records
 * the read state in the local messages database on a background executor. onClick opens the images
 * view of the given user.
 */
package net.wellevo.matchup.viewmodels;

import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserInteractionDTO;
import net.wellevo.matchup.services.ServiceProvider;

public abstract class NotificationViewModelBase extends InteractionViewModelBase {

    private String messageId;

    public String getMessageId() { return messageId; }

    public void setMessageId(String value) {
        String oldValue = messageId;
        messageId = value;
        firePropertyChange("messageId", oldValue, messageId);
    }

    private MessageContentType messageContentType;

    public MessageContentType getMessageContentType() { return messageContentType; }

    public void setMessageContentType(MessageContentType value) {
        MessageContentType oldValue = messageContentType;
        messageContentType = value;
        firePropertyChange("messageContentType", oldValue, messageContentType);
    }

    @Override
    public void markAsRead() {

        // Runs on ThreadHelper.ExecutorPolicy, so the unread-count change event below is fired
        // from that background thread, not the UI thread.
        new AsyncTask<Void, Integer, Void>() {
            protected Void doInBackground(Void... params) {
                // The count is zeroed before the database write, so listeners see zero even if the
                // write then fails.
                setAmountOfUnreadMessages(0, true);
                ServiceProvider.getInstance().getUserMessagesDatabaseService()
                        .markInteractionAsRead(getMessageContentType(), getMessageId());

                return null;
            }
        }.executeOnExecutor(ThreadHelper.ExecutorPolicy);
    }

    protected int amountOfUnreadMessages;
    public int getAmountOfUnreadMessages() {
        return amountOfUnreadMessages;
    }
    /**
     * The flag decides whether listeners hear of the change. The event passes the base's OLD_VALUE
     * rather than the previous count.
     */
    public void setAmountOfUnreadMessages(int amountOfUnreadMessages, boolean firePropertyChanged) {
        if (firePropertyChanged) {
            Object oldValue = OLD_VALUE;
            this.amountOfUnreadMessages = amountOfUnreadMessages;
            firePropertyChange("amountOfUnreadMessages", oldValue, amountOfUnreadMessages);
        } else {
            this.amountOfUnreadMessages = amountOfUnreadMessages;
        }
    }

    public NotificationViewModelBase(UserInteractionDTO dto) {
        setMessageId(dto.MessageId);
        setMessageContentType(dto.Type);
        setUserViewModel(dto.To);
        // Passes false because the object is still being built and has no listeners to notify yet.
        setAmountOfUnreadMessages(dto.AmountOfUnreadMessages, false);
        try {
            // Expects day-month-year with 24-hour time. On a parse failure the stack trace is
            // printed and setDateTime is never called, so the entry keeps whatever date time it
            // had.
            setDateTime(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(dto.DateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void onClick(UserViewModel userViewModel) {
        // Switches the given user's own active view model to its images view, not the app-wide one
        // in MainViewModel.
        userViewModel.setActiveViewModel(userViewModel.getImagesViewModel(), false);
    }
}
