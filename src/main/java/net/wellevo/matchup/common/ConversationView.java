package net.wellevo.matchup.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.chat.FollowMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.ImagesMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LikeMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LocationMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;
import net.wellevo.matchup.viewmodels.chat.TextMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;

/**
 * Row view for one conversation, showing a status icon, a preview line and an unread badge.
 */
public class ConversationView extends InteractionViewBase<ConversationViewModel> {

    public ConversationView(Context context, int layoutId) {
        super(context, layoutId, true);
    }

    /**
     * Refreshes the fields this view binds, then lets the base class refresh its own.
     */
    public void UpdateAllProperties()
    {
        UpdateProperty("lastMessage");
        UpdateProperty("isTyping");
        UpdateProperty("messageId");

        super.UpdateAllProperties();
    }

    /**
     * Typing wins over everything. Delivery ticks are shown only for my own text, location or
     * image messages. Other kinds get a per-type icon, and an unknown or null message clears the
     * icon.
     */
    private void HandleMessageIcon(ImageView view) {
        ConversationViewModel viewModel = getViewModel();
        MessageViewModelBase lastMessage = viewModel.getLastMessage();

        if (viewModel.getIsTyping())
            view.setImageResource(R.drawable.messages_screen_back_typing);
        else if (viewModel.getFromMe() && (lastMessage instanceof TextMessageViewModel || lastMessage instanceof LocationMessageViewModel || lastMessage instanceof ImagesMessageViewModel)) {
            // Received outranks sent: double tick, then single tick, then a clock while still
            // pending.
            if (viewModel.getWasReceived())
                view.setImageResource(R.drawable.messages_screen_vv);
            else if (viewModel.getHasSent())
                view.setImageResource(R.drawable.messages_screen_v);
            else
                view.setImageResource(R.drawable.messages_screen_clock);
        } else if (lastMessage instanceof ImagesMessageViewModel)
            view.setImageResource(R.drawable.messages_screen_image);
        else if (lastMessage instanceof LocationMessageViewModel)
            view.setImageResource(R.drawable.messages_screen_location);
        else if (lastMessage instanceof LikeMessageViewModel)
            view.setImageResource(R.drawable.messages_screen_like);
        else if (lastMessage instanceof FollowMessageViewModel)
            view.setImageResource(R.drawable.messages_screen_favorite);
        else if (lastMessage instanceof VideoMessageViewModel)
            view.setImageResource(R.drawable.matchup_video_request);
        else if (lastMessage instanceof TextMessageViewModel)
            view.setImageResource(R.drawable.messages_screen_receive);
        else
            view.setImageBitmap(null);
    }

    /**
     * The status icon reads several fields, so it is bound to each one and recomputed whenever any
     * of them changes.
     */
    public void Bind() {
        BindProperty(R.id.sendStatusImage, "messageId", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageIcon((ImageView) view);
            }
        });
        BindProperty(R.id.sendStatusImage, "wasReceived", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageIcon((ImageView) view);
            }
        });
        BindProperty(R.id.sendStatusImage, "fromMe", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageIcon((ImageView) view);
            }
        });
        BindProperty(R.id.sendStatusImage, "lastMessage", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageIcon((ImageView) view);
            }
        });
        BindProperty(R.id.sendStatusImage, "isTyping", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageIcon((ImageView)view);
            }
        });

        // The badge container hides at zero, so an empty count leaves no gap in the row.
        BindProperty(R.id.notificationLayoutView, "amountOfUnreadMessages", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                int amount = getViewModel().getAmountOfUnreadMessages();

                view.setVisibility(amount == 0 ? View.GONE : View.VISIBLE);
            }
        });

        BindProperty(R.id.notificationTextView, "amountOfUnreadMessages", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                // The count is capped for display, so 150 unread shows as "99".
                int amount = getViewModel().getAmountOfUnreadMessages();

                view.setVisibility(amount == 0 ? View.GONE : View.VISIBLE);
                ((TextView) view).setText(String.valueOf(Math.min(99, amount)));
            }
        });

        BindProperty(R.id.conversationitem_conversation_textView, "lastMessage", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageDisplayed((TextView)view);
            }
        });

        // Typing changes both the preview text and its colour, so both are refreshed together.
        BindProperty(R.id.conversationitem_conversation_textView, "isTyping", new BindingEventListener() {
            @Override
            public void UpdateView(View view, Object val) {
                HandleMessageDisplayed((TextView)view);
                UpdateTextColor((TextView)view);
            }
        });

        super.Bind();
    }

    /**
     * A null or unknown message type leaves the previous text in place rather than clearing it.
     */
    private void HandleMessageDisplayed(TextView textView) {
        if (getViewModel().getIsTyping())
            textView.setText(getContext().getString(R.string.typing));
        else {
            MessageViewModelBase message = getViewModel().getLastMessage();

            if (message instanceof LocationMessageViewModel)
                textView.setText(getContext().getString(R.string.location));
            else if (message instanceof TextMessageViewModel)
                textView.setText(((TextMessageViewModel) message).getText());
            else if (message instanceof ImagesMessageViewModel)
                textView.setText(getContext().getString(R.string.image));
            else if (message instanceof FollowMessageViewModel)
                textView.setText(getContext().getString(R.string.added_you_as_favorite));
            else if (message instanceof LikeMessageViewModel)
                textView.setText(getContext().getString(R.string.liked_your_photo));
            else if (message instanceof VideoMessageViewModel)
                textView.setText(getContext().getString(R.string.video_call));
        }
    }

    @Override
    protected void UpdateTextColor(TextView view) {
        // Dark text marks rows with unread messages or someone typing, and grey text marks the
        // rest.
        view.setTextColor(getViewModel().getAmountOfUnreadMessages() > 0 || getViewModel().getIsTyping() ? 0xFF1A1A1A : 0xFF7f7f7f);
    }
}
