/*
 * Single no-argument callback signalling that a blur has completed.
 */
package net.wellevo.matchup.utils;

public interface OnBlurCompleteListener 
{
	void onBlurComplete();
}
