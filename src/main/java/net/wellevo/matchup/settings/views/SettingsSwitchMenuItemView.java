/*
 * Builds a settings row with an icon and a toggle switch. The switch's own label holds the title.
 * The two-argument constructor reads the title and icon from styled XML attributes, inflates a
 * merge layout into this FrameLayout and fills the switch and the icon by id. The one-argument
 * constructor inflates nothing.
 */
package net.wellevo.matchup.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.wellevo.matchup.common.R;

public class SettingsSwitchMenuItemView extends FrameLayout {
    public SettingsSwitchMenuItemView(Context context) {
        super(context);
    }

    public SettingsSwitchMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the resources to use for our layout elements.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingsSwitchMenuItemView, 0, 0);
        // Declared before the try so the values outlive the recycled TypedArray. A missing
        // attribute leaves null.
        String title;
        Drawable backgroundImage;
        try {
            title = attributes.getString(R.styleable.SettingsSwitchMenuItemView_switchTitleText);
            backgroundImage = attributes.getDrawable(R.styleable.SettingsSwitchMenuItemView_switchIconDrawable);
        }
        finally {
            attributes.recycle();
        }

        // Inflate the <merge> element in the xml.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the switch and icon directly under the frame.
        inflater.inflate(R.layout.settings_switch_menu_item_merge, this, true);

        // Fill the layout elements.
        SwitchCompat switchView = (SwitchCompat)findViewById(R.id.switchToggle);
        // The title becomes the SwitchCompat's text, so there is no separate title view to look
        // up.
        switchView.setText(title);

        ImageView iconImageView = (ImageView)findViewById(R.id.icon);
        // A null drawable leaves the icon empty.
        iconImageView.setImageDrawable(backgroundImage);
    }
}
