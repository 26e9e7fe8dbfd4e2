/*
 * Two accuracy levels, High and Low, for a location result.
 */
package net.wellevo.matchup.models;

public enum Accuracy {
    High,
    Low
}
