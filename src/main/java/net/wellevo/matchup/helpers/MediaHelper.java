/*
 * Gives audible and haptic feedback by mapping incoming interactions to a raw sound resource and
 * an optional vibration pattern. Playback happens only while the activity is visible and the
 * stored preference allows audio. Each sound gets its own MediaPlayer, which is released when
 * playback finishes or when loading fails.
 */
package net.wellevo.matchup.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.IOException;

import net.wellevo.matchup.data.VideoCallStatus;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.chat.VideoMessageViewModel;

public class MediaHelper {
    public static void Vibrate() {
        // Fires a 20 ms vibration, and needs a current activity context.
        Vibrator v = (Vibrator) ContextProvider.getActivityContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(20);
    }

    public static void PlaySound(UserMessageRepresentationDTO interaction) {
        // Text and image messages play get_msg with no vibration. A video call plays only when its
        // status is Requested, with twelve 500 ms entries. The vibrate pattern alternates off and
        // on times, so this gives six 500 ms buzzes over six seconds. Other types play
        // get_notifications with one buzz after a pause. Other video call statuses play nothing.
        switch (interaction.Type) {
            case Text:
                PlaySound("get_msg", null);
                break;
            case ImagesIds:
                PlaySound("get_msg", null);
                break;
            case VideoCall:
                if (VideoMessageViewModel.getStatus(interaction.Content).equals(VideoCallStatus.Requested)) {
                    PlaySound("get_video", new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500});
                }
                break;
            default:
                PlaySound("get_notifications", new long[]{500, 500});
                break;
        }
    }

    public static void PlaySound(String resourceName) {
        // A sound alone, without vibration.
        PlaySound(resourceName, null);
    }

    public static void PlaySound(String resourceName, long[] vibratePattern) {
        if (ContextProvider.getActivityContext() != null && ContextProvider.getActivityContext().isActivityVisible() &&
                ServiceProvider.getInstance().getSharedPreferencesService().getIsAudioSupported()) {

            // The resource is addressed by package and raw name, so resourceName must match a file
            // in the app's raw resources.
            Uri uri = Uri.parse("android.resource://net.wellevo.matchup/raw/" + resourceName);

            MediaPlayer mediaPlayer = null;
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                mediaPlayer.reset();
                mediaPlayer.setDataSource(ContextProvider.getApplicationContext(), uri);
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (IOException e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
            }

            // A null pattern means the sound plays without vibration
            if (vibratePattern != null) {
                Vibrator v = (Vibrator) ContextProvider.getActivityContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Runs even when loading the sound failed; a repeat index of -1 plays the pattern
                // once.
                v.vibrate(vibratePattern, -1);
            }
        }
    }
}
