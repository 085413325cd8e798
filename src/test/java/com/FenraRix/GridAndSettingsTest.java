/*
 * Tests ColumnGridLayoutManager, which fits more columns than asked into a wide grid while
 * adaptive columns are on. It fits them when the grid is laid out and when the manager joins a
 * grid that is already laid out. Once the Settings tickbox turns the feature off, it keeps the
 * count asked for.
 */
package com.FenraRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridAndSettingsTest {
	/** A 640 px wide grid on the 320 px screen; 3 columns of 106 px fit it as 6. */
	private static RecyclerView grid(Activity activity, int spanCount) {
		RecyclerView recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(640, ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling runs the pending layout pass, in which the span count is fitted.
		shadowOf(Looper.getMainLooper()).idle();
		return recyclerView;
	}

	private static int spanCount(RecyclerView recyclerView) {
		return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
	}

	@Test
	public void adaptiveColumnsFitTheWidthOnceKnownAndWhenAttachedLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(320, DisplayUtils.getScreenWidth(activity));
		RecyclerView recyclerView = grid(activity, 3);
		assertEquals(6, spanCount(recyclerView));

		// Attached to a grid that is already laid out: computed at once.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
		// Two columns on the 320 px screen are 160 px each, and 640 / 160 gives 4.
		assertEquals(4, spanCount(recyclerView));

		// Detached and attached again: still fitted from the 2 asked for.
		activity.setContentView(new View(activity));
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(640, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		// The manager refits from the 2 it was given and not from the 4 it computed; refitting
		// from 4 would give 80 px columns and 8 of them.
		assertEquals(4, spanCount(recyclerView));
	}

	@Test
	public void settingsTickboxWrapsItsTitleAndSwitchesAdaptiveColumnsOff() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = settings.findViewById(android.support.v7.preference.R.id.recycler_view);
		// A 320 px width makes the long title wrap, which the line count check relies on; until
		// the list is measured and laid out it has no child rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 470);
		View row = list.getChildAt(0);
		TextView title = row.findViewById(android.R.id.title);
		assertEquals(settings.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
		assertTrue(title.getLineCount() > 1);
		assertTrue(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
		// Adaptive columns start switched on, matching the ticked box.
		assertTrue(DisplayUtils.useAdaptiveColumns(settings));

		// Clicking the row toggles the preference; idling runs any work the click posted before
		// the setting is read again.
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(DisplayUtils.useAdaptiveColumns(settings));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With adaptive columns off, the 640 px grid keeps the 3 columns asked for.
		assertEquals(3, spanCount(grid(activity, 3)));
	}
}
