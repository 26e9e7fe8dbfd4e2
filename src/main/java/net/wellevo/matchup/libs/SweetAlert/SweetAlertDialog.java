/*
 * Builds and shows a simple image-and-title dialog. The setters only store values and call apply,
 * which writes them into the views once onCreate has built either the custom layout or the card
 * from buildCard. Before that the views are null and apply does nothing, so onCreate applies the
 * stored values itself.
 */
package net.wellevo.matchup.libs.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.wellevo.matchup.common.R;

/**
 * Small alert dialog with an image above a title, on a white rounded card. A custom layout
 * replaces the card; its ImageView with id "image" and TextView with id "title" then receive the
 * custom image and the title. Setters return the dialog so calls can be chained, and may be
 * called before or after show().
 */
public class SweetAlertDialog extends Dialog {
    /**
     * Layout resource id. 0 means the built-in card is used.
     */
    private int customLayout;
    /**
     * Drawable resource id. 0 hides the image view.
     */
    private int customImage;
    private String titleText;
    private ImageView imageView;
    private TextView titleView;

    public SweetAlertDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to come before any content is set, or the window throws. Removing the title bar
        // leaves only the card.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (customLayout != 0) {
            setContentView(customLayout);
            // Either lookup may return null when the custom layout lacks that id, and apply then
            // skips the missing view.
            imageView = (ImageView) findViewById(R.id.image);
            titleView = (TextView) findViewById(R.id.title);
        } else {
            setContentView(buildCard());
        }
        apply();
    }

    private View buildCard() {
        Context context = getContext();
        // All sizes are in dp, converted by dips, so the card looks the same on every density.
        int padding = dips(20);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(padding, padding, padding, padding);
        card.setMinimumWidth(dips(240));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dips(6));
        card.setBackgroundDrawable(background);

        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight(dips(120));
        card.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextColor(0xff575757);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dips(10);
        card.addView(titleView, titleParams);
        return card;
    }

    private void apply() {
        if (imageView != null) {
            if (customImage != 0)
                imageView.setImageResource(customImage);
            imageView.setVisibility(customImage != 0 ? View.VISIBLE : View.GONE);
        }
        if (titleView != null) {
            titleView.setText(titleText);
            // Only null hides the title. An empty string keeps it visible.
            titleView.setVisibility(titleText != null ? View.VISIBLE : View.GONE);
        }
    }

    private int dips(int value) {
        // Example: 20 dp at density 2 gives 40 px. The cast cuts off any fraction, so 7 dp at
        // density 1.5 becomes 10, not 10.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    public SweetAlertDialog setTitleText(String text) {
        titleText = text;
        // Before show() the views do not exist yet, and the stored text is applied later in
        // onCreate.
        apply();
        return this;
    }

    public SweetAlertDialog setCustomImage(int drawableResource) {
        customImage = drawableResource;
        apply();
        return this;
    }

    /**
     * Must be called before the dialog is first shown.
     */
    public SweetAlertDialog setCustomLayout(int layoutResource) {
        customLayout = layoutResource;
        // Not applied here. onCreate reads it when it builds the content.
        return this;
    }
}
