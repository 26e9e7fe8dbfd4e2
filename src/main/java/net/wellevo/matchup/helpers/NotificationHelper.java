/*
 * Builds and posts the app's status-bar notifications for video calls, chat messages and
 * interactions, and server-driven dialogs. send routes an incoming payload to sendVideo or
 * sendMessage, and sendDialog is called on its own. sendMessage keeps a running summary of unread
 * messages and interactions in the shared-preferences service. It reads that summary, prepends the
 * new entry and writes it back, then chooses between a single notification and an inbox-style
 * digest. Each kind of notification posts under its own fixed id, so a new one replaces the
 * previous one of that kind, and every tap opens MainActivity with extras describing what was
 * tapped. assignUserThumbnail supplies the sender's picture from an on-disk cache of user records.
 */
package net.wellevo.matchup.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.wellevo.matchup.activities.AcceptVideoActivity;
import net.wellevo.matchup.activities.DismissVideoActivity;
import net.wellevo.matchup.activities.MainActivity;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.cache.DiskBasedCache;
import net.wellevo.matchup.data.InteractionSlimDTO;
import net.wellevo.matchup.data.NotificationSummaryDTO;
import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.MessageNotificationType;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class NotificationHelper {
    /**
     * Notification ids, one slot per kind: posting again with the same id replaces the
     * notification already shown. VIDEO_ID is also passed to the accept and decline activities as
     * the NOTIFICATION_ID extra.
     */
    private static final int MESSAGE_ID = 0;
    private static final int DIALOG_ID = 1;
    public static final int VIDEO_ID = 2;

    /**
     * Posts the video-call notification. params must hold a "Status" naming a VideoCallStatus
     * constant, because valueOf throws on an unknown or null name. A Requested call gets the call
     * sound, the long vibration and Accept/Decline actions; any other status gets a short alert.
     * When called through send, content is the payload's title.
     */
    public static void sendVideo(Context context, String userId, String type, String content, Map<String, String> params) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_guyz)
                .setContentTitle(context.getString(R.string.video_call))
                .setAutoCancel(true)
                .setContentText(content);

		VideoCallStatus status = VideoCallStatus.valueOf(params.get("Status"));

		if (status == VideoCallStatus.Requested) {
			mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
			// The pattern alternates wait and vibrate times in milliseconds, so these twelve
			// values give six 500 ms pulses over six seconds. The two-value pattern below waits
			// 500 ms and vibrates once for 500 ms.
			mBuilder.setVibrate(new long[] {500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500});
		} else {
			mBuilder.setVibrate(new long[] {500, 500});
		}

        // The LED blinks in the given ARGB colour, on for 500 ms and off for 500 ms.
        mBuilder.setLights(0xff2e3766, 500, 500);

        mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + (status == VideoCallStatus.Requested ? R.raw.get_video : R.raw.get_notifications)));

        if (userId != null) {
            assignUserThumbnail(context, userId, mBuilder);
        }

        int notificationId = VIDEO_ID;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("userId", userId);
        notificationIntent.putExtra("type", type);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code VIDEO_ID keeps this PendingIntent apart from the ones for messages (0)
        // and dialogs (1). FLAG_UPDATE_CURRENT refreshes its extras to this call's userId and
        // type.
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        // Started as a service when the user dismisses the notification instead of tapping it.
        PendingIntent deleteIntent = PendingIntent
                .getService(
                        context,
                        0,
                        new Intent(context, CleanUpIntent.class),
                        0);

        mBuilder.setDeleteIntent(deleteIntent);

		if (status.equals(VideoCallStatus.Requested)) {
			// Accept and decline both use request code 0 but target different activities, so they
			// stay distinct PendingIntents. FLAG_CANCEL_CURRENT drops the one from an earlier
			// call, so only the latest requestId is delivered.
			Intent intent = new Intent(context, AcceptVideoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("NOTIFICATION_ID", notificationId);
			intent.putExtra("userId", userId);
			intent.putExtra("requestId", params.get("RequestId"));
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.addAction(R.drawable.ic_call, context.getString(R.string.accept), pendingIntent);

			intent = new Intent(context, DismissVideoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("NOTIFICATION_ID", notificationId);
			intent.putExtra("userId", userId);
			intent.putExtra("requestId", params.get("RequestId"));
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.addAction(R.drawable.ic_call_end, context.getString(R.string.decline), pendingIntent);
		}

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Posts a message or interaction notification and records it in the persisted summary. Gossip,
     * follow and like types, compared against the lowercase enum names, go to Notifications;
     * everything else goes to Messages, prefixed with the last word of the title. When the summary
     * then holds more than one entry, the notification becomes an inbox digest with a count title.
     */
    public static void sendMessage(Context context, String userId, String type, String title, String content) {
        NotificationSummaryDTO currentNotifications = ServiceProvider
                .getInstance()
                .getSharedPreferencesService()
                .getCurrentNotifications();

        // A missing summary or missing lists are created here so the code below can add to them
        // without checks.
        if (currentNotifications == null) {
            currentNotifications = new NotificationSummaryDTO();
        }

        if (currentNotifications.Messages == null) {
            currentNotifications.Messages = new ArrayList<>();
        }

        if (currentNotifications.Notifications == null) {
            currentNotifications.Notifications = new ArrayList<>();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_guyz)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(content);

        mBuilder.setLights(0xff2e3766, 500, 500);
        mBuilder.setVibrate(new long[] {500, 500});

        mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.get_msg));

        NotificationCompat.InboxStyle inboxStyle = null;

        if (MessageNotificationType.Gossip.toString().toLowerCase().equals(type)
                || MessageNotificationType.Follow.toString().toLowerCase().equals(type)
                || MessageNotificationType.Like.toString().toLowerCase().equals(type)) {

            // Index 0 keeps the newest entry first, which is the order the inbox lines are drawn
            // in.
            currentNotifications.Notifications.add(0, new InteractionSlimDTO(userId, title));
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.get_notifications));

        } else {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.get_msg));

            // The sender's name is taken as the text after the last space: a title "Message from
            // X" with content "hi" is stored as "X: hi". A title with no space stores nothing, so
            // the message is still shown but left out of the summary.
            int nameEndIndex = title.lastIndexOf(" ");

            if (nameEndIndex > -1) {
                String name = title.substring(nameEndIndex + 1);
                content = name + ": " + content;
                currentNotifications.Messages.add(0, new InteractionSlimDTO(userId, content));
            }
        }

        // The summary is saved before it is rendered, and entries are never removed here, so it
        // accumulates across calls.
        ServiceProvider
                .getInstance()
                .getSharedPreferencesService()
                .setCurrentNotifications(currentNotifications);

        // Digest mode: for example, two messages and one like give the title "2 Messages and 1
        // Notification" with one line per entry.
        if (currentNotifications.Messages.size() + currentNotifications.Notifications.size() > 1) {
            mBuilder.setContentTitle(getSummaryTitle(currentNotifications))
                    .setContentText("Click to open");

            inboxStyle = new NotificationCompat.InboxStyle(mBuilder)
                    .setBigContentTitle(getSummaryTitle(currentNotifications));

            int linesAdded = 0;

            // At most five lines are shown, messages before notifications. The loops still run
            // over every entry to check the senders.
            for (InteractionSlimDTO message : currentNotifications.Messages) {
                if (linesAdded < 5) {
                    inboxStyle.addLine(message.Content);
                    linesAdded++;
                }

                // userId survives only if every stored entry comes from the same sender. Otherwise
                // it becomes null, so no thumbnail is set and MainActivity receives no userId.
                if (!message.UserId.equals(userId)) {
                    userId = null;
                }
            }

            for (InteractionSlimDTO notification : currentNotifications.Notifications) {
                if (linesAdded < 5) {
                    inboxStyle.addLine(notification.Content);
                    linesAdded++;
                }

                if (!notification.UserId.equals(userId)) {
                    userId = null;
                }
            }

            // Example: 4 messages and 3 notifications add 5 lines, leaving an overflow of 2 and
            // the summary "+2 more".
            int overflow = currentNotifications.Messages.size() + currentNotifications.Notifications.size() - linesAdded;

            if (overflow > 0) {
                inboxStyle.setSummaryText("+" + overflow + " more");
            } else {
                inboxStyle.setSummaryText("Click to open");
            }
        }

        if (userId != null) {
            assignUserThumbnail(context, userId, mBuilder);
        }

        int notificationId = MESSAGE_ID;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("userId", userId);
        notificationIntent.putExtra("type", type);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pi = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        PendingIntent deleteIntent = PendingIntent
                .getService(
                        context,
                        0,
                        new Intent(context, CleanUpIntent.class),
                        0);

        mBuilder.setDeleteIntent(deleteIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        if (inboxStyle != null) {
            // inboxStyle.build() builds through the builder it was created from, so the title,
            // sound and intents set above are included. Both branches use id 0, replacing the
            // previous message notification.
            mNotificationManager.notify(MESSAGE_ID, inboxStyle.build());
        } else {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Dispatches a payload. A type equal to the lowercase VideoCall name goes to sendVideo, with
     * title as the body text and the message Content cast to a string map of call parameters; any
     * other type goes to sendMessage.
     */
    public static void send(Context context, String userId, String type, String title, String content, UserMessageRepresentationDTO userMessage) {
        if (type.equals(MessageContentType.VideoCall.toString().toLowerCase())) {
            sendVideo(context, userId, type, title, (Map<String, String>)userMessage.Content);
        } else {
            sendMessage(context, userId, type, title, content);
        }
    }

    /**
     * Sets the notification's large icon from the sender's cached thumbnail when one is found. The
     * user record is read as JSON bytes from a DiskBasedCache under the external cache directory,
     * keyed by userId.
     */
    private static void assignUserThumbnail(Context context, String userId, NotificationCompat.Builder mBuilder) {
        File cacheDir = context.getExternalCacheDir();

        File userDTOsCacheDir = new File(cacheDir, "cache/userdtos");
        userDTOsCacheDir.mkdirs();

        DiskBasedCache userDTOCache = new DiskBasedCache(userDTOsCacheDir, 1);
        userDTOCache.initialize();

        byte[] data = userDTOCache.getData(userId);

        BasicUserDTO user = null;

        if (data != null) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                // Unknown JSON fields are ignored, so a cached record with extra properties still
                // maps to BasicUserDTO. A parse failure leaves user null.
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                user = objectMapper.readValue(data, 0, data.length, BasicUserDTO.class);
            } catch (IOException ignore) {
            }
        }

        Bitmap thumbnail = ImageHelper.GetImageAsBitmap(null, user == null ? null : user.Thumbnail, false);

        if (thumbnail != null) {
            Resources res = context.getApplicationContext().getResources();
            // getDimension returns pixels as a float, truncated here to whole pixels for
            // createScaledBitmap.
            int targetWidth = (int)res.getDimension(android.R.dimen.notification_large_icon_width);
            int targetHeight = (int)res.getDimension(android.R.dimen.notification_large_icon_height);

            Bitmap bitmap = thumbnail;

            final Bitmap largeIconBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);

            // The source bitmap is recycled after scaling, so it must not be used once this line
            // has run. A thumbnail already at the large-icon size comes back as the same bitmap,
            // which is the icon itself and so is kept.
            if (largeIconBitmap != bitmap) {
                bitmap.recycle();
            }
            mBuilder.setLargeIcon(largeIconBitmap);
        }
    }

    /**
     * Posts a notification whose tap opens MainActivity with a dialog's title, content, button
     * text and button URI as extras. It uses its own id, DIALOG_ID, so it replaces only an earlier
     * dialog notification, and it has no delete intent or thumbnail.
     */
    public static void sendDialog(Context context, String type, String title, String content, String dialogTitle, String dialogContent, String buttonText, String buttonUri) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_guyz)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(content);

        mBuilder.setLights(0xff2e3766, 500, 500);
        mBuilder.setVibrate(new long[] {500, 500});
        mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.get_msg));

        int notificationId = DIALOG_ID;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("type", type);
        notificationIntent.putExtra("title", dialogTitle);
        notificationIntent.putExtra("content", dialogContent);
        notificationIntent.putExtra("buttonText", buttonText);
        notificationIntent.putExtra("buttonUri", buttonUri);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pi = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Builds the digest title from the two list sizes, with singular or plural nouns. 1 message
     * and 3 notifications give "1 Message and 3 Notifications", 0 and 2 give "2 Notifications",
     * and two empty lists give an empty string.
     */
    private static CharSequence getSummaryTitle(NotificationSummaryDTO currentNotifications) {
        StringBuilder sb = new StringBuilder();

        if (currentNotifications.Messages.size() > 0) {
            sb.append(currentNotifications.Messages.size() + (currentNotifications.Messages.size() == 1 ? " Message" : " Messages"));

            if (currentNotifications.Notifications.size() > 0) {
                sb.append(" and ");
            }
        }

        if (currentNotifications.Notifications.size() > 0) {
            sb.append(currentNotifications.Notifications.size() + (currentNotifications.Notifications.size() == 1 ? " Notification" : " Notifications"));
        }

        return sb.toString();
    }
}
