/*
 * Adds a Text string to the user id and icon id inherited from GossipUserIcon.
 */
package net.wellevo.matchup.data;

public class GossipItem extends GossipUserIcon {
    public String Text;

}
