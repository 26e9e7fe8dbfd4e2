/*
 * Paged result whose Results array holds ImageWaitingForApprovalItem entries.
 */
package net.wellevo.matchup.models;

import net.wellevo.matchup.http.data.ImageWaitingForApprovalItem;

public class ImageWaitingForApprovalPagedResultsDTO extends PagedResultsDTO<ImageWaitingForApprovalItem> {
}
