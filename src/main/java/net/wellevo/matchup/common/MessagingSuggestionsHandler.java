/*
 * Shows a list of suggested message texts and reports which one the user picks. `setMessages` must
 * be called before `inflateView`, because the adapter is built over the list held at that moment.
 * Tapping a row flips that row's `FlipImageView`. The flip listener attached in `getView` sends
 * the row's text to `onItemClickListener` when the flip starts, and calls `onFinishListener` when
 * it ends. Both callbacks are read when the flip events fire, so setting them after inflation
 * still works.
 */
package net.wellevo.matchup.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.wellevo.matchup.R;
import net.wellevo.matchup.controls.FlipImageView;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class MessagingSuggestionsHandler {
    /**
     * Kept so the click handler set up in `inflateView` belongs to the same list the adapter is
     * attached to.
     */
    ListView listView;
    private java.util.List<String> messages;
    private Action<String> onItemClickListener;

    private Action<Void> onFinishListener;

    public View inflateView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(ContextProvider.getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_suggestion_msg, parent, false);
        listView = (ListView) view.findViewById(R.id.listView);

        // The inflater above uses the application context, while the adapter uses the activity
        // context; each row is built from `layout_suggestion_msg` with its text placed in
        // `msgtextView`.
        listView.setAdapter(new ArrayAdapter<String>(ContextProvider.getActivityContext(), R.layout.layout_suggestion_msg, R.id.msgtextView, messages) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // The listener is set again on every `getView` call because rows are recycled.
                // Without this, a reused row's image would still report the position it had
                // before.
                FlipImageView imageView = (FlipImageView) v.findViewById(R.id.imageView);
                imageView.setOnFlipListener(new FlipImageView.OnFlipListener() {
                    public void onClick(FlipImageView imageView) {

                    }

                    public void onFlipStart(FlipImageView imageView) {
                        if (onItemClickListener != null) {
                            // Sends the string at this row's captured position, for example the
                            // third message when `position` is 2.
                            onItemClickListener.perform(getItem(position));

                        }

                    }

                    public void onFlipEnd(FlipImageView imageView) {

                        if (onFinishListener != null) {
                            // `Action<Void>` has no meaningful argument, so null is the only value
                            // passed.
                            onFinishListener.perform(null);
                        }


                    }
                });

                return v;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                FlipImageView imageView = (FlipImageView) view.findViewById(R.id.imageView);
                // The tap only flips the image; the item callback comes from the flip listener's
                // start event, not from this handler.
                imageView.setFlipped(true);


            }
        });


        return view;
    }


    public java.util.List<String> getMessages() {
        return messages;
    }

    public MessagingSuggestionsHandler setMessages(java.util.List<String> messages) {
        this.messages = messages;
        return this;
    }

    public Action<String> getOnItemClickListener() {
        return onItemClickListener;
    }

    public MessagingSuggestionsHandler setOnItemClickListener(Action<String> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public Action<Void> getOnFinishListener() {
        return onFinishListener;
    }

    /**
     * Returns this, so it can be chained with the other setters before `inflateView`.
     */
    public MessagingSuggestionsHandler setOnFinishListener(Action<Void> onFinshListener) {
        this.onFinishListener = onFinshListener;
        return this;
    }
}
