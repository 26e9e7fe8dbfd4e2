/*
 * Wraps a user interaction as a notification view model, and for a like that carries content it
 * exposes that content's string form as the observable imageViewModel property.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserInteractionDTO;

public class LikeViewModel extends NotificationViewModelBase {
	public LikeViewModel(UserInteractionDTO result) {
		super(result);
		
		// Other interaction types, or a like with null content, leave imageViewModel null.
		if (MessageContentType.Like.equals(result.Type) && result.Content != null) {
			setImageViewModel(result.Content.toString());
		}
	}
	
	private String imageViewModel;
	public String getImageViewModel() {
		return imageViewModel;
	}
	public void setImageViewModel (String value) {
		String oldValue = imageViewModel;
		imageViewModel = value;
		firePropertyChange("imageViewModel", oldValue, value);
	}
}
