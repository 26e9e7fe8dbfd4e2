/*
 * One unit from the units endpoints; TermViewModel treats state 200 as translated.
 */
package net.wellevo.matchup.translate.models;

public class TermDTO {

    public String translator_comment, target_f, resource_uri, source_f;
    public int state;
}
