/*
 * User message that carries text alongside the inherited To and Tag fields.
 */
package net.wellevo.matchup.models;

public class TextUserMessageDTO extends UserMessageDTO {
    public String Text;
}
