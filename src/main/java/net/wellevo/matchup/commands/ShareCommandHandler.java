/*
 * Builds share text for the app or for one user's profile, asks Branch for a short link whose data
 * holds the current user id, and hands the combined text to an Android ACTION_SEND chooser. Every
 * public entry point ends in startShareIntent, GetShareLink or both, and when no short link can be
 * made the fixed fallback URL is appended instead. With no target package the chooser offers only
 * installed apps whose package names match an allow-list; with a package the send intent is pinned
 * to it. The per-user share to one fixed package also attaches the profile image, first writing it
 * into the MediaStore and loading its bytes asynchronously when they are not yet cached.
 */
package net.wellevo.matchup.commands;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.Action;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every member is static, and each method reads the activity and application
 * contexts from ContextProvider at the moment it runs.
 */
public class ShareCommandHandler {

    /**
     * Shares the generic app message with no package, so the allow-list chooser is used.
     */
    public static void Share() {
        String shareBody = ContextProvider.getApplicationContext().getResources().getString(R.string.share_message);

        startShareIntent(shareBody, null);
    }

    private static void startShareIntent(String shareBody, final String packageName){
        // Ends the body with ': ' so the link can be concatenated straight on; e.g. message M
        // becomes 'M. <download prompt>: ' and finally 'M. <download prompt>: <url>'.
        shareBody += ". " + ContextProvider.getApplicationContext().getResources().getString(R.string.click_the_link_below_to_download) + ": ";

        Branch branch = Branch.getInstance(ContextProvider.getActivityContext().getApplicationContext());

        JSONObject obj = null;
        try {
            // The link data carries only the current user id; if parsing throws, obj stays null
            // and the fallback branch below runs at once.
            obj = new JSONObject("{\"userId\":\"" + ServiceProvider.getInstance().getUserId() + "\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(obj != null) {
            // shareBody was reassigned above, so it is copied into a final local that the
            // anonymous listener can capture.
            final String finalShareBody = shareBody;
            // The result arrives in the listener, so sharing continues in onLinkCreate rather than
            // after this call.
            branch.getShortUrl(obj, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    if (error == null) {
                        ShareUsingBranchLink(url, finalShareBody, packageName);
                    } else {
                        // Any Branch error degrades to the fallback URL instead of aborting the
                        // share.
                        ShareUsingSimpleLink(finalShareBody, packageName);
                    }
                }
            });
        } else {
            ShareUsingSimpleLink(shareBody, packageName);
        }
    }

    /**
     * Appends the link to the body, then routes on packageName: null means the allow-list chooser,
     * otherwise a chooser pinned to that package.
     */
    private static void ShareUsingBranchLink(String branchLink, String shareBody, String packageName) {
        branchLink = shareBody + branchLink;
        if(packageName == null) {
            shareUsingRecommendedSharePackages(branchLink);
        } else {
            shareUsingPackage(branchLink, packageName);
        }
    }

    /**
     * Queries every activity that accepts plain-text ACTION_SEND and builds one intent, pinned to
     * its package, for each match against the allow-list below.
     */
    private static void shareUsingRecommendedSharePackages(String shareBody){
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfos = ContextProvider.getActivityContext().getPackageManager().queryIntentActivities(share, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            // Matching is by substring, so any package name containing a listed fragment
            // qualifies; e.g. a name with 'mms' anywhere in it is kept.
            if(    packageName.contains("com.twitter.android")
                    || packageName.contains("com.facebook.orca")
                    || packageName.contains("com.facebook.katana")
                    ||packageName.contains("com.whatsapp")
                    ||packageName.contains("mms")
                    ||packageName.contains("com.google.android.email")
                    ||packageName.contains("com.google.android.gm")
                    ||packageName.contains("com.google.android.apps.plus")
                    ) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareBody);

                intent.setPackage(packageName);

                targetedShareIntents.add(intent);
            }
        }

        // With no matching app installed, nothing is shown and the call returns without notice.
        if (targetedShareIntents.isEmpty()) {
            return;
        }

        // The first targeted intent becomes the chooser's base intent and is removed so it is not
        // offered twice; e.g. three matches give one base intent plus two initial intents.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with...");

        // Put the additional intents as EXTRA_INITIAL_INTENTS
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[] {}));

        ContextProvider.getActivityContext().startActivity(chooserIntent);
    }

    /**
     * Same routing as ShareUsingBranchLink, but with the fixed fallback URL appended in place of a
     * short link.
     */
    private static void ShareUsingSimpleLink(String shareBody, String packageName) {
        String simpleLink = "http://smarturl.it/matchup";
        simpleLink = shareBody + simpleLink;
        if(packageName == null) {
            shareUsingRecommendedSharePackages(simpleLink);
        } else {
            shareUsingPackage(simpleLink, packageName);
        }
    }

    /**
     * Pins a plain-text send intent to packageName and opens it through a chooser.
     */
    private static void shareUsingPackage(String shareBody, String packageName) {
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        waIntent.setPackage(packageName);

        if (waIntent != null) {
            waIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            ContextProvider.getActivityContext().startActivity(Intent.createChooser(waIntent, "Share with"));
        } else {
            MatchupCrouton.makeText(ContextProvider.getActivityContext(), packageName + " not Installed", Style.INFO).show();
        }
    }

    /**
     * Delivers a share URL through onSuccess on every path: the Branch short link when it is
     * created, otherwise the fixed fallback URL, including when the link data cannot be built.
     */
    public static void GetShareLink(String userViewModel, String imageViewModel, final Action<String> onSuccess, final Action<Exception> onError) {
        Branch branch = Branch.getInstance(ContextProvider.getActivityContext().getApplicationContext());

        JSONObject obj = null;
        try {
            obj = new JSONObject("{\"userId\":\"" + ServiceProvider.getInstance().getUserId() + "\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(obj != null) {
            branch.getShortUrl(obj, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    if (error == null) {
                        onSuccess.perform(url);
                    }
                    else {
                        onSuccess.perform("http://smarturl.it/matchup");
                    }
                }
            });
        } else {
            onSuccess.perform("http://smarturl.it/matchup");
        }
    }

    /**
     * Shares a user profile: the image id is used as the key when present, otherwise the user id,
     * and the message is built once the link resolves.
     */
    public static void Share(String userViewModel, String imageViewModel) {
        String encodedUserIdFromId = imageViewModel;
        if(encodedUserIdFromId == null) {
            encodedUserIdFromId = userViewModel;
        }

        // Resolved before the link request and captured as final so the callback sees a fixed
        // nickname.
        final String finalNickname = UserViewModelResolver.getInstance().getUserViewModel(userViewModel).getNickname();

        GetShareLink(userViewModel, encodedUserIdFromId, new Action<String>() {
            @Override
            public void perform(String s) {
                ShareExplicit(s, finalNickname);
            }
        }, new Action<Exception>() {
            @Override
            public void perform(Exception e) {
                MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Cannot share user photo. Make sure you are connected to the internet.", Style.ALERT).show();
            }
        });
    }

    /**
     * Builds a 'Chat with <nickname>' body, using a generic phrase when the nickname is null or
     * empty, and passes it to startShareIntent with no package.
     */
    public static void ShareExplicit(final String shortcut, String nickname) {
        if(nickname == null || nickname.equals("")) {
            nickname ="this guy";
        }

        String shareBody = "Chat with " + nickname +" in Matchup - Gay Social Network";

        startShareIntent(shareBody,null);
    }

    /**
     * Sends the generic app message to one fixed package through ShareViaPackage.
     */
    public static void ShareViaWhatsapp() {
        ShareViaPackage("com.whatsapp");
    }

    /**
     * Per-user share to one fixed package that sends the profile image as a JPEG stream, with the
     * localized message and the link as text.
     */
    public static void ShareViaWhatsapp(String userViewModel, String imageViewModel) {
        // The image id takes precedence; the user id is the fallback key.
        String encodedUserIdFromId = imageViewModel;
        if(encodedUserIdFromId == null) {
            encodedUserIdFromId = userViewModel;
        }

        final String finalEncodedUserIdFromId = encodedUserIdFromId;

        final String finalNickname;
        final String finalUserId = userViewModel;

        String nickname = UserViewModelResolver.getInstance().getUserViewModel(userViewModel).getNickname();
        if(nickname == null || nickname.equals("")) {
            nickname ="this guy";
        }
        finalNickname = nickname;

        // Looked up before the link request; its bytes may not be loaded yet, which the callback
        // below handles.
        final ImageViewModel finalImageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(finalUserId, finalEncodedUserIdFromId);
        GetShareLink(userViewModel, encodedUserIdFromId, new Action<String>() {
            @Override
            public void perform(String shortcut) {

                Intent waIntent = new Intent(Intent.ACTION_SEND);

                waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                waIntent.setPackage("com.whatsapp");

                // Joins the localized parts as '<chat_with> <nickname> <network>. <share_message>:
                // <link>'.
                String shareBody =
                        ContextProvider.getApplicationContext().getResources().getString(R.string.chat_with) + " " + finalNickname +" " +
                                ContextProvider.getApplicationContext().getResources().getString(R.string.in_guyz_gay_social_network) + ". " +
                                ContextProvider.getApplicationContext().getResources().getString(R.string.share_message)+ ": " + shortcut;

                if (waIntent != null) {
                    waIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                    // The type is switched to image/jpeg for the stream, and the read-permission
                    // flag lets the receiving app open the MediaStore uri.
                    waIntent.setType("image/jpeg");
                    waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // insertImage runs here only when the image bytes are already loaded;
                    // otherwise the uri is created once the init task below has loaded them.
                    Uri uri = finalImageViewModel.getImage() == null ? null : getImageUri(finalImageViewModel.getImage());
                    // The bytes are cached but could not be stored, so the share stops with an
                    // alert rather than sending text alone.
                    if (uri==null && finalImageViewModel.getImage() != null)
                    {
                        MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Cannot share user photo. Please try again.", Style.ALERT).show();
                        return;
                    }

                    if(finalImageViewModel.getImage() == null) {

                        // Loads the bytes asynchronously; the busy flag is set before the run and
                        // cleared in onComplete.
                        finalImageViewModel.getInitImageTask().execute()
                                .addCallback(new AsyncCallback<byte[]>() {
                                    @Override
                                    public void onBeforeRun(Object context) {
                                        MainViewModel.getInstance().setIsBusy(true);
                                        super.onBeforeRun(context);
                                    }

                                    @Override
                                    public void onSuccess(Object context, byte[] request) {
                                        // Reads the bytes back from the view model rather than
                                        // from the callback argument, so it relies on the task
                                        // having stored them there.
                                        Uri loadedUri = getImageUri(finalImageViewModel.getImage());
                                        if (loadedUri == null) {
                                            MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Cannot share user photo. Please try again.", Style.ALERT).show();
                                        } else {
                                            waIntent.putExtra(Intent.EXTRA_STREAM, loadedUri);

                                            ContextProvider.getActivityContext().startActivity(Intent.createChooser(waIntent, "Share with"));
                                        }

                                        super.onSuccess(context, request);
                                    }

                                    @Override
                                    public void onError(Object context, Exception exception) {
                                        // On a load failure the share still goes out, downgraded
                                        // to plain text with no stream.
                                        waIntent.setType("text/plain");

                                        ContextProvider.getActivityContext().startActivity(Intent.createChooser(waIntent, "Share with"));

                                        super.onError(context, exception);
                                    }

                                    @Override
                                    public void onComplete(Object context) {
                                        MainViewModel.getInstance().setIsBusy(false);
                                        // Detaches this callback from the task object so a later
                                        // run of the same task does not start this share again.
                                        finalImageViewModel.getInitImageTask().removeCallback(this);

                                        super.onComplete(context);
                                    }
                                });
                    } else {
                        waIntent.putExtra(Intent.EXTRA_STREAM, uri);

                        ContextProvider.getActivityContext().startActivity(Intent.createChooser(waIntent, "Share with"));
                    }


                } else {
                    MatchupCrouton.makeText(ContextProvider.getActivityContext(), "WhatsApp not Installed", Style.INFO).show();
                }

            }
        }, new Action<Exception>() {
            @Override
            public void perform(Exception e) {
                MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Cannot share user photo. Make sure you are connected to the internet.", Style.ALERT).show();
            }
        });

    }

    /**
     * Writes the decoded bitmap into the MediaStore image collection under a fixed title and
     * returns its uri; every call inserts a new entry. When insertImage returns no path, Uri.parse
     * throws and the catch leaves the result null, which callers treat as a failure.
     */
    public static Uri getImageUri(byte[] inImage) {
        Uri uri = null;

        String path = android.provider.MediaStore.Images.Media.insertImage(ContextProvider.getActivityContext().getContentResolver(), ImageHelper.GetImageAsBitmap(inImage,null), "Matchup Photo", null);
        try
        {
            uri = Uri.parse(path);
        }
        catch (Exception ex)
        {
            // the image could not be stored; no uri is returned
        }

        return uri;
    }

    /**
     * Sends the generic app message to packageName; startShareIntent adds the link and opens the
     * chooser.
     */
    public static void ShareViaPackage(String packageName) {
        String shareBody = ContextProvider.getApplicationContext().getResources().getString(R.string.share_message);

        startShareIntent(shareBody,packageName);
    }
}
