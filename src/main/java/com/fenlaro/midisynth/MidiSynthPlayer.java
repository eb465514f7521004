/*
 * Declares static native entry points into a native MIDI synthesizer. Each method has no Java
 * body, so every call runs native code, and the JVM throws UnsatisfiedLinkError if the matching
 * native library is not loaded before the first call. The int returned by fluidPlay and
 * fluidSfLoad matches the midiId and sfId parameters that other methods take. The boolean and int
 * results come straight from the native side.
 */
package com.fenlaro.midisynth;

import android.content.Context;

public class MidiSynthPlayer
{
    public static native boolean fluidInit(Context context, int sampleRate, int bufferSize, boolean enableReverb, boolean enableChorus, float synthGain, int polyNum, int interp);

    public static native void fluidQuit();

    public static native boolean fluidStop(int midiId);

    public static native int fluidPlay(String midiPath);

    public static native void fluidSuspend();

    public static native void fluidResume();

    public static native boolean fluidIsDone(int midiId);

    public static native int[] fluidGetListPrograms(int sfId);

    public static native int fluidSfLoad(String sfPath, int resetPresets);

    public static native int fluidSfUnload(int sfId, int resetPresets);

    public static native boolean fluidSystemReset();

    public static native boolean fluidNoteOn(int channel, int key, int velocity);

    public static native boolean fluidNoteOff(int channel, int key);

    public static native boolean fluidControlChange(int channel, int type, int value);

    public static native boolean fluidPitchBend(int channel, int value);

    public static native boolean fluidPitchWheelSensitivity(int channel, int semitones);

    public static native boolean fluidProgramChange(int channel, int program);

    public static native boolean fluidChannelPressure(int channel, int value);

    public static native boolean convertFile(String midiPath, String outputFilename, String format);
}
