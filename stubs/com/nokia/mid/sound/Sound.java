package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It plays nothing: it keeps the
 * data it was given and the state a real device reports, playing after play and stopped after
 * stop.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int type;
    private int gain = 255;
    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        state = SOUND_STOPPED;
    }

    /**
     * Plays nothing and ignores loop; Nokia's Sound plays it.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
