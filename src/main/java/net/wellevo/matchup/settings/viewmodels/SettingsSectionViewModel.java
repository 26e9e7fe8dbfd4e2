/*
 * Holds one settings row's title, subtitle and icon resource, firing a property change with the
 * old and new values whenever a setter runs.
 */
package net.wellevo.matchup.settings.viewmodels;

import net.wellevo.matchup.viewmodels.ViewModelBase;

public class SettingsSectionViewModel extends ViewModelBase
{
    private String title;
    private String subtitle;
    private int iconRes;

    public SettingsSectionViewModel(String title, String subtitle, int iconRes)
    {
        // The constructor goes through the setters, so construction raises the same change events
        // as later updates.
        setTitle(title);
        setSubtitle(subtitle);
        setIconResource(iconRes);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        String oldValue = this.title;
        this.title = title;

        firePropertyChange("title", oldValue, title);
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        String oldValue = this.subtitle;
        this.subtitle = subtitle;

        firePropertyChange("subtitle", oldValue, subtitle);
    }

    public int getIconResource()
    {
        return iconRes;
    }

    public void setIconResource(int iconRes)
    {
        Integer oldValue = this.iconRes;
        this.iconRes = iconRes;

        // The event name is "iconRes", not the getter's name, and the old value is boxed to
        // Integer for the event.
        firePropertyChange("iconRes", oldValue, iconRes);
    }
}
