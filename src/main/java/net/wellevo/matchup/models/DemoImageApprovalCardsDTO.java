/*
 * Holds only an array of image strings, null until assigned.
 */
package net.wellevo.matchup.models;

public class DemoImageApprovalCardsDTO {
    public String[] Images;
}
