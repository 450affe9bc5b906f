/*
 * Wraps the one MediaPlayer of an AudioService. A source is prepared asynchronously and started as
 * soon as it is ready, at the requested position, unless a pause came first. Completion, error and
 * info events go straight to the service; the prepared event reaches it once playback has started.
 */
package com.mivorio.dev391844.app598321;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

class PlayerController implements MediaPlayer.OnPreparedListener {

    /** Commands that only some sources take: a live stream has no duration and cannot seek. */
    enum Command { SEEK_TO }

    private final AudioService service;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean playWhenReady;
    private boolean preparedDelivered;
    private int startPosition;

    PlayerController(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnInfoListener(service);
    }

    /**
     * Prepares the asset when one is given, else the path or URL, to start at position ms.
     */
    void prepare(String url, AssetFileDescriptor asset, int position) throws IOException {
        mediaPlayer.reset();
        prepared = false;
        preparedDelivered = false;
        if (asset != null) {
            mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            asset.close();
        } else {
            mediaPlayer.setDataSource(url);
        }
        startPosition = position;
        playWhenReady = true;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (playWhenReady) {
            mp.start();
            preparedDelivered = true;
            service.onPrepared(mp);
        }
    }

    /** Resumes a prepared source, or lets one still preparing start when it is ready. */
    void start() {
        playWhenReady = true;
        if (prepared) {
            mediaPlayer.start();
            if (!preparedDelivered) {
                preparedDelivered = true;
                service.onPrepared(mediaPlayer);
            }
        }
    }

    void pause() {
        playWhenReady = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void stop() {
        prepared = false;
        playWhenReady = false;
        mediaPlayer.reset();
    }

    void release() {
        mediaPlayer.release();
    }

    boolean isPrepared() {
        return prepared;
    }

    /** @return the position in ms, or -1 while nothing is prepared */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** @return the duration in ms, or -1 while nothing is prepared or the source has none */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    boolean supportsCommand(Command command) {
        return command == Command.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
    }

    /** Seeks a prepared source; before that, the position becomes the start position. */
    void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            startPosition = position;
        }
    }
}
