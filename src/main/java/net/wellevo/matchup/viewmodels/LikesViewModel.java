/*
 * Pages through likes for one user and image. Each request carries the stored user id, image id
 * and the current continuation token. Each returned string is kept unless the block service
 * contains it.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.http.data.UserImagePagedRequest;
import net.wellevo.matchup.models.StringPagedResultsDTO;
import net.wellevo.matchup.services.ServiceProvider;

public class LikesViewModel extends APIResultsViewModel<UserImagePagedRequest, String> {
	public LikesViewModel() {
		super();
		
		// Tells the base class to parse responses as paged string results.
		setTypeOfResponse(StringPagedResultsDTO.class);
	}
	
	public LikesViewModel(String userId, String imageId) {
		this();
		
		_imageId = imageId;
		_userId = userId;
	}	
	
	private String _imageId;
	private String _userId;

	@Override
	protected UserImagePagedRequest GetRequest() {
		UserImagePagedRequest request = new UserImagePagedRequest();
		request.UserId = _userId;
		request.ImageId = _imageId;
		request.ContinuationToken = this.getContinuationToken();
		
		return request;
	}

	@Override
	protected boolean ShouldShowViewModel(String result) {
		// Hides any result the block service currently holds.
		return !ServiceProvider.getInstance().getBlockService().Contains(result);
	}

	@Override
	protected String GetViewModel(Object result) {
		return (String) result;
	}

	@Override
	protected String GetApi() {
		return "api/Like/Get";
	}
}
