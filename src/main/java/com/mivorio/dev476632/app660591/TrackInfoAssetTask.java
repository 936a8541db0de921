/*
 * Points a MediaMetadataRetriever at the asset's bytes on the worker thread and reads them through
 * the shared readTags; rejected data gives empty metadata, and the retriever and the descriptor
 * are freed on every path.
 */
package com.mivorio.dev476632.app660591;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track packed in the app's assets, and closes its descriptor
class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor> {
    TrackInfoAssetTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can span the whole package file, so the offset and length keep
            // the retriever on this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
