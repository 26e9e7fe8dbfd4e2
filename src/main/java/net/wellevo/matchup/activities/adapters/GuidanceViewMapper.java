/*
 * Returns the guidance overlay drawable for a screen's view model at most once per view model
 * class, or -1 when none applies or it was already shown. The shown flag is kept in shared
 * preferences under the class string, so each concrete class, subclasses included, has its own
 * flag.
 */
package net.wellevo.matchup.activities.adapters;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.dragdrop.DragDropViewHandler;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.AllFeedViewModel;
import net.wellevo.matchup.viewmodels.BookmarkViewModel;
import net.wellevo.matchup.viewmodels.ConversationsInteractionViewModel;
import net.wellevo.matchup.viewmodels.NearbyFilterViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class GuidanceViewMapper {

	private GuidanceViewMapper(){}
	
	public static int getItem(ViewModelBase viewModel){
		if (viewModel == null || 
				!ServiceProvider.getInstance().getSharedPreferencesService().getShowGuidance(viewModel.getClass().toString())){
			return -1;	
		}
		int res = -1;
		// The checks are not exclusive: a later match overwrites an earlier one, so a model that
		// is also a DragDropViewHandler gets the one-click image.
		if (viewModel instanceof AccountViewModel)
			res = R.drawable.matchup_guidance_me;
		
		if (viewModel instanceof NearbyFilterViewModel)
			res = R.drawable.matchup_guidance_nearby;
		
		if (viewModel instanceof AllFeedViewModel)
			res = R.drawable.matchup_guidance_feed;
		
		if (viewModel instanceof ConversationsInteractionViewModel)
			res = R.drawable.matchup_guidance_masseges;
		
		if (viewModel instanceof BookmarkViewModel)
			res = R.drawable.matchup_guidance_following;
		
		if (viewModel instanceof DragDropViewHandler)
			res = R.drawable.matchup_guidance_one_click_action;
		
		if (res == -1){
			return -1;
		}
		// The flag is recorded only when an image was found, so unmatched classes stay eligible.
		ServiceProvider.getInstance().getSharedPreferencesService().SetGuidanceShown(viewModel.getClass().toString());
		return res;	
	}
}
