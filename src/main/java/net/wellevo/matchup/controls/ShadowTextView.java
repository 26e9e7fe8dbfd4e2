/*
 * Blurs text by hiding the glyphs and drawing only their shadow. setIsBlurred saves the text
 * colours, sets a shadow in the current text colour and makes the text transparent. Undoing it
 * restores the saved colours and drops the shadow and the software layer.
 */
package net.wellevo.matchup.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that can blur its text: blurred, the glyphs are drawn transparent and only their
 * soft shadow in the text colour shows, so the text can't be read.
 */
public class ShadowTextView extends TextView {

    private boolean isBlurred;
    private ColorStateList textColors;

    public ShadowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsBlurred(boolean blurred) {
        if (blurred == isBlurred)
            return;
        isBlurred = blurred;
        if (blurred) {
            textColors = getTextColors();
            // A shadow under transparent text is drawn only by the software renderer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            // The blur radius is a third of the text size, so larger text blurs more.
            setShadowLayer(getTextSize() / 3, 0, 0, getCurrentTextColor());
            setTextColor(Color.TRANSPARENT);
        } else {
            setShadowLayer(0, 0, 0, 0);
            setTextColor(textColors);
            setLayerType(LAYER_TYPE_NONE, null);
        }
    }
}
