package com.FenraRix;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display settings and measures used by the track grid.
 */
public final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /**
     * The settings screen's adaptive-columns checkbox, ticked by default.
     */
    public static boolean useAdaptiveColumns(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_columns), true);
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
