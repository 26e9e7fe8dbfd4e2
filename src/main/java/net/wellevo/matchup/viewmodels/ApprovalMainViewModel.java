/*
 * Holds one approval feed and one approval card list, both created in the constructor and exposed
 * only through getters, so each stays the same instance for the life of this object.
 */
package net.wellevo.matchup.viewmodels;

public class ApprovalMainViewModel extends ViewModelBase {
    private ApprovalFeedViewModel mApprovalFeedViewModel;
    private ApprovalCardsViewModel mApprovalCardsViewModel;

    public ApprovalMainViewModel() {
        super();

        mApprovalFeedViewModel = new ApprovalFeedViewModel();
        mApprovalCardsViewModel = new ApprovalCardsViewModel();
    }


    public ApprovalFeedViewModel getApprovalFeedViewModel() {
        return mApprovalFeedViewModel;
    }

    public ApprovalCardsViewModel getApprovalCardsViewModel() {
        return mApprovalCardsViewModel;
    }
}
