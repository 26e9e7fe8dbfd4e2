/*
 * Rounded-corner basic user view that starts disabled and has no click listener.
 */
package net.wellevo.matchup.common;

import android.content.Context;

public class UserWithBlockOptionView extends UserBasicView {

    public UserWithBlockOptionView(Context context, int layout) {
        super(context, layout, true);

        setEnabled(false);
        setOnClickListener(null);

    }


}
