/*
 * Declares one callback, onMessageSent, which takes no arguments and returns nothing.
 */
package net.wellevo.matchup.fragments.interfaces;

public interface IChatFragment {
    public void onMessageSent();
}
