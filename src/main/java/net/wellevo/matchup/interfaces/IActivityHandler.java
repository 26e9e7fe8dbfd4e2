/*
 * Callback contract for activity results, with the same parameters as Activity.onActivityResult.
 * Implementations must be serializable.
 */
package net.wellevo.matchup.interfaces;

import android.content.Intent;

import java.io.Serializable;

/**
 * Receives the result of an activity started on its behalf. Serializable, because the activity
 * keeps its handler in the saved instance state.
 */
public interface IActivityHandler extends Serializable {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
