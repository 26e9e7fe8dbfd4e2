/*
 * Blocks and unblocks users and loads the block list, keeping a local block service in step with
 * the server's Block endpoints. Block and Unblock each update the local set first, send the
 * matching request, then refresh the results lists and show a crouton. The crouton's text, icon
 * and undo action are chosen from the local set at the moment it is built. Its undo link calls
 * Block or Unblock again, so each undo produces a new crouton. GetBlockList pages through the
 * server's list by calling itself from its success callback until no more results are reported.
 */
package net.wellevo.matchup.commands;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lombok.val;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.activities.adapters.ResultsViewModelsHolder;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.BlockListDialogFragment;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.models.StringPagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class BlockCommandHandler
{
	public static void Block(String userViewModelId)
	{
		// The user is added locally before the request, so showCustomViewCrouton, reached through
		// HandleUserBlocked, finds them in the set and shows the blocked text and icon.
		ServiceProvider.getInstance().getBlockService().Add(userViewModelId);

		new HttpResultTask<>()
				.setContent(userViewModelId)
				.setHasAuthorization(true)
				.setAffectsProgress(false)
				.setUrl("api/Block/Block")
				.execute();

		HandleUserBlocked(userViewModelId);
	}

	public static void HandleUserUnblocked(final String userId)
	{
		// Unblocking never changes the active view; it only refreshes the lists and shows the
		// crouton.
		RefreshLists();
		showCustomViewCrouton(userId);
	}

	private static void HandleUserBlocked(final String userId)
	{
		final ViewModelBase activeViewModel = MainViewModel.getInstance().getActiveViewModel();
		// If the profile being shown is the blocked user, the active view is switched to the
		// activity's selected view model. The instanceof check guards the cast, and the activity
		// context is expected to be a MainActivity.
		if (activeViewModel instanceof UserViewModel && ((UserViewModel) activeViewModel).getUserId().equals(userId))
		{
			val activity = (MainActivity) ContextProvider.getActivityContext();
			MainViewModel.getInstance().setActiveViewModel(activity.getSelectedViewModel());
		}
		RefreshLists();
		showCustomViewCrouton(userId);
	}

 	private static void showCustomViewCrouton(final String userId)
	{
		val userHandle = ContextProvider.getActivityContext().getLayoutInflater().inflate(net.wellevo.matchup.common.R.layout.crouton_block, null);
		val blockImage = (ImageView) userHandle.findViewById(net.wellevo.matchup.common.R.id.blockImage);
		val blockText  = (TextView) userHandle.findViewById(net.wellevo.matchup.common.R.id.blockText);

		// Falls back to the localized the_user string when no view model is cached for the id, or
		// when its nickname is null or empty.
		String l_Nick = ContextProvider.getActivityContext().getString(R.string.the_user);
		UserViewModel userVM = UserViewModelResolver.getInstance().getUserViewModel(userId);

		if (userVM != null && userVM.getNickname() != null && !userVM.getNickname().isEmpty())
			l_Nick = userVM.getNickname();

		Resources resources = ContextProvider.getActivityContext().getResources();
		// Block state is read here rather than passed in, so one crouton serves both directions.
		// After Block the id is present, and the was_blocked text with the block icon is used;
		// after Unblock it is absent, and the unblocked pair is used.
		if (ServiceProvider.getInstance().getBlockService().Contains(userId))
		{
			blockText.setText(l_Nick + " " + resources.getString(net.wellevo.matchup.common.R.string.was_blocked));
			blockImage.setImageResource(net.wellevo.matchup.common.R.drawable.matchup_block);
		}
		else
		{
			blockText.setText(l_Nick + " " + resources.getString(net.wellevo.matchup.common.R.string.was_unblocked));
			blockImage.setImageResource(net.wellevo.matchup.common.R.drawable.matchup_unblock);
		}

		// Made before the click listeners so they can capture it and cancel the crouton when
		// either link is tapped. The null checks below skip cancel and show if make returned
		// nothing.
		final MatchupCrouton crouton = MatchupCrouton.make(ContextProvider.getActivityContext(), userHandle);

		val blockListTextView = (TextView) userHandle.findViewById(net.wellevo.matchup.common.R.id.blockListButton);
		String uData = resources.getString(net.wellevo.matchup.common.R.string.blocked_guys);
		SpannableString content = new SpannableString(uData);
		// The underline spans the whole string, from 0 to its length, so the text reads as a link.
		content.setSpan(new UnderlineSpan(), 0, uData.length(), 0);
		blockListTextView.setText(content);

		blockListTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowBlockListDialog();
				if (crouton != null)
					crouton.cancel();
			}
		});

		val undoButton = (TextView) userHandle.findViewById(net.wellevo.matchup.common.R.id.undoButton);
		uData = resources.getString(net.wellevo.matchup.common.R.string.undo);
		content = new SpannableString(uData);
		content.setSpan(new UnderlineSpan(), 0, uData.length(), 0);
		undoButton.setText(content);

		// Undo reverses whatever state the user is currently in
		undoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calling Block or Unblock here re-runs the whole flow, including a fresh crouton,
				// and the current one is then cancelled.
				if (ServiceProvider.getInstance().getBlockService().Contains(userId))
					Unblock(userId);
				else
					Block(userId);

				if (crouton != null)
					crouton.cancel();
			}
		});

		if (crouton != null)
			crouton.show();
	}

	public static void ShowBlockListDialog()
	{
		BlockListDialogFragment dialogFragment = new BlockListDialogFragment();
		dialogFragment.show(ContextProvider.getActivityContext().getSupportFragmentManager(), BlockListDialogFragment.class.toString());
	}

	private static void RefreshLists()
	{
		// Both the block and unblock paths call this after the local set has changed.
		ResultsViewModelsHolder.getInstance().Filter();
	}

	public static void Unblock(String userViewModelId)
	{
		ServiceProvider.getInstance().getBlockService().Remove(userViewModelId);

		new HttpResultTask<>()
				.setContent(userViewModelId)
				.setHasAuthorization(true)
				.setAffectsProgress(false)
				.setUrl("api/Block/UnBlock")
				.execute();

		HandleUserUnblocked(userViewModelId);
	}

	public static Task GetBlockList(final String continuationToken)
	{
		return new HttpResultTask<>()
				.setAffectsProgress(false)
				.setContent(continuationToken)
				.setHasAuthorization(true)
				.setResultJsonType(StringPagedResultsDTO.class)
				.setUrl("api/Block/GetBlockList")
				.addCallback(new AsyncCallback<StringPagedResultsDTO>()
				{
					@Override
					public void onSuccess(Object context, StringPagedResultsDTO item)
					{
						// Each id in the page is added to the local set. The returned Task covers
						// only the first request; later pages are started here and are not
						// returned.
						for (String userId : item.Results)
						{
							ServiceProvider.getInstance().getBlockService().Add(userId);
						}
						// Fetch the next page while the server reports more results
						if (item.HasMoreResults)
						{
							GetBlockList(item.ContinuationToken);
						}
					}
				})
				.execute();
	}
}
