/*
 * Shows one gossip message in a cell: its text, blur state, icon, relative time, like count and
 * whether the current user liked it. Bind registers one listener per view-model property, each
 * re-reading the model and updating a child view, and Reset reruns them all when the cell gets a
 * new model. The icon logic is static so other code can share it, and tapping the like image
 * toggles the like through the command handler.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.GossipLikeCommandHandler;
import net.wellevo.matchup.common.BindableViewBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.controls.ShadowTextView;
import net.wellevo.matchup.helpers.DateTimeHelper;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.chat.GossipItemViewModel;

public class GossipMessageView extends BindableViewBase<GossipItemViewModel> {

	/**
	 * Owner of the gossip list, used to fall back to that user's thumbnail for the icon.
	 */
	private String userId;
	
	public GossipMessageView(String userId, Context context, int resourceId) {
		super(context, resourceId);
		this.userId = userId;
	}

	/**
	 * Picks an image in three cases: with no icon name and wasInitialized true it shows the user's
	 * thumbnail or the default circle; with no icon name and wasInitialized false it shows the
	 * waiting image; with an icon name it decodes the cached icon bytes and falls back to the
	 * waiting image when decoding gives null.
	 */
	public static void BindIcon(ImageView view, final String currentIcon, final String userId, boolean wasInitialized) {
		if (currentIcon == null) {
			if (wasInitialized) {
				final UserViewModel userViewModel = 
						UserViewModelResolver.getInstance().getUserViewModel(userId);
				String thumbnail = userViewModel.getThumbnail();
				// Both a null and an empty thumbnail count as missing.
				if (thumbnail == null || thumbnail.equals("")) {
					view.setImageResource(R.drawable.matchup_default_circle);
				} else {
					Bitmap newValue = ImageHelper.GetImageAsBitmap(
							(ImageView)view,thumbnail, true); 
			   		view.setImageBitmap(newValue);
				}
			} else {
				view.setImageResource(R.drawable.matchup_gossip_waiting);
			}
   		} else {
   			byte[] icon = ImageFactory.getInstance().getIcon(currentIcon);
	   		Bitmap bitmap = ImageHelper.GetImageAsBitmap(
	   				(ImageView)view, icon, false);
	   		if (bitmap == null) {
	   			view.setImageResource(R.drawable.matchup_gossip_waiting);
	   		} else {
	   			view.setImageBitmap(bitmap);
	   		}
		}
	}

	@Override
	protected FrameLayout.LayoutParams getItemLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void Reset() {
		// Refreshes every bound child at once, so a recycled cell does not keep the previous
		// message's values.
		UpdateAllProperties();
	}

	@Override
	public boolean isInitialized() {
		return true;
	}
	
	@Override
	public void Bind() {
		this.<GossipMessageView>BindProperty(R.id.gossipText, "isBlurred",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object newValue) {
						((ShadowTextView)view).setIsBlurred(GossipMessageView.this.getViewModel().getIsBlurred());
					}
			
		});
		
		this.<GossipMessageView>BindProperty(R.id.gossipText, "text",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object newValue) {
						((ShadowTextView)view).setText(GossipMessageView.this.getViewModel().getText());
					}
			
		});
		
		// The icon depends on both gossipId and icon, so both properties drive the same BindIcon
		// call; while the gossip id is null, wasInitialized is passed as false.
		this.<GossipMessageView>BindProperty(R.id.gossipIcon, "gossipId",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object newValue) {
						BindIcon((ImageView) view, GossipMessageView.this.getViewModel().getIcon(), userId,
							GossipMessageView.this.getViewModel().getGossipId() != null);
					}
			
		});
		
		this.<GossipMessageView>BindProperty(R.id.gossipIcon, "icon",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object newValue) {
						BindIcon((ImageView) view, GossipMessageView.this.getViewModel().getIcon(), userId,
									GossipMessageView.this.getViewModel().getGossipId() != null);
					}
			
		});
		
		this.<GossipMessageView>BindProperty(R.id.time, "date",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object date) {
						((TextView)view).setText(DateTimeHelper.getMessageAmountOfTime(GossipMessageView.this.getViewModel().getDate()));
					}
			
		});
		
		this.<GossipMessageView>BindProperty(R.id.matchup_like_text, "amountOfLikes",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object amountOfLikes) {
						// A null like count leaves the text empty and grey; any value, even 0, is
						// shown in white.
						Integer i = GossipMessageView.this.getViewModel().getAmountOfLikes();
						boolean shouldShow = (i != null);
						((TextView)view).setText(shouldShow?i.toString():"");
						((TextView)view).setTextColor(shouldShow?Color.WHITE:0xFF7F7F7F);
					}
			
		});
		
		this.<GossipMessageView>BindProperty(R.id.matchup_like_image, "isLikedByMe",
				new BindableViewBase<GossipItemViewModel>.BindingEventListener() {

					@Override
					public void UpdateView(View view, Object isLikedByMe) {
						((ImageView)view).setImageDrawable(
								GossipMessageView.this.getViewModel().getIsLikedByMe() ?
								getResources().getDrawable(R.drawable.matchup_like) :
								getResources().getDrawable(R.drawable.matchup_like_white));
					}
			
		});
	}
	
	@Override
	public void setView(View view) {
		super.setView(view);
		
		// The click listener is attached once per inflated view and reads the model at click time,
		// so it follows whatever message the cell currently holds.
		view.findViewById(R.id.matchup_like_image).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final GossipItemViewModel gossipItemViewModel = GossipMessageView.this.getViewModel();
				// Toggles the like: a message already liked by the user is unliked, otherwise it
				// is liked.
				if (gossipItemViewModel.getIsLikedByMe()) {
					GossipLikeCommandHandler.Unlike(gossipItemViewModel);
				} else {
					GossipLikeCommandHandler.Like(gossipItemViewModel);
				}
			}
		});
	}
	
}
