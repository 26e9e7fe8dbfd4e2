/*
 * Declares no members of its own; all behaviour comes from ViewModelBase.
 */
package net.wellevo.matchup.viewmodels;

public class AboutViewModel extends ViewModelBase
{
	
}
