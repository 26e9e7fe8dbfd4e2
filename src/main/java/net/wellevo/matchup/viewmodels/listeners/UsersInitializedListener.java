/*
 * Empty success callback; subclasses can override onSuccess to react.
 */
package net.wellevo.matchup.viewmodels.listeners;

public class UsersInitializedListener {
    public UsersInitializedListener()
    {
    }

    public void onSuccess()
    {
    }

}
