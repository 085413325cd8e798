/*
 * Checks that AudioService, started with a play intent, posts a foreground notification with the
 * track as title and the expanded playlist's name as text, then stops itself once the track has
 * played.
 */
package com.FenraRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsInForegroundNamingTrackAndPlaylistThenStops() {
        String file = "/cache/track1.wav";
        // Registers the file as a 1000 ms track that prepares with no delay, so playback ends a
        // second after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Hands the service the playlist whose name the notification text shows.
        AudioService.onPlaylistExpanded(new Playlist("p", "Bundled tracks"));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class,
                AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), file, "Track 1"))
                .create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Track 1", shadowOf(notification).getContentTitle());
        assertEquals("Bundled tracks", shadowOf(notification).getContentText());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Advancing the main looper 2 seconds passes the 1000 ms duration, so completion fires and
        // the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
