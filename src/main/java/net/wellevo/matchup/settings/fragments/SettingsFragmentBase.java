/*
 * Supplies the shared setup for settings detail screens: fade transitions on API 21 and later, and
 * an initView that subclasses call after inflating. initView caches the title, scroll and content
 * views and slides the content up from below the screen.
 */
package net.wellevo.matchup.settings.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;

public abstract class SettingsFragmentBase extends Fragment
{
    ViewGroup rootContent;
    ScrollView scrollView;
    TextView titleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setEnterTransition(new Fade());
            setReturnTransition(new Fade());
        }
    }

    public View initView(View view)
    {
        titleTextView = (TextView)view.findViewById(R.id.text1);
        scrollView = (ScrollView)view.findViewById(R.id.overscroll_view);
        // The layout must provide rootContent, because initDetailBody uses it immediately; the
        // title and scroll views are only cached.
        rootContent = (ViewGroup)view.findViewById(R.id.rootContent);

        initDetailBody();

        return view;
    }

    private void initDetailBody()
    {
        WindowManager wm = ContextProvider.getActivityContext().getWindowManager();
        Display d = wm.getDefaultDisplay();
        Point outSize = new Point();
        d.getSize(outSize);

        // Unlike SettingsFragment there is no one-shot flag, so this animation runs every time
        // initView is called.
        int height = outSize.y;

        rootContent.setAlpha(0);
        rootContent.setTranslationY(height);
        rootContent.animate().alpha(1).translationY(0).start();
    }
}
