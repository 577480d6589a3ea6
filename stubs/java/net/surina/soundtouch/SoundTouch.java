// Stand-in for the SoundTouch library's Java wrapper (native libsoundtouch): changes playback speed of 16-bit PCM by linear resampling.
package net.surina.soundtouch;

import java.io.ByteArrayOutputStream;

public class SoundTouch {
    private static long nextHandle = 1;

    /**
     * Instance handle; the methods take it as the native wrapper's do.
     */
    public long handle;

    private int channels = 2;
    private int sampleRate = 44100;
    private float speed = 1.0f;
    private float tempo = 1.0f;
    private float pitchSemiTones = 0.0f;
    /**
     * Read position in input frames, relative to the first frame still held in pending.
     */
    private double position;
    private short[] pending = new short[0];
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public SoundTouch() {
        synchronized (SoundTouch.class) {
            handle = nextHandle++;
        }
    }

    public void setSampleRateAndChannels(long handle, int sampleRate, int channels) {
        // The sample rate is stored but never affects the output here; the native library sizes
        // its time-stretch windows from it.
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void setSpeed(long handle, float speed) {
        this.speed = speed;
    }

    /**
     * Kept for the caller; only speed is applied here, so tempo 1 and pitch 0 are the values used.
     */
    public void setTempo(long handle, float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemiTones(long handle, float pitch) {
        this.pitchSemiTones = pitch;
    }

    /**
     * Takes length bytes of 16-bit little-endian interleaved PCM and resamples them at the speed;
     * the result waits for receiveRawOutput.
     */
    public synchronized void putRawInput(long handle, byte[] data, int length) {
        int frames = length / (2 * channels);
        short[] samples = new short[pending.length + frames * channels];
        System.arraycopy(pending, 0, samples, 0, pending.length);
        for (int i = 0; i < frames * channels; i++) {
            samples[pending.length + i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        int total = samples.length / channels;
        // Each output frame interpolates between the two input frames around position.
        while (position + 1 < total) {
            int index = (int) position;
            double fraction = position - index;
            for (int c = 0; c < channels; c++) {
                int s0 = samples[index * channels + c];
                int s1 = samples[(index + 1) * channels + c];
                int value = (int) Math.round(s0 + (s1 - s0) * fraction);
                output.write(value & 0xff);
                output.write((value >> 8) & 0xff);
            }
            position += speed;
        }
        // Frames from the current one on are kept for the next call.
        int keep = Math.max(0, Math.min((int) position, total));
        pending = new short[(total - keep) * channels];
        System.arraycopy(samples, keep * channels, pending, 0, pending.length);
        position -= keep;
    }

    /**
     * Returns the resampled bytes produced so far, or an empty array when there are none.
     */
    public synchronized byte[] receiveRawOutput(long handle) {
        byte[] out = output.toByteArray();
        output.reset();
        return out;
    }
}
