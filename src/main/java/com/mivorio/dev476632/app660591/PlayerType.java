/*
 * Enumerates two playback modes: streaming, or downloading first and then playing.
 */
package com.mivorio.dev476632.app660591;

enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
