/*
 * Builds a settings row showing an icon and one line of title text. The two-argument constructor
 * reads both from styled XML attributes, inflates a merge layout into this FrameLayout and sets
 * the children found by id. The one-argument constructor inflates nothing.
 */
package net.wellevo.matchup.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.common.R;

public class SettingsTextMenuItemView extends FrameLayout {
    public SettingsTextMenuItemView(Context context) {
        super(context);
    }

    public SettingsTextMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the resources to use for our layout elements.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsTextMenuItemView, 0, 0);
        // Declared outside the try so they can be used after the TypedArray is recycled. An unset
        // attribute yields null.
        String title;
        Drawable backgroundImage;
        try {
            title = attributes.getString(R.styleable.SettingsTextMenuItemView_menuTitleText);
            backgroundImage = attributes.getDrawable(R.styleable.SettingsTextMenuItemView_menuIconDrawable);
        }
        finally {
            attributes.recycle();
        }

        // Inflate the <merge> element in the xml.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The merge's children are attached directly to this frame, which lets findViewById reach
        // them.
        inflater.inflate(R.layout.settings_text_menu_item_merge, this, true);

        // Fill the layout elements.
        TextView titleTextView = (TextView)findViewById(R.id.text);
        // A null title shows as empty text.
        titleTextView.setText(title);

        ImageView iconImageView = (ImageView)findViewById(R.id.icon);
        iconImageView.setImageDrawable(backgroundImage);
    }
}
