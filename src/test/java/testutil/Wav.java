/*
 * Builds the whole WAV in memory, a 44-byte RIFF header followed by the samples, and writes it in
 * one call; tone() supplies a ready-made sample function.
 */
package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.IntToDoubleFunction;

/** Writes 16-bit 44100 Hz PCM WAV files, the sound files that the ffimplib stand-in reads. */
public final class Wav {
    /** seconds of sound on the given channels: sample(i) for frame i, the same on each channel. */
    public static File write(File file, int channels, double seconds, IntToDoubleFunction sample) throws IOException {
        file.getParentFile().mkdirs();
        // The frame count is truncated: 0.5 s gives 22050 frames, which in stereo is 88200 data
        // bytes.
        int frames = (int) (seconds * 44100), bytes = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // In order, the header holds the RIFF size (36 plus the data bytes), fmt size 16, format 1
        // (PCM), channels, rate, byte rate (rate × channels × 2), block align and 16 bits per
        // sample.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(44100).putInt(44100 * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(bytes);
        for (int i = 0; i < frames; i++) {
            // The cast wraps values outside -32768..32767 instead of clipping them, so a sample of
            // 40000 is stored as -25536.
            short s = (short) sample.applyAsDouble(i);
            for (int c = 0; c < channels; c++) wav.putShort(s);
        }
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** A 440 Hz sine of this peak at frame i. */
    public static double tone(double peak, int i) {
        // One cycle spans about 100.2 frames (44100 / 440).
        return peak * Math.sin(2 * Math.PI * 440 * i / 44100);
    }
}
