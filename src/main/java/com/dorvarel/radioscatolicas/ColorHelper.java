package com.dorvarel.radioscatolicas;

import android.content.Context;

final class ColorHelper {
    private ColorHelper() {
    }

    /**
     * The app has one theme, so its colour index is 0.
     */
    static int getThemeColorIndex(Context context) {
        return 0;
    }

    /**
     * The app's label; every theme colour index shares it.
     */
    static String getAppName(Context context, int themeColorIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
