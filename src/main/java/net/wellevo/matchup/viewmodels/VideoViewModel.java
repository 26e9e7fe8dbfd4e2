/*
 * Holds the state of one video call: a user id, a request id, a chat-roulette flag and a success
 * flag. Only userId and videoCallSucceeded raise property changes, and isValid checks the stored
 * strike count.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.data.VideoUserSettingsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class VideoViewModel extends ViewModelBase
{
    //region Variables
    private final static String TAG = VideoViewModel.class.getSimpleName();

    private String userId;
    private String requestId;
    private boolean isChatRoulette;
    private boolean videoCallSucceeded;

    //endregion

    //region Properties
    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        String oldUserId = this.userId;
        this.userId = userId;
        firePropertyChange("userId", oldUserId, userId);
    }

    public boolean isValid()
    {
        VideoUserSettingsDTO videoSettings = ServiceProvider.getInstance().getSharedPreferencesService().getUserSettings().UserVideoSettings;

        // With no video settings the call counts as valid. Otherwise it needs fewer than 3
        // strikes, so 2 strikes pass and 3 fail.
        return videoSettings == null ? true : videoSettings.AmountOfStrikes < 3;
    }

    public boolean isChatRoulette()
    {
        return isChatRoulette;
    }

    public void setIsChatRoulette(boolean chatRoulette)
    {
        isChatRoulette = chatRoulette;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public boolean getVideoCallSucceeded()
    {
        return videoCallSucceeded;
    }

    public void setVideoCallSucceeded(boolean videoCallSucceeded)
    {
        // The old value is boxed before the assignment, so the event carries the previous state.
        Boolean oldValue = this.videoCallSucceeded;

        this.videoCallSucceeded = videoCallSucceeded;

        firePropertyChange("videoCallSucceeded", oldValue, videoCallSucceeded);
    }

    //endregion
}
