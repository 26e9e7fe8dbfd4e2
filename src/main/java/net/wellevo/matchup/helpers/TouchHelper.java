/*
 * Declares an empty helper class with no members.
 */
package net.wellevo.matchup.helpers;

public class TouchHelper {
}
