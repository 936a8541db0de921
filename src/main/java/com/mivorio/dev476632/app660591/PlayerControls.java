/*
 * Wraps one MediaPlayer for the audio service. The constructor gives it the service's audio
 * attributes and sends completion, error and seek-complete callbacks straight to the service.
 * Preparation passes through onPrepared first, so the prepared flag is set before the service
 * hears of it. Callers set a data source and call prepareAsync before starting, seeking or reading
 * the position; release ends the player.
 */
package com.mivorio.dev476632.app660591;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/** The player of one track: a MediaPlayer that reports to the service and knows what it supports. */
class PlayerControls implements MediaPlayer.OnPreparedListener {

    enum Command { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    /**
     * False for tracks that cannot seek, such as live streams; fixed when the object is made.
     */
    private final boolean seekable;
    private boolean prepared;

    PlayerControls(AudioService service, boolean seekable) {
        this.service = service;
        this.seekable = seekable;
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before forwarding, so the service's handler already sees supports(SEEK_TO) as true
        // for a seekable track.
        prepared = true;
        service.onPrepared(mp);
    }

    /** Seeking needs a prepared track that is not a live stream. */
    boolean supports(Command command) {
        return command == Command.SEEK_TO && prepared && seekable;
    }

    boolean isPrepared() {
        return prepared;
    }

    void setDataSource(String uri) throws IOException {
        mediaPlayer.setDataSource(uri);
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        // The offset and length limit playback to the asset's own bytes inside the package file.
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        // Cleared first, so supports and isPrepared report false for a released player.
        prepared = false;
        mediaPlayer.release();
    }
}
