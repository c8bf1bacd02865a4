// Stand-in for Nokia's sound device class com.nokia.mid.sound.Sound, which no package registry
// serves. It makes no sound: play and stop only record whether the sound is playing.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int FORMAT_WAV = 5;

    private boolean playing;

    /**
     * Data and format are ignored, whereas Nokia's class builds its sound from them.
     */
    public Sound(byte[] data, int format) {
    }

    /**
     * The loop count is ignored, whereas Nokia's play uses it for repeats.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
