/*
 * Handles an incoming push message by its "type" extra. A dialog type goes straight to
 * NotificationHelper.sendDialog. Any other type may carry a Base64 JSON "interaction", which is
 * decoded, checked against the current user and handed to MessagingCommandHandler. That handler
 * reports whether the message is new. The message is then dropped if the user's preference for its
 * type is off, and a notification is posted only when no visible ActivityBase is showing.
 */
package net.wellevo.matchup.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;

import java.io.IOException;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.data.MessagingOrigin;
import net.wellevo.matchup.helpers.NotificationHelper;
import net.wellevo.matchup.models.MessageNotificationType;
import net.wellevo.matchup.models.PushNotificationType;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null && intent.getExtras() != null) {
			String type = intent.getExtras().getString("type");

			if (type != null) {
				// Both sides are lowercased, so "dialog", "Dialog" and "DIALOG" all take this
				// branch, which skips the preference and visibility checks below.
				if (type.toLowerCase().equals(PushNotificationType.Dialog.toString().toLowerCase())) {
					String title = intent.getExtras().getString("title");
					String content = intent.getExtras().getString("content");
					String dialogTitle = intent.getExtras().getString("dialogTitle");
					String dialogContent = intent.getExtras().getString("dialogContent");
					String buttonText = intent.getExtras().getString("buttonText");
					String buttonUri = intent.getExtras().getString("buttonUri");

					NotificationHelper.sendDialog(context, type, title, content, dialogTitle, dialogContent, buttonText, buttonUri);
				}
				else {
					String userId = intent.getExtras().getString("userId");
					String title = intent.getExtras().getString("title");
					String content = intent.getExtras().getString("content");
					String interaction = intent.getExtras().getString("interaction");

					UserMessageRepresentationDTO userMessage = null;

					if (interaction != null) {
						// Unknown JSON properties are ignored, so extra fields in the payload
						// don't fail the read.
						ObjectMapper objectMapper = new ObjectMapper();
						objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

						try {
							// The extra holds Base64 text; it is decoded to raw JSON bytes before
							// Jackson reads it.
							byte[] interactionByteArray = interaction.getBytes();
							byte[] byteArray = Base64.decode(interactionByteArray, Base64.DEFAULT);

							userMessage = objectMapper.readValue(byteArray, 0, byteArray.length, UserMessageRepresentationDTO.class);

							// A message that is neither to nor from the stored user id is dropped
							// with no notification and no result code.
							if (!userMessage.To.equals(ServiceProvider.getInstance().getUserId()) && !userMessage.From.equals(ServiceProvider.getInstance().getUserId()))
								return;

							// The same handler receives hub messages with origin PubSub; here its
							// boolean decides whether a notification may follow, and a message it
							// reports as not new stops at the next line.
							boolean isNewMessage = MessagingCommandHandler.UpdateNewMessageReceived(userMessage, MessagingOrigin.Gcm);

							if (!isNewMessage)
								return;

						} catch (IOException e) {
							// A decoding or handling failure is only printed; the method carries
							// on with userMessage as it stood, so a notification can still be
							// posted.
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Each of the five types is matched case-insensitively against its own
					// preference flag; a match whose flag is off ends the method without
					// notifying.
					if ((MessageNotificationType.Follow.toString().toLowerCase().equals(type.toLowerCase()) && !ServiceProvider.getInstance().getSharedPreferencesService().getIsFollowersNotificationSupported())
							|| (MessageNotificationType.Like.toString().toLowerCase().equals(type.toLowerCase()) && !ServiceProvider.getInstance().getSharedPreferencesService().getIsLikesNotificationSupported())
							|| (MessageNotificationType.Gossip.toString().toLowerCase().equals(type.toLowerCase()) && !ServiceProvider.getInstance().getSharedPreferencesService().getIsGossipNotificationSupported())
							|| (MessageNotificationType.Message.toString().toLowerCase().equals(type.toLowerCase()) && !ServiceProvider.getInstance().getSharedPreferencesService().getIsMessagesNotificationSupported())
							|| (MessageNotificationType.VideoCall.toString().toLowerCase().equals(type.toLowerCase()) && !ServiceProvider.getInstance().getSharedPreferencesService().getIsVideoCallsNotificationSupported()))
						return;

					ActivityBase activityContext = ContextProvider.getActivityContext();

					// A null activity context or a hidden ActivityBase leads to a system
					// notification; a visible activity gets none from here.
					if (activityContext == null)
						NotificationHelper.send(context, userId, type, title, content, userMessage);
					else if (activityContext instanceof ActivityBase && !((ActivityBase) activityContext).isActivityVisible())
						NotificationHelper.send(context, userId, type, title, content, userMessage);
				}
			}

			// Reached only when no earlier return fired, including when the type extra is missing.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
