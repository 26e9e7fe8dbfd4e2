/*
 * Shows conversations in a grid, one reusable ConversationView per row, and hooks each new row
 * into drag and drop. A drop supplies the conversation partner's user view model, a click opens
 * the conversation and marks it read, and the custom delete drop target discards it. Discarding
 * deletes the partner's stored messages on a background executor and hands the same list to the
 * base adapter without waiting for the deletion.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.ConversationView;
import net.wellevo.matchup.common.DropCustomAction;
import net.wellevo.matchup.common.Func;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.controls.AmazingGridView;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.dragdrop.DropView;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ConversationViewModel;
import net.wellevo.matchup.viewmodels.NotificationViewModelBase;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;
import net.wellevo.matchup.viewmodels.UserViewModel;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public class ConversationAdapter extends NotificationAdapterBase
{
	public ConversationAdapter( Context context, AmazingGridView gridview, ResultsViewModelBase resultsViewModel )
	{
		super( context, gridview, resultsViewModel );
	}

	@Override
	public View getAmazingView( int position, View convertView, ViewGroup parent )
	{
		final ConversationView conversationView;

		// A recycled ConversationView keeps its drag-and-drop wiring and only gets a new view
		// model. Any other convertView is ignored and a fresh row is built.
		if( convertView != null && convertView instanceof ConversationView )
			conversationView = ( ConversationView ) convertView;
		else
		{
			conversationView = new ConversationView( _context, R.layout.conversation_item );

			final ImageView userImageView = ( ImageView ) conversationView.findViewById( R.id.conversationitem_imageView );

			DragDropHelper.Initialize(
					conversationView,
					userImageView,
					( ImageView ) conversationView.findViewById( R.id.conversationitem_imageView ),
					new Func< UserViewModel >()
					{
						@Override
						public UserViewModel get()
						{
							// The callbacks read conversationView.getViewModel() when they run,
							// not when they are created, so after recycling they act on whichever
							// conversation the row currently shows.
							return UserViewModelResolver.getInstance().getUserViewModel( ( ( ConversationViewModel ) conversationView.getViewModel() ).getUserViewModel() );
						}
					},
					new Func< ViewModelBase >()
					{
						@Override
						public ViewModelBase get()
						{
							return null;
						}
					},
					new Action< UserViewModel >()
					{
						@Override
						public void perform( UserViewModel userViewModel )
						{
							( ( ConversationViewModel ) conversationView.getViewModel() ).onClick( userViewModel );

							( ( ConversationViewModel ) conversationView.getViewModel() ).markAsRead();
						}
					},
					new DropCustomAction( new Action< DropView >()
					{
						@Override
						public void perform( DropView input )
						{
							// Dropping a row on the delete target wraps its single view model in a
							// list, so it goes through the same discard path as a multi-select
							// delete.
							ArrayList< NotificationViewModelBase > list = new ArrayList< NotificationViewModelBase >();
							list.add( conversationView.getViewModel() );

							discardSelectedItems( list );
						}
					}, R.drawable.matchup_one_click_delete_message ), true );
		}

		ConversationViewModel viewModel = ( ConversationViewModel ) getItem( position );

		conversationView.setViewModel( viewModel );

		return conversationView;
	}

	@Override
	public void discardSelectedItems( final List< NotificationViewModelBase > notifications )
	{
		new AsyncTask< Void, Void, Void >()
		{
			@Override
			protected Void doInBackground( Void... params )
			{
				// Each conversation's stored messages are deleted on the shared executor, away
				// from the UI thread.
				for( NotificationViewModelBase viewModel : notifications )
					ServiceProvider.getInstance().getUserMessagesDatabaseService().deleteAllUserMessages( viewModel.getUserViewModel() );
				return null;
			}
		}.executeOnExecutor( ThreadHelper.ExecutorPolicy );

		// Runs right after the task is queued, so the base handling can finish before the database
		// deletions do.
		super.discardSelectedItems( notifications );
	}
}
