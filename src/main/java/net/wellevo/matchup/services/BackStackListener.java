/*
 * Back-stack entry with an optional tag and empty activate and deactivate hooks that can be
 * overridden.
 */
package net.wellevo.matchup.services;

public class BackStackListener {

    public BackStackListener(){}

    public BackStackListener(String tag){
        Tag = tag;
    }

    public void onActivate(){}

    public void onDeactivate(){}

    public String Tag;
}
