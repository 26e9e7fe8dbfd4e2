/*
 * User message that carries an array of image strings besides To and Tag.
 */
package net.wellevo.matchup.models;

public class ImagesUserMessageDTO extends UserMessageDTO {
    public String[] Images;
}
