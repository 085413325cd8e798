/*
 * Drives each player screen in turn. It builds and shows the screen, lets AndroidSystem deliver
 * service work until the track list has items, prints the title and every tile, and saves a
 * screenshot. It then clicks the first tile and waits for AudioService to post its foreground
 * notification, then tears the screen down. The settings screen comes last. The wait for playback
 * is bounded to twenty seconds and ends in a printed hint rather than a test failure.
 */
package com.FenraRix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): launches the five player screens and the settings screen under
 * Robolectric, with AndroidSystem doing the system's part, prints what each shows, plays each
 * screen's first track from the audio host (stubs/, on port 8080) and saves a screenshot of each
 * screen under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static final Class<?>[] SCREENS = {
		Audioplayer_1608625644_45ac65bd6d.class,
		Audioplayer_1608625703_cac14b74d0.class,
		Audioplayer_1608655291_1a07fc608a.class,
		Audioplayer_1608657815_f746c6b923.class,
		Audioplayer_1608658167_1e4342a241.class,
	};

	@Test
	public void start() throws IOException {
		// Storage.isAvailable answers true only for this state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's player stands for the device's decoder: each file plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AndroidSystem system = new AndroidSystem();
		// Created before any screen exists so that a screen's bindService is answered with this
		// instance's binder.
		system.bindable(AudioCacheService.class);
		for (Class<?> screenClass : SCREENS) {
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(screenClass.asSubclass(Activity.class)).setup().visible();
			Activity screen = controller.get();
			RecyclerView list = screen.findViewById(R.id.track_list);
			// Polls for up to 20000 ms, running the system between checks every 10 ms, because the
			// list is only filled once the services have done their part.
			system.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(screenClass.getSimpleName() + ": " + screen.getTitle());
			for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
				View tile = list.findViewHolderForAdapterPosition(i).itemView;
				System.out.println("  " + text(tile, R.id.track_title) + " - " + text(tile, R.id.track_description));
			}
			screenshot(screen, screenClass.getSimpleName());

			// Success is judged only by AudioService having a running instance afterwards.
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			if (system.runUntil(() -> system.get(AudioService.class) != null, 20000)) {
				Notification playing = shadowOf(system.get(AudioService.class)).getLastForegroundNotification();
				System.out.println("  playing: " + playing.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " (" + playing.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
			} else {
				System.out.println("  not playing: is the audio host (stubs/) running on port 8080?");
			}
			// Running the system after teardown destroys any service that stopped itself, so the
			// next screen starts from a quiet system.
			controller.pause().stop().destroy();
			system.run();
		}

		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		// Child 0 is the first preference row; the mark printed beside it comes from
		// DisplayUtils.useAdaptiveColumns, not from the row's own widget.
		View row = ((RecyclerView) settings.get().findViewById(android.support.v7.preference.R.id.recycler_view)).getChildAt(0);
		System.out.println("Settings: " + text(row, android.R.id.title) + " ["
				+ (DisplayUtils.useAdaptiveColumns(settings.get()) ? "x" : " ") + "]");
		screenshot(settings.get(), "Settings");
		settings.pause().stop().destroy();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void screenshot(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The decor view was laid out by visible() and the idled main looper, so its size is the
		// screen's; PNG is lossless, so the quality of 100 below has no effect.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the directory already exists, which is harmless here; the
		// relative path resolves against the run's working directory.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
