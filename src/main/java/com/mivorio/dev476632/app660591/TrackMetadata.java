package com.mivorio.dev476632.app660591;

// What the track info tasks read: a stream server's listener statistics and the song it plays,
// or the title tags of a file. empty() stands for "nothing read".
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
