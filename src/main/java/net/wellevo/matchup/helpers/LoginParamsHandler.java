/*
 * Acts on whatever launched or resumed the current activity. A shared image goes to the upload
 * flow, and for admin users a link opens a user's images. Push notification extras either show a
 * dialog or navigate to a chat or to the conversations list. restore reads and then clears both
 * the stored notification summary and the activity's intent, so one launch is not handled twice.
 * Links carry their parameters directly or are resolved through the api/Share/Url request, and
 * both paths parse them with getQueryMap.
 */
package net.wellevo.matchup.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.wellevo.matchup.activities.helpers.UploadImageHandler;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.data.NotificationSummaryDTO;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.models.MessageNotificationType;
import net.wellevo.matchup.models.PushNotificationType;
import net.wellevo.matchup.models.UserPermission;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

public class LoginParamsHandler {
    public static void restore() {
        // Read before it is cleared, because the extras branch below still uses it to decide
        // whether to open the conversations list.
        NotificationSummaryDTO summary = ServiceProvider.getInstance().getSharedPreferencesService().getCurrentNotifications();
        ServiceProvider.getInstance().getSharedPreferencesService().setCurrentNotifications(null);

        // The intent is detached from the activity at once, and the local reference keeps it for
        // the checks below. The branches are tried in order, so a send action never reaches link
        // handling, and an intent with data never reaches extras handling.
        Intent i = ContextProvider.getActivityContext().getIntent();
        ContextProvider.getActivityContext().setIntent(null);

        if (i != null && Intent.ACTION_SEND.equals(i.getAction()) && i.getType() != null) {
            if (i.getType().startsWith("image/")) {
                handleSendImage(i); // Handle single image being sent
            }
        } else if (i != null && i.getData() != null) {
            Uri data = i.getData();
            if (data != null) {
                String shortcut = data.getSchemeSpecificPart();
                // Index just past the last slash. With no slash, lastIndexOf gives -1, so st is 0
                // and the whole text is kept; //host/Share?userId=42 becomes Share?userId=42.
                int st = shortcut.lastIndexOf('/') + 1;

                // Cleared before the permission check, so non-admin users also consume the link,
                // with no navigation.
                i.setData(null);
                if (ServiceProvider.getInstance().getSharedPreferencesService().getUserPermission().equals(UserPermission.Admin.toString())) {
                    shortcut = shortcut.substring(st, shortcut.length());

                    // Direct links keep their parameters in the text. getQueryMap splits only on &
                    // and =, so the first key keeps its prefix: Share?userId=42&x=1 maps
                    // Share?userId to 42, hence the lookup key below.
                    if (shortcut.startsWith("Share")) {
                        Map<String, String> parameters = getQueryMap(shortcut);
                        UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(parameters.get("Share?userId"));
                        MainViewModel.getInstance().setActiveViewModel(viewModel);
                        viewModel.setActiveViewModel(viewModel.getImagesViewModel(), false);
                    } else {
                        // Other shortcuts are sent as the request content. The response text is
                        // parsed as a query string, and its plain userId key opens that user's
                        // images.
                        HttpResultTask<String> shareParamsTask = (HttpResultTask<String>) new HttpResultTask<String>()
                                .setContent(shortcut)
                                .setUrl("api/Share/Url")
                                .addCallback(new AsyncCallback<String>() {
                                    @Override
                                    public void onSuccess(Object timestamp, String data) {
                                        Map<String, String> parameters = getQueryMap(data);
                                        UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(parameters.get("userId"));
                                        MainViewModel.getInstance().setActiveViewModel(viewModel);
                                        viewModel.setActiveViewModel(viewModel.getImagesViewModel(), false);
                                    }
                                });

                        shareParamsTask.execute();
                    }
                }
            }
        } else if (i != null && i.getExtras() != null) {
            String type = i.getExtras().getString("type");

            if (PushNotificationType.Dialog.toString().toLowerCase().equals(type)) {
                String title = i.getExtras().getString("title");
                String content = i.getExtras().getString("content");

                String buttonText = i.getExtras().getString("buttonText");
                String buttonUri = i.getExtras().getString("buttonUri");

                AlertDialog alertDialog = new AlertDialog.Builder(ContextProvider.getActivityContext()).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(content);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (buttonUri != null) {
                                try {
                                    // Adds the browsable category and strips the explicit
                                    // component, selector and URI grant flags. The intent then
                                    // resolves only to activities that accept browsable links, and
                                    // it carries no URI permission grants. A malformed URI is
                                    // logged, and the dialog still closes.
                                    Intent i = Intent.parseUri(buttonUri, 0);
                                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                                    i.setComponent(null);
                                    i.setSelector(null);
                                    i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                    ContextProvider.getActivityContext().startActivity(i);
                                } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                                }
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            } else {

                String userId = i.getExtras().getString("userId");

                if (userId != null && !userId.isEmpty() && MessageNotificationType.Message.toString().toLowerCase().equals(type)) {
                    UserViewModel viewModel = UserViewModelResolver.getInstance().getUserViewModel(userId);
                    MainViewModel.getInstance().setActiveViewModel(viewModel);

                    if (type.equals("message")) {
                        viewModel.setActiveViewModel(viewModel.getChatViewModel(), false);
                    }
                }
                else if (type != null && !type.isEmpty() && summary != null && summary.Messages != null && summary.Messages.size() > 0) {
                    MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel());
                }
            }

            // With these blanked, a later pass over this same intent object fails the userId and
            // type checks above.
            i.putExtra("userId", "");
            i.putExtra("type", "");
        }
    }

    /**
     * Hands the stream URI, if any, to the upload flow, then removes the extra whether or not it
     * was present.
     */
    private static void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            UploadImageHandler.ChooseImage(imageUri);
        }

        intent.removeExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Turns a="1"&b=2 into {a:1, b:2}: pieces are split on &, then on =, and double quotes are
     * stripped. A later duplicate name overwrites an earlier one, and text after a second = is
     * dropped (a=b=c gives b). Each piece needs a non-empty value after =, since split drops
     * trailing empty strings and index 1 would be missing.
     */
    public static Map<String, String> getQueryMap(String query)  {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params)
        {
            String name = param.split("=")[0].replace("\"", "");
            String value = param.split("=")[1].replace("\"", "");

            map.put(name, value);
        }
        return map;
    }
}
