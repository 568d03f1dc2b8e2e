package com.player;

/**
 * A video player; it reports to its handler 100 surface created, 101 surface destroyed,
 * 102 media ready, 103 error.
 */
public interface Player {
    boolean isPlaying();

    /**
     * Only stores the address; start() uses it.
     */
    void setPlayUrl(String url);

    long getDuration();

    long getCurrentTime();

    int getWidth();

    int getHeight();

    void play();

    void pause();

    void seekTo(int msec);

    void start();

    void stop();

    void release();
}
