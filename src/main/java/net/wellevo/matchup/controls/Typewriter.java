/*
 * Types text out by reposting one Runnable on the view. Each run shows one more character; after
 * the full text it waits longer, resets to nothing and starts over. animateText and stop remove
 * pending runs first, so only one chain is ever queued.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that types its text out one character at a time and, once done, pauses and types it
 * again until stop() is called.
 */
public class Typewriter extends TextView {

    private static final long CHARACTER_DELAY_MILLIS = 150;
    private static final long REPEAT_DELAY_MILLIS = 600;

    private CharSequence text = "";
    private int index;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // Example: for "abc" the view shows "", "a", "ab" and "abc" 150 ms apart, then ""
            // again 600 ms later.
            setText(text.subSequence(0, index));
            if (index < text.length()) {
                index++;
                postDelayed(characterAdder, CHARACTER_DELAY_MILLIS);
            } else {
                index = 0;
                postDelayed(characterAdder, REPEAT_DELAY_MILLIS);
            }
        }
    };

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts typing the text from its first character. */
    public void animateText(CharSequence text) {
        removeCallbacks(characterAdder);
        this.text = text == null ? "" : text;
        index = 0;
        characterAdder.run();
    }

    /** Stops typing and clears the text. */
    public void stop() {
        removeCallbacks(characterAdder);
        index = 0;
        setText("");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the chain when the view leaves its window, so posted runs no longer update a
        // detached view.
        removeCallbacks(characterAdder);
        super.onDetachedFromWindow();
    }
}
