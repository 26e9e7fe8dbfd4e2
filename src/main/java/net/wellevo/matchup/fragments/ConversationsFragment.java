/*
 * Shows the conversations list of the bookmarks area, taking its data from the main view model,
 * with a floating button that pops the back stack. After view creation the content is invisible
 * and the button hidden. onVisible reveals the content, plays the entry animation and shows the
 * button when the animation ends. onHidden hides both again.
 */
package net.wellevo.matchup.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.wellevo.matchup.common.R;
import com.melnykov.fab.FloatingActionButton;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.InteractionResultsViewModelBase;
import net.wellevo.matchup.viewmodels.MainViewModel;

/**
 * Conversations list in the bookmarks area. Its content stays invisible until onVisible runs its
 * entry animation.
 */
public class ConversationsFragment extends InteractionsFragmentBase {

    @Override
    public InteractionResultsViewModelBase getInteractionResultsViewModel() {
        return MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.rootContent).setVisibility(View.INVISIBLE);

        final FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(R.id.fab);
        // Hidden immediately, without animation; onVisible shows it only after the entry animation
        // ends.
        fabButton.hide(false);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceProvider.getInstance().getBackStackService().pop();
            }
        });
    }

    @Override
    public void onVisible() {
        super.onVisible();

        View view = getView();
        view.findViewById(R.id.rootContent).setVisibility(View.VISIBLE);

        final FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(R.id.fab);

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.main_fragment_in_animation);
        // Keeps the animation's end state applied to the view after it finishes.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button appears only after the content has finished animating in.
                fabButton.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    @Override
    public void onHidden() {
        super.onHidden();

        View view = getView();
        view.findViewById(R.id.rootContent).setVisibility(View.INVISIBLE);
        final FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(R.id.fab);
        // Hidden with its own animation here, unlike the immediate hide in onViewCreated.
        fabButton.hide();
    }
}
