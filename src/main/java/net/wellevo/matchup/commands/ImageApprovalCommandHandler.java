/*
 * Sends image moderation actions to the server's Administration endpoints. Each method sends an
 * authorized request with progress shown, and most carry an image id or a batch request. Each
 * returns the executed task so callers can attach their own handling. Only RequestImageApprover
 * adds a callback of its own.
 */
package net.wellevo.matchup.commands;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.data.UserImageApprovalBatchRequest;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;

public class ImageApprovalCommandHandler
{

	/**
	 * The whole batch goes in one request, typed by the request object, whereas the single-image
	 * methods below send just the image id string.
	 */
	public static RetrieveHttpResultTask<UserImageApprovalBatchRequest, Void, Void> ChangeApprovalStateBatch(UserImageApprovalBatchRequest imageData)
	{
		return new HttpResultTask<>()
				.setContent(imageData)
				.setHasAuthorization(true)
				.setUrl("api/Administration/ChangeApprovalStateBatch")
				.setAffectsProgress(true).execute();
	}

	/**
	 * Suggest calls go to separate endpoints from the Approve and Reject calls below; apart from
	 * the URL, the code is the same.
	 */
	public static RetrieveHttpResultTask<String, Void, Void> SuggestApprove(String userImageId)
	{
		return new HttpResultTask<>()
				.setContent(userImageId)
				.setHasAuthorization(true)
				.setUrl("api/Administration/SuggestApprovalForImage")
				.setAffectsProgress(true).execute();
	}

	public static RetrieveHttpResultTask<String, Void, Void> SuggestReject(String userImageId)
	{
		return new HttpResultTask<>()
				.setContent(userImageId)
				.setHasAuthorization(true)
				.setUrl("api/Administration/SuggestRejectionForImage")
				.setAffectsProgress(true).execute();
	}

	public static RetrieveHttpResultTask<String, Void, Void> Approve(String userImageId)
	{
		return new HttpResultTask<>()
				.setContent(userImageId)
				.setHasAuthorization(true)
				.setUrl("api/Administration/ApproveUserImage")
				.setAffectsProgress(true).execute();
	}

	public static RetrieveHttpResultTask<String, Void, Void> Reject(String userImageId)
	{
		return new HttpResultTask<>()
				.setContent(userImageId)
				.setHasAuthorization(true)
				.setUrl("api/Administration/RejectUserImage")
				.setAffectsProgress(true).execute();
	}

	public static RetrieveHttpResultTask<String, Void, Void> AddToRecentFeed(String userImageId)
	{
		return new HttpResultTask<>()
				.setContent(userImageId)
				.setHasAuthorization(true)
				.setUrl("api/Administration/AddImageToRecentFeed")
				.setAffectsProgress(true).execute();
	}

	/**
	 * No content is set, only the authorization. On success, a confirmation crouton is shown from
	 * a localized string.
	 */
	public static RetrieveHttpResultTask<String, Void, Void> RequestImageApprover()
	{
		return new HttpResultTask<>()
				.setHasAuthorization(true)
				.setUrl("api/Administration/RequestImageApprover")
				.setAffectsProgress(true)
				.addCallback(new AsyncCallback<Void>()
				{
					@Override
					public void onSuccess(Object context, Void obj)
					{

						MatchupCrouton.makeText(
								ContextProvider.getActivityContext()
								, ContextProvider.getActivityContext()
											.getString(R.string.your_request_to_be_image_approver_was_sent)
								, net.wellevo.matchup.libs.crouton.Style.CONFIRM).show();
						// Calls through to the base onSuccess after the crouton, so any default
						// success handling still runs.
						super.onSuccess(context, obj);
					}
				}).execute();
	}

}
