/*
 * On the task's background thread, opens the first given source with a media retriever and passes
 * it to readTags for the result.
 */
package com.mivorio.dev476632.app660591;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote or local audio file
class TrackInfoLoadTask extends TrackInfoTask<String> {
    TrackInfoLoadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Web addresses take the overload with a request-header map, empty here; anything else
            // is read as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // The retriever is released on every path, and a failing release is ignored so it
            // cannot replace the result.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
