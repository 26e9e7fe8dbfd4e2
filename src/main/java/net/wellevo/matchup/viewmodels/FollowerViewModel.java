/*
 * A notification view model that only passes the interaction DTO to its base class.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.models.UserInteractionDTO;

public class FollowerViewModel extends NotificationViewModelBase {
	public FollowerViewModel(UserInteractionDTO userInteractionDTO) {
		super(userInteractionDTO);
	}
}
