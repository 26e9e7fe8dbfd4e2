/*
 * Data record for one image in the approval queue, whose identity rests on Id alone.
 */
package net.wellevo.matchup.http.data;

/**
 * An uploaded image waiting for approval. Id is the approval item's id; the suggestion fields sum
 * up what approvers suggested so far. Items with the same Id are the same item.
 */
public class ImageWaitingForApprovalItem {
    public String Id;
    public String UserId;
    public String ImageId;
    public String SuggestedApprovalStatus;
    public int SuggestedApprovalsCount;
    public int SuggestedRejectionsCount;
    public int WeightedApprovalCount;
    public double WeightedApprovalPercentage;

    @Override
    public boolean equals(Object o) {
        // With a null Id an item equals only itself, and hashCode gives 0, which keeps the two
        // methods consistent.
        return this == o || o instanceof ImageWaitingForApprovalItem && Id != null && Id.equals(((ImageWaitingForApprovalItem) o).Id);
    }

    @Override
    public int hashCode() {
        return Id == null ? 0 : Id.hashCode();
    }
}
