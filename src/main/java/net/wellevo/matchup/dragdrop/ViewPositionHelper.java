/*
 * Static helpers that read a view's position in window coordinates, either raw or relative to the
 * activity's main frame.
 */
package net.wellevo.matchup.dragdrop;

import android.graphics.Point;
import android.view.View;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class ViewPositionHelper {
    public static Point getRelativePosition(View view) {
        int[] location = new int[2];
        int[] root = new int[2];

        view.getLocationInWindow(location);
        View topLayout = ContextProvider.getActivityContext().findViewById(R.id.main_frame);
        topLayout.getLocationInWindow(root);

        // Example: a view at (300, 450) in a frame at (0, 75) gives (300, 375).
        return new Point(location[0] - root[0], location[1]-root[1]);
    }

    public static Point getDiff(View view) {
        int[] location = new int[2];

        view.getLocationInWindow(location);

        // Window coordinates as they are, not a difference from any other view.
        return new Point(location[0], location[1]);
    }
}
