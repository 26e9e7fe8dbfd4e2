/*
 * User settings: permission as text, plus online-hours and video settings objects.
 */
package net.wellevo.matchup.models;

import net.wellevo.matchup.data.VideoUserSettingsDTO;

public class UserSettingsDTO {
    public String Permission;
    public UserOnlineSettings UserOnlineSettings;
    public VideoUserSettingsDTO UserVideoSettings;
}
