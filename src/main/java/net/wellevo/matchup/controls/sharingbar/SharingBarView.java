/*
 * Builds a horizontal row of icons for apps that can receive shared plain text, reading icon size,
 * visible app count and padding from XML attributes at construction. getSharingAppInfos queries
 * the package manager, moves three preferred packages to the front and inserts a "more" entry
 * after the visible count. The constructor then adds one ImageView per entry up to and including
 * that more entry. Tapping an icon passes its AppInfo to the OnSharingListener unless clicks were
 * disabled through setClickable.
 */
package net.wellevo.matchup.controls.sharingbar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.common.R;

public class SharingBarView extends LinearLayout {

    /**
     * Preferred package names, in the order they are placed at the front of the list.
     */
    public static final String COM_WHATSAPP = "com.whatsapp";
    public static final String COM_FACEBOOK_KATANA = "com.facebook.katana";
    public static final String COM_TWITTER_ANDROID = "com.twitter.android";

    public interface OnSharingListener {
        void onSharing(AppInfo appInfo);
    }

    /**
     * The default of -1 means no fixed size, so each icon takes an equal weighted share of the
     * row's width.
     */
    private float appImageSize;
    /**
     * Defaults to 3; read by getSharingAppInfos and by the loop below while the constructor builds
     * the row.
     */
    private int appsCount;
    private final int appPadding;
    private OnSharingListener onSharingListener;
    private boolean mClickable = true;

    public SharingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SharingBarView);

        appImageSize = a.getDimension(R.styleable.SharingBarView_appImageSize, -1);
        appsCount = a.getInteger(R.styleable.SharingBarView_appCount, 3);
        appPadding = a.getDimensionPixelSize(R.styleable.SharingBarView_appPadding, 0);
        a.recycle();

        final AppInfo[] appInfos = getSharingAppInfos();

        // Shows appsCount apps plus the more entry. With appsCount 3 and five sharing apps, the
        // array has six entries with more at index 3, and indices 0 to 3 are added. With only two
        // apps it has three entries with more at index 2, and all three are added.
        for (int i = 0; i < Math.min(appsCount + 1, appInfos.length); i++) {
            final AppInfo appInfo = appInfos[i];
            final ImageView imageView = getAppImageView(context, appInfo);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set after construction.
                    if (mClickable && onSharingListener != null) {
                        onSharingListener.onSharing(appInfo);
                    }
                }
            });
            addView(imageView);
        }
    }

    public void setAppCount(int appsCount) {
        this.appsCount = appsCount;
    }

    public void setAppImageSize(float appImageSize) {
        this.appImageSize = appImageSize;
    }

    public void setOnSharingListener(OnSharingListener onSharingListener) {
        this.onSharingListener = onSharingListener;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Does not call the superclass, so this flag only gates the sharing callback and leaves
        // the view's own clickable state untouched.
        mClickable = clickable;
    }

    private ImageView getAppImageView(final Context context, final AppInfo appInfo) {
        final ImageView imageView = new ImageView(context);
        LayoutParams para;
        // Unsized icons get a weighted width and match-parent height; otherwise the icon is a
        // square of the rounded size, e.g. 47.6 gives 48 by 48 pixels.
        if (appImageSize == -1) {
            para = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            para.weight = 1f;
        } else {
            para = new LinearLayout.LayoutParams(Math.round(appImageSize), Math.round(appImageSize));
        }

        imageView.setLayoutParams(para);
        imageView.setPadding(appPadding, appPadding, appPadding, appPadding);
        imageView.setImageDrawable(appInfo.getIcon());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    private AppInfo[] getSharingAppInfos() {
        final PackageManager pm = getContext().getPackageManager();
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Finds every activity that accepts ACTION_SEND with a text/plain type.
        final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

        final List<AppInfo> appInfoList = new ArrayList<>();

        for (int i = 0; i < resInfo.size(); i++) {
            final ResolveInfo ri = resInfo.get(i);
            final String packageName = ri.activityInfo.packageName;
            // One entry per resolved activity, so a package with several share activities appears
            // several times.
            appInfoList.add(new AppInfo(packageName, ri.loadLabel(pm), ri.loadIcon(pm)));
        }

        // Preferred apps come first, followed by all other sharing apps
        final List<AppInfo> sortedAppInfoList = new ArrayList<>();

        // Each preferred loop takes only the first match. Extra activities of a preferred package
        // are therefore dropped, since the final loop also excludes them. A preferred package that
        // is not installed simply adds nothing.
        for (AppInfo appInfo : appInfoList) {
            if (COM_WHATSAPP.equals(appInfo.getPackageName())) {
                sortedAppInfoList.add(appInfo);
                break;
            }
        }

        for (AppInfo appInfo : appInfoList) {
            if (COM_FACEBOOK_KATANA.equals(appInfo.getPackageName())) {
                sortedAppInfoList.add(appInfo);
                break;
            }
        }

        for (AppInfo appInfo : appInfoList) {
            if (COM_TWITTER_ANDROID.equals(appInfo.getPackageName())) {
                sortedAppInfoList.add(appInfo);
                break;
            }
        }

        // Remaining apps keep the order the package manager returned them in.
        for (AppInfo appInfo : appInfoList) {
            if (!COM_WHATSAPP.equals(appInfo.getPackageName())
                    && !COM_FACEBOOK_KATANA.equals(appInfo.getPackageName())
                    && !COM_TWITTER_ANDROID.equals(appInfo.getPackageName())) {
                sortedAppInfoList.add(appInfo);
            }
        }

        // The "more" entry is placed right after the visible apps
        sortedAppInfoList.add(Math.min(appsCount, sortedAppInfoList.size()), new AppInfo("", "", getResources().getDrawable(R.drawable.more_button)));

        // Holds every entry kept by the loops above plus exactly one more entry.
        return sortedAppInfoList.toArray(new AppInfo[sortedAppInfoList.size()]);
    }

    /**
     * Inner class, so each instance belongs to an enclosing SharingBarView; it carries one entry's
     * package name, label and icon.
     */
    public class AppInfo {
        private CharSequence packageName;
        private CharSequence title;
        private Drawable icon;

        public AppInfo(final CharSequence packageName, final CharSequence title, final Drawable icon) {
            this.packageName = packageName;
            this.title = title;
            this.icon = icon;
        }

        public CharSequence getPackageName() {
            return packageName;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }
    }
}
