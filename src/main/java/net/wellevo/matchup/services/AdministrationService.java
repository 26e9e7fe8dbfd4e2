/*
 * Fetches the signed-in user's settings from an authorized HTTP endpoint each time the service is
 * initialized, and stores them through the shared preferences service. Init resets the state of a
 * lazily built, cached task and then runs it. The task's success callback compares the previously
 * stored permission with the new one. When the permission changes, it tells the main activity (if
 * that is the current activity) and the settings view model.
 */
package net.wellevo.matchup.services;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.models.UserSettingsDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class AdministrationService extends ServiceBase {

    private static final String TAG = AdministrationService.class.getSimpleName();

    private RetrieveHttpResultTask<String, UserSettingsDTO,UserSettingsDTO> initUserSettingsTask;


    @Override
    public void Init() {
        // Resetting first lets the cached task start from a fresh state on each Init call.
        getInitUserSettingsTask().getTaskState().reset();
        getInitUserSettingsTask().execute();
    }

    @Override
    public void Finalize() {

    }

    public RetrieveHttpResultTask<String, UserSettingsDTO,UserSettingsDTO> getInitUserSettingsTask(){
        // The task is built once and reused, and the callback is attached only here at creation,
        // so repeated calls never stack duplicate callbacks.
        if (initUserSettingsTask == null){
                    initUserSettingsTask = new HttpResultTask<UserSettingsDTO>()
                            .setAffectsProgress(false)
                            .setContext(AdministrationService.this)
                            .setHasAuthorization(true)
                            .setResultJsonType(UserSettingsDTO.class)
                            .setUrl("api/Administration/GetUserSettings")
                            .addCallback(new AsyncCallback<UserSettingsDTO>() {
                                @Override
                                public void onSuccess(Object context, UserSettingsDTO result) {
                                    // The old permission has to be read before setUserPermission
                                    // overwrites it, because the comparison below depends on it.
                                    String prevUserPermission = ServiceProvider.getInstance().getSharedPreferencesService().getUserPermission();
                                    ServiceProvider.getInstance().getSharedPreferencesService().setUserPermission(result.Permission);
                                    ServiceProvider.getInstance().getSharedPreferencesService().setUserSettings(result);
                                    // Requires getUserPermission to return a non-null value, since
                                    // equals is called on it.
                                    if (!prevUserPermission.equals(result.Permission)) {
                                        // Passes false when the previous permission was empty and
                                        // true otherwise, so a first-time permission is told apart
                                        // from a change.
                                        if(ContextProvider.getActivityContext() instanceof MainActivity){
                                            ((MainActivity)ContextProvider.getActivityContext()).handleImageApproval(!prevUserPermission.equals(""));
                                        }
                                        // Runs whether or not the main activity is current, so the
                                        // settings view model hears of every permission change.
                                        MainViewModel.getInstance().getPreferencesViewModel().getSettingsViewModel().onPermissionChanged();
                                    }
                                }
                            });
        }
        return initUserSettingsTask;
    }
}
