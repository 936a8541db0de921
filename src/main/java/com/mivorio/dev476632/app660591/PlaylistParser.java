/*
 * Declares a parser contract in which parse takes a playlist's bytes and identifiers and returns a
 * ParseResult.
 */
package com.mivorio.dev476632.app660591;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistParser {

    /**
     * A mutable holder with public fields, so implementations fill it in directly.
     */
    public final class ParseResult {
        public Playlist playlist;
        public List<AudioItem> items;
        public boolean complete;
    }

    void reset();

    boolean isReady();

    List<String> getNames();

    ParseResult parse(ByteArrayInputStream is,
                      String playlistId, String uri,
                      String baseUrl, AudioItem.Type playlistType, String mediaId);

}
