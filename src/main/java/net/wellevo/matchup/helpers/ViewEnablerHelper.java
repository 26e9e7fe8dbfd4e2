/*
 * Sets enabled or clickable on a view and every view beneath it. The id overload looks the view up
 * in the activity returned by ContextProvider and does nothing when that activity or the view is
 * missing. The View overloads walk the tree depth first, finishing each nested group's subtree
 * before setting the group, and set the root last.
 */
package net.wellevo.matchup.helpers;

import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.viewmodels.ContextProvider;

public class ViewEnablerHelper {
    public static void setViewGroupEnabled(int viewId, boolean enabled)
    {
        if(ContextProvider.getActivityContext() != null) {
            View view = ContextProvider.getActivityContext().findViewById(viewId);
            if (view != null)
                setViewGroupEnabled(view, enabled);
        }
    }

    public static void setViewGroupEnabled(View view, boolean enabled)
    {
        if (view != null) {
            if (ViewGroup.class.isAssignableFrom(view.getClass())) {
                int childern = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childern; i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    // The recursive call already sets this nested group and its subtree; the next
                    // line sets it again, which is harmless, and is the only step for plain views.
                    if (child instanceof ViewGroup)
                        setViewGroupEnabled(child, enabled);
                    child.setEnabled(enabled);
                }
            }
            view.setEnabled(enabled);
        }
    }

    public static void setViewGroupClickable(View view, boolean clickable)
    {

        if (view != null) {
            if (ViewGroup.class.isAssignableFrom(view.getClass())) {
                int childern = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childern; i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    if (child instanceof ViewGroup)
                        setViewGroupClickable(child, clickable);
                    child.setClickable(clickable);
                }
            }
            view.setClickable(clickable);
        }
    }
}
