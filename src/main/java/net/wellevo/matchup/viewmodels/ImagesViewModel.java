/*
 * A paged image list that, on refresh, first resets and reruns the owner's user-initialization
 * task and then performs the base refresh.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IActiveViewModel;

public class ImagesViewModel extends ImagesViewModelBase implements IActiveViewModel {
    public ImagesViewModel(final String userId) {
        super(userId);
    }

    public void Refresh() {
        Task t = UserViewModelResolver.getInstance().getUserViewModel(getUserId()).getInitUserTask();
        // The reset lets execute run the user task again instead of leaving it marked as done.
        t.getTaskState().reset();
        t.execute();

        super.Refresh();
    }
}
