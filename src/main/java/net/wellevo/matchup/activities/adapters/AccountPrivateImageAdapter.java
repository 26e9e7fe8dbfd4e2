/*
 * Variant of the account image grid used to pick private images to send to another user. A tap
 * while nothing is checked checks that image and sends it at once. Sending builds a
 * UserImagesPermissionsRequest from the target user of the ChoosePrivateImagesViewModel and the
 * chosen image IDs, and a background task asks ImageCommandHandler to grant the permission. On
 * success, a chat message describing the shared images is created, recorded as a new local
 * interaction, queued for sending and stored as a common message in shared preferences.
 */
package net.wellevo.matchup.activities.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.wellevo.matchup.commands.ImageCommandHandler;
import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.data.UserImagesPermissionsRequest;
import net.wellevo.matchup.fragments.ChatFragmentHelper;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ChoosePrivateImagesViewModel;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class AccountPrivateImageAdapter extends AccountImageAdapter
{
    public AccountPrivateImageAdapter(Context context, PullToRefreshGridView gridview, ResultsViewModelBase<String> resultsViewModel)
    {
        super(context, gridview, resultsViewModel);
        this.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only a tap with no current selection sends straight away; a tap while items are
                // checked does nothing in this listener.
                if (getCheckedItemCount() == 0)
                {
                    // Checks the tapped item by its id, so that sendSelectedItems finds it in
                    // getCheckedItems().
                    setItemChecked(id, true);
                    sendSelectedItems();
                    finishActionMode();
                }
            }
        });
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Returns true without inflating a menu, so the action mode starts with no discard item,
        // unlike in the parent adapter.
        return true;
    }

    public void sendPrivateImages(final UserImagesPermissionsRequest request)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(final Void... params)
            {
                // Only the success callback does follow-up work. The chat message is built from
                // the same request, so it names exactly the images in that request.
                ImageCommandHandler.AddPermission(request, null, new AsyncCallback<Void>()
                {
                    @Override
                    public void onSuccess(Object context, Void result)
                    {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        UserMessageRepresentationDTO userMessage = ChatFragmentHelper.CreateUserMessageRepresentationDTO(request.ToUserId, request.ImageIds);
                        MessagingCommandHandler.UpdateNewInteractionReceived(userMessage, MessagingOrigin.Local);
                        // The message is queued to be sent after being recorded locally, and its
                        // type and content are then kept in shared preferences.
                        ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);
                        ServiceProvider.getInstance().getSharedPreferencesService().AddCommonMessage(userMessage.Type, userMessage.Content);

                    }
                });
                return null;
            }

            protected void onPostExecute(Void result)
            {
                // Refreshes the grid on the UI thread after the background step returns.
                AccountPrivateImageAdapter.this.notifyDataSetChanged();
                super.onPostExecute(result);
            }
        };
        task.executeOnExecutor(ThreadHelper.ExecutorPolicy, new Void[]{});
    }

    public void sendSelectedItems()
    {
        List<Long> positions = new ArrayList<Long>(getCheckedItems());
        Collections.sort(positions, Collections.reverseOrder());


        UserImagesPermissionsRequest request = new UserImagesPermissionsRequest();
        // The results view model must be a ChoosePrivateImagesViewModel; otherwise this cast
        // throws ClassCastException.
        request.ToUserId = ((ChoosePrivateImagesViewModel) _resultsViewModel).getToUserId();
        // The array is sized to the number of checked items, and IDs are stored in descending
        // position order. For example, checked positions 1 and 4 give {id at 4, id at 1}. An empty
        // selection gives an empty array, and the request is still sent.
        request.ImageIds = new String[positions.size()];
        for (int i = 0; i < positions.size(); i++)
        {
            int pos = positions.get(i).intValue();
            String imageId = (String) getItem(pos);
            request.ImageIds[i] = imageId;
        }
        sendPrivateImages(request);
    }
}
