/*
 * A notification about a gossip item that takes the author id, icon id and text from the
 * interaction, but only when the interaction is of Gossip type and carries a GossipItem. The icon
 * image is fetched lazily from "api/Gossip/Icon" with the icon id as the body. A continuation
 * stores the returned bytes in ImageFactory, and the success callback fires the "iconId" change
 * again so bound views reload the picture. A click switches the given user view model to its
 * gossip view.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.data.GossipItem;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserInteractionDTO;

public class GossipNotificationViewModel extends NotificationViewModelBase {
	public GossipNotificationViewModel(UserInteractionDTO userInteractionDTO) {
		super(userInteractionDTO);
		// For any other type or content, the author, icon id and text stay unset.
		if (MessageContentType.Gossip.equals(userInteractionDTO.Type) && userInteractionDTO.Content != null && userInteractionDTO.Content instanceof GossipItem) {
			GossipItem gossipItem = (GossipItem) userInteractionDTO.Content;
			setUserViewModel(gossipItem.UserId);
			setIconId(gossipItem.IconId);
			setText(gossipItem.Text);
		}
	}

	private RetrieveHttpResultTask<String, byte[], byte[]> initIconTask;

	public Task InitIcon() {
		return getInitIconTask().execute();
	}

	private String iconId;

	public String getIconId() {
		return iconId;
	}

	public void setIconId(String iconId) {
		String oldIconId = this.iconId;
		this.iconId = iconId;
		firePropertyChange("iconId", oldIconId, iconId);
	}

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		String oldText = this.text;
		this.text = text;
		firePropertyChange("text", oldText, text);
	}

	public RetrieveHttpResultTask<String, byte[], byte[]> getInitIconTask() {
		if (initIconTask == null) {
			initIconTask = new HttpResultTask<>()
					.setAffectsProgress(false)
					.setContext(this)
					.setContent(getIconId())
					.setResultJsonType(byte[].class)
					.setUrl("api/Gossip/Icon")
					.continueWith(new AsyncContinuation<byte[]>() {
						@Override
						public byte[] continueWith(Object context, byte[] img) {
							ImageFactory.getInstance().setIcon(getIconId(), img);
							return img;
						}
					})
					.addCallback(new AsyncCallback<byte[]>() {
						@Override
						public void onSuccess(Object context, byte[] img) {
							// The id itself has not changed; firing the event again tells
							// listeners that the image for this id is now cached.
							firePropertyChange("iconId", OLD_VALUE, getIconId());
						}
					});
		}
		return initIconTask;
	}

	@Override
	public void onClick(UserViewModel userViewModel) {
		userViewModel.setActiveViewModel(userViewModel.getGossipViewModel(), false);
	}
}
