package com.mivorio.dev476632.app660591;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Reads a track's details off the main thread and hands them to the listener;
// a failed read gives TrackMetadata.empty(), a cancelled one nothing.
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    // The title, artist, album and year tags that the retriever found, as one song title
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        StringBuilder text = new StringBuilder();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        for (String part : new String[] { artist, title, album, year }) {
            if (part != null && part.trim().length() > 0) {
                text.append(text.length() > 0 ? " - " : "").append(part.trim());
            }
        }
        if (text.length() == 0) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = text.toString();
        try {
            metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        } catch (NumberFormatException e) {
            metadata.bitrate = 0;
        }
        return metadata;
    }
}
