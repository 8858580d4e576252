package com.dorvarel.radioscatolicas;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title a track on a server carries in its own tags, fetching only what the retriever
 * needs.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map form is the one that accepts http(s) uris.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return titleInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // An unreachable or unreadable file has no title to show.
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Releasing frees native memory only; there is nothing to recover.
            }
        }
    }
}
