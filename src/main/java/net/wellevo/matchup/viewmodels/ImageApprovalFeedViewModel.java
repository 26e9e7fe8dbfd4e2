/*
 * Holds the approval data of an image feed entry: an approval id, a state, counts of suggested
 * approvals and rejections, and a weighted count and percentage. Each setter records the old
 * value, stores the new one and fires a property change under the field's name, so bound views can
 * track every field. The approval state starts as None until a setter changes it.
 */
package net.wellevo.matchup.viewmodels;

public class ImageApprovalFeedViewModel extends ImageFeedViewModel {
    private String approvalId;
    /**
     * Starts at None, so listeners receive None as the old value the first time a real state is
     * set.
     */
    private ApprovalState approvalState = ApprovalState.None;
    private int suggestedApprovalsCount;
    private int suggestedRejectionsCount;
    private int weightedApprovalCount;
    private double weightedApprovalPercentage;

    public ImageApprovalFeedViewModel(String actionUserId, String imageId) {
        super(actionUserId, imageId);
    }

    public String getApprovalId() { return approvalId; }
    public void setApprovalId(String approvalId) {
        String oldApprovalId = this.approvalId;
        this.approvalId = approvalId;
        firePropertyChange("approvalId", oldApprovalId, approvalId);
    }

    public ApprovalState getApprovalState() { return approvalState; }
    public void setApprovalState(ApprovalState approvalState) {
        ApprovalState oldApprovalState = this.approvalState;
        this.approvalState = approvalState;
        firePropertyChange("approvalState", oldApprovalState, approvalState);
    }

    public int getSuggestedApprovalsCount() { return suggestedApprovalsCount; }
    public void setSuggestedApprovalsCount(int suggestedApprovalsCount) {
        // The old count is read before the field is overwritten. Reading it afterwards would
        // report the new value as both old and new.
        Integer oldValue = this.suggestedApprovalsCount;
        this.suggestedApprovalsCount = suggestedApprovalsCount;
        firePropertyChange("suggestedApprovalsCount", oldValue, suggestedApprovalsCount);
    }

    public int getSuggestedRejectionsCount() { return suggestedRejectionsCount; }
    public void setSuggestedRejectionsCount(int suggestedRejectionsCount) {
        Integer oldValue = this.suggestedRejectionsCount;
        this.suggestedRejectionsCount = suggestedRejectionsCount;
        firePropertyChange("suggestedRejectionsCount", oldValue, suggestedRejectionsCount);
    }

    public int getWeightedApprovalCount() { return weightedApprovalCount; }
    public void setWeightedApprovalCount(int weightedApprovalCount) {
        Integer oldValue = this.weightedApprovalCount;
        this.weightedApprovalCount = weightedApprovalCount;
        firePropertyChange("weightedApprovalCount", oldValue, weightedApprovalCount);
    }

    public double getWeightedApprovalPercentage() { return weightedApprovalPercentage; }
    public void setWeightedApprovalPercentage(double weightedApprovalPercentage) {
        Double oldValue = this.weightedApprovalPercentage;
        this.weightedApprovalPercentage = weightedApprovalPercentage;
        firePropertyChange("weightedApprovalPercentage", oldValue, weightedApprovalPercentage);
    }

    /**
     * There are exactly three states, and None stands for an entry with no approval decision yet.
     */
    public enum ApprovalState {
        Approved,
        Rejected,
        None
    }
}
