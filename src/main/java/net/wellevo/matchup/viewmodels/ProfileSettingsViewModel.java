/*
 * Empty view model type that adds nothing to ViewModelBase.
 */
package net.wellevo.matchup.viewmodels;

public class ProfileSettingsViewModel extends ViewModelBase {
}
