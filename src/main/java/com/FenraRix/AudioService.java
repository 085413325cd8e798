/*
 * Each PLAY command puts the service in the foreground, with a notification titled by the track
 * and subtitled by the playlist's name. It then replaces any existing MediaPlayer with a new one
 * on the given file. Completion or a failed setup stops the service, and onDestroy releases the
 * player. The static playlist field is written by onPlaylistLoaded and onPlaylistExpanded and is
 * read only when a notification is built.
 */
package com.FenraRix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track as a foreground service, with a notification that names the track and the
 * playlist it was last told of, and stops itself when the track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.FenraRix.AudioService.action.PLAY";
    static final String EXTRA_FILE = "com.FenraRix.AudioService.extra.FILE";
    static final String EXTRA_TITLE = "com.FenraRix.AudioService.extra.TITLE";

    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist last loaded or expanded; the playlist managers set it from their worker threads.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static Intent createPlayIntent(Context context, String file, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_FILE, file);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_PLAY.equals(intent.getAction())) {
            // Foreground first: AudioplayerActivity starts this through startForegroundService,
            // which requires startForeground to be called soon after.
            startForeground(NOTIFICATION_ID, createNotification(intent.getStringExtra(EXTRA_TITLE)));
            play(intent.getStringExtra(EXTRA_FILE));
        }
        // After being killed, the service is not recreated just to resume playback.
        return START_NOT_STICKY;
    }

    private Notification createNotification(String title) {
        // Channels exist from Android O on; creating one that already exists only updates it, so
        // this can run on every play.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // The volatile field is read once, so the null check and the name come from the same
        // playlist.
        Playlist current = playlist;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(current != null ? current.name : null)
                .build();
    }

    /**
     * A track already playing is released for the new one.
     */
    private void play(String file) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(file);
            // prepare is synchronous, so start runs only once the file is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopping leads to onDestroy, which releases the player.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
