/*
 * Gives the player mode, which is fixed to streaming whatever the context holds.
 */
package com.dorvarel.radioscatolicas;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Radio stations are only streamed.
     */
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
