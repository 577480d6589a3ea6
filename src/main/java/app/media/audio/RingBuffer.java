/*
 * Fixed 409600-byte circular byte queue: readPos and writePos count all bytes ever read and
 * written, their difference is the buffered amount, and readIndex and writeIndex are the wrapped
 * array positions.
 */
package app.media.audio;

public class RingBuffer {
    public byte[] data;
    public int readIndex = 0;
    public int writeIndex = 0;
    public int readPos = 0;
    public int writePos = 0;
    /**
     * read and write call available() while holding this lock, which Java's reentrant monitors
     * allow.
     */
    public final Object lock = new Object();

    public RingBuffer() {
        data = new byte[4096 * 100];
    }

    public int available() {
        synchronized (lock) {
            return writePos - readPos;
        }
    }

    /**
     * Reads at most amount bytes, splitting the copy at the array end: with readIndex 409000 and
     * 4096 requested, 600 bytes come from the tail and 3496 from the start, readIndex becomes 3496
     * and 4096 is returned.
     */
    public int read(byte[] bytes, int amount) {
        synchronized (lock) {
            int readAmount = Math.min(amount, available());
            int offset = 0;
            readPos += readAmount;
            if (readIndex + readAmount > data.length) {
                offset = data.length - readIndex;
                System.arraycopy(data, readIndex, bytes, 0, data.length - readIndex);
                readAmount -= (data.length - readIndex);
                readIndex = 0;
            }
            System.arraycopy(data, readIndex, bytes, offset, readAmount);
            readIndex = (readIndex + readAmount) % data.length;
            return offset + readAmount;
        }
    }

    /**
     * Does not check free space, so a single write must fit in the array and the buffered amount
     * must stay within 409600 bytes or unread data is overwritten.
     */
    public void write(byte[] bytes, int length) {
        synchronized (lock) {
            int offset = 0;
            writePos += length;
            if (writeIndex + length > data.length) {
                offset = data.length - writeIndex;
                System.arraycopy(bytes, 0, data, writeIndex, data.length - writeIndex);
                length -= (data.length - writeIndex);
                writeIndex = 0;
            }
            System.arraycopy(bytes, offset, data, writeIndex, length);
            writeIndex = (writeIndex + length) % data.length;
        }
    }
}
