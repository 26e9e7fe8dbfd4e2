/*
 * Single-method contract for releasing held listeners or resources.
 */
package net.wellevo.matchup.interfaces;

/**
 * Something that holds listeners or other resources and lets them go when dispose() is called.
 */
public interface IDisposable {
    void dispose();
}
