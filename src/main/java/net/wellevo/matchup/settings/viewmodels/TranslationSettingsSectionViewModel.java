/*
 * Gives the translation row its own type, with no behavior beyond the parent's title, subtitle and
 * icon properties.
 */
package net.wellevo.matchup.settings.viewmodels;

public class TranslationSettingsSectionViewModel extends SettingsSectionViewModel
{
    public TranslationSettingsSectionViewModel(String title, String subtitle, int iconRes)
    {
        super(title, subtitle, iconRes);
    }
}
