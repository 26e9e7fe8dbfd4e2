/*
 * Runs the nearby-users query on top of FilterViewModelBase: it points the request at the nearby
 * endpoint, adds the stored nearby filter, and holds back loading until location is on. Refresh
 * resets each listed user's basic load task before the base refresh runs.
 */
package net.wellevo.matchup.viewmodels;

import java.util.HashMap;
import java.util.Map;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.dialogscheduler.common.Utils;
import net.wellevo.matchup.http.data.NearbyFilterRequest;
import net.wellevo.matchup.services.ServiceProvider;

public class NearbyFilterViewModel extends FilterViewModelBase {


	@Override
	protected String GetApi() {
		return "api/Nearby/GetV3";
	}

	@Override
	protected NearbyFilterRequest GetRequest() {

		NearbyFilterRequest request=super.GetRequest();

		// The filter is re-read from shared preferences on each request, so a saved change applies
		// on the next load.
		request.Filter = ServiceProvider.getInstance().getSharedPreferencesService().getNearbyFilter();

		return request;
	}

	@Override
	protected Boolean hasAuthorization() {

		return false;

	}

	@Override
	public void Init() {

		// When Google Play is not installed, init goes ahead even with location off. In the
		// disabled branch, super.Init is not called, so loading waits for a later Init.
		if (!ServiceProvider.getInstance().getUserLocationService().isEnabled()
				&& Utils.isGooglePlayInstalled(ContextProvider.getApplicationContext())) {
			// location is disabled: ask the user to enable it
			HandleRetain();
			ServiceProvider.getInstance().getUserLocationService().requestEnableLocation();
		}
		else { //just continue with the init
			super.Init();

			Map<String, Object> params = new HashMap<>();
			params.put("Filter", ServiceProvider.getInstance().getSharedPreferencesService().getNearbyFilter());
			// The "Nearby" event is sent only when the load actually starts.
			AnalyticsAgent.getInstance().sendEvent("Nearby", params);
		}
	}

	@Override
	public void Refresh() {

		// Each user task is cancelled and its state reset before the base refresh, so reloaded
		// users start their basic load fresh.
		for (String uid : getResults())
		{
			UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(uid);

			// Cancel basic task.
			userViewModel.getInitBasicTask().cancel();
			userViewModel.getInitBasicTask().getTaskState().reset();
		}

		super.Refresh();
	}
}
