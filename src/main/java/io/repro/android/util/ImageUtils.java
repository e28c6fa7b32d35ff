package io.repro.android.util;

import android.content.Context;
import android.content.res.Configuration;

public class ImageUtils {
    /**
     * True on a screen of layout size LARGE or more.
     */
    public static boolean isLargeDisplay(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
