/*
 * Renders one chat message as a list row, choosing a left or right bubble depending on whether the
 * local user sent it, and filling the bubble according to the message view model's type: video
 * call, location, text, images, like or follow. Bind registers listeners on the chat layout. The
 * listener with the empty property name rebuilds the whole bubble, while "status", "hasSent" and
 * "wasReceived" only refresh the call panel or the delivery icon. Image thumbnails come from
 * shared image view models whose change events return through propertyChange, which finds the
 * matching image view by its tag. A date header appears above the first message and above any
 * message whose day of the year differs from the one before it in the conversation's list.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.commands.VideoCommandHandler;
import net.wellevo.matchup.common.BindableViewBase;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.MatchupTextView;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.helpers.CachedImageHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.http.data.UserImageIdentifier;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;
import net.wellevo.matchup.viewmodels.chat.FollowMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.ImagesMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LikeMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.LocationMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.MessageViewModelBase;
import net.wellevo.matchup.viewmodels.chat.TextMessageViewModel;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;

public class ChatMessageView extends BindableViewBase<MessageViewModelBase>
{
	/**
	 * Id of the other user in the conversation. It owns incoming images, receives the video-call
	 * replies and is the key used to fetch the chat message list.
	 */
	private String userId;

	public ChatMessageView( String userId, Context context, int layoutResourceId )
	{
		super( context, layoutResourceId );
		this.userId = userId;
	}

	/**
	 * Each row spans the full list width and is only as tall as its bubble.
	 */
	@Override
	protected FrameLayout.LayoutParams getItemLayoutParams()
	{
		return new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
	}

	@Override
	protected void Reset()
	{
		UpdateAllProperties();
	}

	@Override
	protected void Init()
	{
		// Image messages start loading their thumbnails before the base Init runs. Each image is
		// owned by the local user when the message is from me, and by the conversation partner
		// otherwise.
		if( this.getViewModel() instanceof ImagesMessageViewModel )
		{
			List< String > images = ( ( ImagesMessageViewModel ) this.getViewModel() ).getImageViewModels();
			for( String image : images )
			{
				ImageViewModel imageViewModel = ImageViewModelResolver.getInstance()
						.getImageViewModel( new UserImageIdentifier( this.getViewModel().getFromMe() ? ServiceProvider.getInstance().getUserId() : this.userId, image ) );
				imageViewModel.InitThumbnail();
			}
		}

		super.Init();
	}

	@Override
	public boolean isInitialized()
	{
		return false;
	}

	@Override
	public void Bind()
	{
		// Only the call panel is refreshed here. UpdateVideoView casts the view model to
		// VideoMessageViewModel, so this path assumes a video message.
		BindProperty( R.id.chatLayout, "status", new BindingEventListener()
		{
			@Override
			public void UpdateView( View view, Object val )
			{
				UpdateVideoView( view, getViewModel() );
			}
		} );

		// Rebuilds the bubble from scratch: removes any earlier one, inflates a new layout, adds
		// the type-specific content, then sets the time and the date header.
		BindProperty( R.id.chatLayout, "", new BindingEventListener()
		{
			@Override
			public void UpdateView( final View view, Object val )
			{
				// The inflated bubble is tagged with the class name, so a rebind finds and removes
				// the old bubble instead of stacking a second one inside chatLayout.
				View v = view.findViewWithTag( ChatMessageView.class.toString() );

				if( v != null )
					( ( ViewGroup ) view ).removeView( v );

				final MessageViewModelBase messageViewModelBase = getViewModel();

				if( messageViewModelBase instanceof VideoMessageViewModel )
				{
					// Video messages use their own call layout. Every other type shares the plain
					// chat layout, with the right variant for outgoing and the left for incoming
					// messages.
					v = ContextProvider.getActivityContext().getLayoutInflater().inflate( messageViewModelBase.getFromMe() ? R.layout.video_item_right
							: R.layout.video_item_left, ( ViewGroup ) view, false );
				}
				else
					v = ContextProvider.getActivityContext().getLayoutInflater().inflate( messageViewModelBase.getFromMe() ? R.layout.chat_right
							: R.layout.chat_left, ( ViewGroup ) view, false );

				View chatBubbleLayout = ( View ) v.findViewById( R.id.chatBubbleLayout );

				// Like, follow and video messages get the action bubble background instead of the
				// layout's default, again split by sender.
				if( messageViewModelBase instanceof FollowMessageViewModel || messageViewModelBase instanceof LikeMessageViewModel
						|| messageViewModelBase instanceof VideoMessageViewModel )
				{
					if( messageViewModelBase.getFromMe() )
						chatBubbleLayout.setBackgroundResource( R.drawable.action_bubble_me );
					else
						chatBubbleLayout.setBackgroundResource( R.drawable.action_bubble_him );
				}

				v.setTag( ChatMessageView.class.toString() );

				( ( ViewGroup ) view ).addView( v );

				ViewGroup wrapper = ( ViewGroup ) v;

				ViewGroup viewGroup = ( ViewGroup ) wrapper.findViewById( R.id.content );

				// Looked up on the whole chat layout after the new bubble has been added, so a
				// time view inside the inflated layout can be found.
				TextView timeTextView = ( TextView ) view.findViewById( R.id.time );

				// MultiMedia content like video
				if( messageViewModelBase instanceof VideoMessageViewModel )
					UpdateVideoView( view, messageViewModelBase );
				// other content
				else
				{
					// Location messages show a fixed placeholder picture tagged with the location
					// string. Tapping it opens that string as a URI.
					if( messageViewModelBase instanceof LocationMessageViewModel )
					{
						final String location = ( ( LocationMessageViewModel ) messageViewModelBase ).getLocation();

						LinearLayout container = new LinearLayout( view.getContext() );
						container.setOrientation( LinearLayout.VERTICAL );
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
						container.setLayoutParams( layoutParams );

						viewGroup.addView( container );

						// get the size of the device screen to create images of an aproximated size
						Display display = ContextProvider.getActivityContext().getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize( size );

						// The thumbnail is a square 30% of the screen width. For example, a 1080
						// px wide display gives (int)(0.3 * 1080) = 324 px per side.
						int imageSize = ( int ) ( 0.3 * size.x );
						int imageWidth = imageSize;
						int imageHeight = imageSize;

						ImageView imageView = new ImageView( view.getContext() );
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( imageWidth, imageHeight );
						params.setMargins( 0, 0, 0, 3 );
						imageView.setLayoutParams( params );
						imageView.setAdjustViewBounds( true );
						imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
						imageView.setImageResource( R.drawable.matchup_location_photo );
						imageView.setTag( location );

						container.addView( imageView );

						imageView.setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// Any failure here, such as no installed app handling the URI, is
								// printed and shown to the user as a short notice instead of
								// crashing the list.
								try
								{
									// open the location in a viewer app
									Intent i = new Intent( android.content.Intent.ACTION_VIEW );
									i.setData( Uri.parse( location ) );

									ChatMessageView.this.getContext().startActivity( i );
								}
								catch( Exception ex )
								{
									ex.printStackTrace();

									MatchupCrouton.makeText( ContextProvider.getActivityContext(), "Cannot show location", new Style.Builder().setBackgroundColorValue( Color.rgb( 255,
											165, 0 ) ).build() ).show();
								}
							}
						} );
					}
					else if( messageViewModelBase instanceof TextMessageViewModel )
					{
						TextView textView = new MatchupTextView( view.getContext() );
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
						textView.setLayoutParams( layoutParams );
						textView.setTextSize( 15 );
						textView.setText( ( ( TextMessageViewModel ) messageViewModelBase ).getText() );
						textView.setTextColor( Color.BLACK );

						// Linkify turns URLs, e-mail addresses and phone numbers in the text into
						// tappable spans, and setLinksClickable lets those spans respond to taps.
						Linkify.addLinks( textView, Linkify.ALL );
						textView.setLinksClickable( true );

						viewGroup.addView( textView );
					}
					else if( messageViewModelBase instanceof ImagesMessageViewModel )
					{
						final List< String > images = new ArrayList< String >( ( ( ImagesMessageViewModel ) messageViewModelBase ).getImageViewModels() );
						// This reverses a copy of the view model's list, so the order stays the
						// same on every bind.
						Collections.reverse( images );

						LinearLayout container = new LinearLayout( view.getContext() );
						container.setOrientation( LinearLayout.VERTICAL );
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
						container.setLayoutParams( layoutParams );

						viewGroup.addView( container );

						// get the size of the device screen to create images of an aproximated size
						Display display = ContextProvider.getActivityContext().getWindowManager().getDefaultDisplay();
						Point size = new Point();

						display.getSize( size );

						// Image thumbnails are squares half the screen width. For example, a 1080
						// px wide display gives 540 px per side, stacked vertically with a 3 px
						// bottom margin.
						int imageSize = ( int ) ( 0.5 * size.x );
						int imageWidth = imageSize;
						int imageHeight = imageSize;

						// Each image view is tagged with its image id string. propertyChange later
						// uses that tag to find the view when the thumbnail arrives.
						for( final String imageViewModel : images )
						{
							ImageView imageView = new ImageView( view.getContext() );
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( imageWidth, imageHeight );
							params.setMargins( 0, 0, 0, 3 );
							imageView.setLayoutParams( params );
							imageView.setAdjustViewBounds( true );
							imageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
							imageView.setImageResource( R.drawable.matchup_nearby_default );

							imageView.setTag( imageViewModel );

							container.addView( imageView );

							// Image view models are looked up by owner and image id; for this
							// conversation id and for messages sent by the local user the local
							// user is treated as owner.
							final ImageViewModel viewModel = ImageViewModelResolver.getInstance()
									.getImageViewModel( "00e43637cdcf84b9a932ec".equals( userId ) || messageViewModelBase.getFromMe() ? ServiceProvider.getInstance().getUserId() : userId, imageViewModel );

							// Subscribes this view to the image view model's changes, which arrive
							// in propertyChange below and redraw the thumbnail.
							viewModel
									.addPropertyChangeListener( new WeakPropertyChangeListener( ChatMessageView.this, viewModel ) );
							// when the user clicks on a image view, the single image view is opened
							imageView.setOnClickListener( new View.OnClickListener()
							{
								@Override
								public void onClick( View v )
								{
									// Activates the owning user's view model if it is not already
									// active, then casts the active model back to UserViewModel.
									// Then it hands the whole reversed id list and the tapped id
									// to the single-image view and shows it.
									ViewModelBase userVM = UserViewModelResolver.getInstance().getUserViewModel( viewModel.getUserId() );

									if( MainViewModel.getInstance().getActiveViewModel() != userVM )
										MainViewModel.getInstance().setActiveViewModel( userVM );

									UserViewModel selectedUserViewModel = ( UserViewModel ) MainViewModel.getInstance().getActiveViewModel();

									selectedUserViewModel.getSingleImageViewModel().setImages( images );
									selectedUserViewModel.getSingleImageViewModel().setSelectedImage( imageViewModel );
									selectedUserViewModel.setActiveViewModel( selectedUserViewModel.getSingleImageViewModel(), true );
								}
							} );

							// Returning false leaves the long press unconsumed, so the event
							// carries on to other handlers.
							imageView.setOnLongClickListener( new View.OnLongClickListener()
							{
								@Override
								public boolean onLongClick( View view )
								{
									return false;
								}
							} );

							// Shows the placeholder or a cached thumbnail right away. Later
							// thumbnail changes are handled by propertyChange.
							ChatMessageView.this.setImageBitmap( viewModel, imageView );
						}
					}
					else if( messageViewModelBase instanceof LikeMessageViewModel )
					{
						TextView textView = new MatchupTextView( view.getContext() );
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
						textView.setLayoutParams( layoutParams );
						textView.setTextSize( 15 );

						// The three parts are joined with spaces. For example, a like carrying 3
						// image ids reads as the liked string, then 3, then the of-your-photos
						// string.
						textView.setText( String.format( "%s %d %s", ChatMessageView.this.getContext().getString( R.string.liked ), ( ( LikeMessageViewModel ) messageViewModelBase )
								.getLikedImageIds().length, ChatMessageView.this.getContext().getString( R.string.of_your_photos ) ) );

						textView.setTextColor( Color.BLACK );
						viewGroup.addView( textView );
					}
					else if( messageViewModelBase instanceof FollowMessageViewModel )
					{
						TextView textView = new MatchupTextView( view.getContext() );
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
						textView.setLayoutParams( layoutParams );
						textView.setTextSize( 15 );

						textView.setText( ChatMessageView.this.getResources().getString( R.string.added_you_as_favorite ) );

						textView.setTextColor( Color.BLACK );
						viewGroup.addView( textView );
					}

					// Only non-video bubbles set the delivery icon here. Video bubbles show their
					// state through UpdateVideoView.
					HandleSendReceiveMessageIcon( ( ImageView ) wrapper.findViewById( R.id.sendStatusImage ) );
				}

				// message time
				SimpleDateFormat sdf = new SimpleDateFormat( "H:mm" );

				// Pattern "H:mm" gives a 24-hour time without a leading zero on the hour, for
				// example 9:05 or 21:30.
				timeTextView.setText( sdf.format( DateHelper.ToLocalDateTime( messageViewModelBase.getDateTime() ) ) );

				// The header decision depends on where this message sits in the partner's chat
				// list. indexOf returns -1 when the message is not in the list, and then no header
				// is shown.
				List< MessageViewModelBase > messagesViewModel = UserViewModelResolver.getInstance().getUserViewModel( userId ).getChatViewModel().getResults();

				int position = messagesViewModel.indexOf( messageViewModelBase );

				TextView date = ( TextView ) findViewById( R.id.dateTextView );
				// The header is hidden first, so a recycled row never keeps a header from the
				// message it showed before.
				date.setVisibility( View.GONE );

				if( position == 0 )
				{
					ShowDateTime( ChatMessageView.this, messageViewModelBase );
				}
				else if( position > 0 )
				{
					MessageViewModelBase prevMessage = messagesViewModel.get( position - 1 );

					Calendar currentCalendar = new GregorianCalendar();
					currentCalendar.setTime( messageViewModelBase.getDateTime() );

					Calendar prevCalendar = new GregorianCalendar();
					prevCalendar.setTime( prevMessage.getDateTime() );

					// Only the day of the year is compared. A message at 00:10 on day 41 following
					// one at 23:50 on day 40 shows a header, while two messages on day 41 do not.
					if( prevMessage != null && currentCalendar.get( Calendar.DAY_OF_YEAR ) != prevCalendar.get( Calendar.DAY_OF_YEAR ) )
						ShowDateTime( ChatMessageView.this, messageViewModelBase );
				}
			}

		} );

		BindProperty( R.id.chatLayout, "hasSent", new BindingEventListener()
		{
			@Override
			public void UpdateView( View view, Object val )
			{
				HandleSendReceiveMessageIcon( ( ImageView ) view.findViewById( R.id.sendStatusImage ) );
			}
		} );

		BindProperty( R.id.chatLayout, "wasReceived", new BindingEventListener()
		{
			@Override
			public void UpdateView( View view, Object val )
			{
				HandleSendReceiveMessageIcon( ( ImageView ) view.findViewById( R.id.sendStatusImage ) );
			}
		} );
	}

	/**
	 * Draws the call panel from the video status. The answer and dismiss listeners are reattached
	 * on every call, and both buttons stay hidden unless the switch below shows them.
	 */
	private void UpdateVideoView( final View view, final MessageViewModelBase messageViewModelBase )
	{
		TextView textView = ( TextView ) view.findViewById( R.id.videoText );
		ImageView imageView = ( ImageView ) view.findViewById( R.id.icon );
		ImageView answerCallView = ( ImageView ) view.findViewById( R.id.answer_call );
		ImageView dismissCallView = ( ImageView ) view.findViewById( R.id.dismiss_call );

		// Answering marks the call accepted and sends the accepted command to the partner. It then
		// redraws the panel, which hides both buttons, and launches the video activity through the
		// hosting MainActivity.
		answerCallView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				VideoMessageViewModel videoMessageViewModel = ( VideoMessageViewModel ) messageViewModelBase;
				videoMessageViewModel.setStatus( VideoCallStatus.Accepted );

				VideoCommandHandler.Call( userId, VideoCallStatus.Accepted, videoMessageViewModel.getRequestId(), false );

				UpdateVideoView( view, messageViewModelBase );

				// launch the video activity
				@SuppressWarnings( "static-access" )
				MainActivity mainActivity = ( MainActivity ) ContextProvider.getActivityContext();
				mainActivity.launchVideoActivity( userId, videoMessageViewModel.getRequestId(), false );
			}
		} );

		dismissCallView.setVisibility( View.GONE );
		answerCallView.setVisibility( View.GONE );

		// Dismissing marks the call rejected, sends the rejected command to the partner and
		// redraws the panel, which then shows the rejected text and the missed-call icon.
		dismissCallView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				VideoMessageViewModel videoMessageViewModel = ( VideoMessageViewModel ) messageViewModelBase;
				videoMessageViewModel.setStatus( VideoCallStatus.Rejected );

				VideoCommandHandler.Call( userId, VideoCallStatus.Rejected, ( ( VideoMessageViewModel ) messageViewModelBase ).getRequestId(), false );

				UpdateVideoView( view, messageViewModelBase );
			}
		} );

		// Only an incoming call in the Requested state shows the answer and dismiss buttons. Every
		// other state leaves them hidden.
		switch( ( ( VideoMessageViewModel ) messageViewModelBase ).getStatus() )
		{
		case Requested:
			textView.setText( messageViewModelBase.getFromMe() ? R.string.outgoing_video_call : R.string.incoming_video_call );
			imageView.setImageResource( messageViewModelBase.getFromMe() ? R.drawable.outgoing_call : R.drawable.incoming_call );

			if( !messageViewModelBase.getFromMe() )
			{
				answerCallView.setVisibility( View.VISIBLE );
				dismissCallView.setVisibility( View.VISIBLE );
			}

			break;
		case Accepted:
			textView.setText( R.string.video_call );
			imageView.setImageResource( messageViewModelBase.getFromMe() ? R.drawable.outgoing_call : R.drawable.incoming_call );

			break;
		// Missed and Aborted share one branch: the caller sees the aborted text, the receiver sees
		// the missed text.
		case Missed:
		case Aborted:
			textView.setText( messageViewModelBase.getFromMe() ? R.string.aborted_video_call : R.string.missed_video_call );

			imageView.setImageResource( R.drawable.missed_call );
			break;
		case Rejected:
			textView.setText( R.string.rejected_video_call );
			imageView.setImageResource( R.drawable.missed_call );

			break;
		// Clears the icon and shows the not-supported text, then reaches the empty default branch.
		case Unsupported:
			textView.setText( R.string.user_device_does_not_support_feature );
			imageView.setImageBitmap( null );
		default:
			break;
		}
	}

	/**
	 * Picks the status icon shown next to the bubble. Incoming text, image and location messages
	 * hide it.
	 */
	private void HandleSendReceiveMessageIcon( ImageView view )
	{
		MessageViewModelBase viewModel = getViewModel();

		view.setVisibility( View.VISIBLE );

		if( viewModel instanceof TextMessageViewModel && viewModel.getFromMe() )
		{
			// wasReceived is checked before hasSent, so a received message shows the double tick
			// even though it was also sent. A message with neither flag shows the clock.
			if( viewModel.getWasReceived() )
				view.setImageResource( R.drawable.messages_screen_vv );
			else if( viewModel.getHasSent() )
				view.setImageResource( R.drawable.messages_screen_v );
			else
				view.setImageResource( R.drawable.messages_screen_clock );
		}
		else if( viewModel instanceof LikeMessageViewModel )
			view.setImageResource( R.drawable.messages_screen_like );
		else if( viewModel instanceof FollowMessageViewModel )
			view.setImageResource( R.drawable.messages_screen_favorite );
		else if( viewModel instanceof VideoMessageViewModel )
			view.setImageResource( R.drawable.matchup_video_request );
		else
			view.setVisibility( View.GONE );
	}

	/**
	 * Accepts a plain View because propertyChange passes the result of findViewWithTag. When no
	 * view carries the tag, that result is null, instanceof fails and nothing is drawn.
	 */
	private void setImageBitmap( ImageViewModel imageViewModel, View view )
	{
		if( view instanceof ImageView )
		{
			ImageView imageView = ( ImageView ) view;

			if( !imageViewModel.getInitThumbnailTask().getTaskState().getIsInitialized() )
				imageView.setImageResource( R.drawable.matchup_nearby_default );

			byte[] thumb = imageViewModel.getThumbnail();

			// The thumbnail task is added to the inherited initTasks list.
			if( thumb != null )
				initTasks.add( CachedImageHelper.setThumbnailBitmap( imageView, imageViewModel, thumb, false ) );

			// Checked after the thumbnail step, so a removed image gets the placeholder drawable
			// here even if thumbnail bytes were present.
			if( imageViewModel.getHasRemoved() )
			{
				imageView.setImageDrawable( getContext().getResources().getDrawable( R.drawable.matchup_nearby_default ) );
			}
		}
	}

	private void ShowDateTime( View view, MessageViewModelBase message )
	{
		TextView date = ( TextView ) view.findViewById( R.id.dateTextView );
		date.setVisibility( View.VISIBLE );

		// Pattern "EEE, d MMM" gives the short weekday name, the day of the month without padding
		// and the short month name, in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat( "EEE, d MMM" );

		date.setText( sdf.format( message.getDateTime() ) );
	}

	@Override
	public void propertyChange( PropertyChangeEvent e )
	{
		// Only thumbnail and removal changes from image view models are handled here. Every event,
		// these included, is then passed on to the base class.
		if( e.getPropertyName().equals( "thumbnail" ) || e.getPropertyName().equals( "hasRemoved" ) )
		{
			ImageViewModel imageViewModel = ( ImageViewModel ) e.getSource();
			setImageBitmap( imageViewModel, findViewWithTag( imageViewModel.getImageId() ) );
		}

		super.propertyChange( e );
	}
}
