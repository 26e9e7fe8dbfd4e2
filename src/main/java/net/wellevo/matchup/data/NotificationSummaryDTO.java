/*
 * Holds two lists of InteractionSlimDTO, one for messages and one for notifications.
 */
package net.wellevo.matchup.data;

import java.util.List;

public class NotificationSummaryDTO {
    public List<InteractionSlimDTO> Messages;
    public List<InteractionSlimDTO> Notifications;
}
