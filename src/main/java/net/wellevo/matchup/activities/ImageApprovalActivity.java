/*
 * Shows an ApprovalFeedContentFragment in the contentFragment container, with the shared behavior
 * of ActivityBase.
 */
package net.wellevo.matchup.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.ApprovalFeedContentFragment;

public class ImageApprovalActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_approval);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ApprovalFeedContentFragment fragment = new ApprovalFeedContentFragment();
        fragmentTransaction.add(R.id.contentFragment, fragment);
        // A new fragment is added on every creation; ActivityBase passes null to super.onCreate,
        // so no restored copy sits beside it.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Pops this activity's own fragment back stack and finishes only when it is empty,
        // skipping ActivityBase's back-stack service.
        if(!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }
}
