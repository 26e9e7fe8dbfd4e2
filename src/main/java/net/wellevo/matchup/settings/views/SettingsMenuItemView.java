/*
 * Builds a settings row with an icon, a title and a subtitle. The two-argument constructor reads
 * all three from the view's styled XML attributes and inflates a merge layout straight into this
 * RelativeLayout. It then puts the values into the inflated children, which it finds by id. The
 * one-argument constructor only calls the superclass, so a row built in code inflates no children.
 */
package net.wellevo.matchup.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.wellevo.matchup.common.R;

public class SettingsMenuItemView extends RelativeLayout {
    public SettingsMenuItemView(Context context) {
        super(context);
    }

    public SettingsMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the resources to use for our layout elements.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsMenuItemView, 0, 0);
        // These are declared outside the try so they keep their values after the TypedArray is
        // recycled in the finally block. An attribute left out of the XML gives null here.
        String title;
        String subtitle;
        Drawable backgroundImage;
        try {
            title = attributes.getString(R.styleable.SettingsMenuItemView_titleText);
            subtitle = attributes.getString(R.styleable.SettingsMenuItemView_subtitleText);
            backgroundImage = attributes.getDrawable(R.styleable.SettingsMenuItemView_iconDrawable);
        }
        finally {
            // After recycling, the TypedArray must not be read again, which is why every value is
            // copied out first.
            attributes.recycle();
        }

        // Inflate the <merge> element in the xml.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the merge's children directly to this layout, so the findViewById
        // calls below search them with no wrapper in between.
        inflater.inflate(R.layout.settings_menu_item_merge, this, true);

        // Fill the layout elements.
        TextView titleTextView = (TextView)findViewById(R.id.text1);
        // A null title from an unset attribute shows as empty text.
        titleTextView.setText(title);

        TextView subtitleTextView = (TextView)findViewById(R.id.text2);
        subtitleTextView.setText(subtitle);

        ImageView iconImageView = (ImageView)findViewById(R.id.icon);
        iconImageView.setImageDrawable(backgroundImage);
    }
}
