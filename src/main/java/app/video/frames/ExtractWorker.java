/*
 * Decodes one audio file segment by segment and turns its samples into peak points for the
 * waveform drawer. prepare opens the decoder and stores the shared segment queue and draw handler,
 * and processJob then takes a segment, seeks to it and starts decoding. OnData folds samples into
 * peaks and posts one PROCESS_SAMPLE message per point, while OnFinished calls processJob again. A
 * worker thus chains segments until the queue is empty or it is stopped, then posts
 * REPORT_FINISHED.
 */
package app.video.frames;

import android.os.Message;
import android.util.Log;

import audio.reader.AudioReader;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.ffimp.FFmpegJava;

import java.util.concurrent.BlockingQueue;

public class ExtractWorker implements Job {
    // Worker itself.
    public AudioReader decoder;
    // Input params;
    public long startTime;
    public BlockingQueue<Waveformer.Segment> jobQueue;
    public Waveformer.DrawHandler handler;
    public String path;
    public volatile boolean stopped = false;
    public volatile boolean finished = false;
    /**
     * Must be at least 1, because OnData takes sampleCount modulo it.
     */
    public int samplesPerPoint;
    public int sampleRate;
    /**
     * Held while the decoder is stopped and cleared, so Waveformer.stop, which takes the same
     * lock, finds either a live decoder or null.
     */
    public Object lock = new Object();


    // Processing variables
    public float peak = 0;
    public int sampleCount = 0;
    public int pointIndex = 0;

    public void processJob(){
        Waveformer.Segment job;
        // poll takes the next segment or null in one step, so two workers finishing together never
        // both count on the last one.
        job = stopped ? null : jobQueue.poll();
        if ( job != null && !stopped) {
            if ( job != null) {
                Log.d("ExtractWorker", "run: Worker took job");
                long diff = job.startMs - startTime;
                // Divided by 1000 twice to get seconds.
                float diffSeconds = (int) (diff / 1000) / 1000f;
                // Example: a diff of 2500000 gives 2500, then 2.5 seconds, so at 44100 samples per
                // second sampleCount starts at 110250 and, with 441 samples per point, pointIndex
                // starts at 250, which puts points from every segment at their absolute x
                // position.
                sampleCount = (int)(sampleRate * diffSeconds);
                pointIndex = (int) (sampleRate * diffSeconds / samplesPerPoint);
                peak = 0;

                decoder.seek((int) (job.startMs / 1000) / 1000f); // Take seconds to seek
                FFmpegJava.SetEnd(decoder.nativeReader, (int) (job.endMs / 1000));
                decoder.process();

            }
        }
        else {
            // Reached when the queue is empty or the worker is stopped, and a segment polled just
            // as stop is set is dropped.
            synchronized (lock){
                decoder.stop();
                decoder = null;
                finished = true;
                Message rr = handler.obtainMessage(Waveformer.DrawHandler.REPORT_FINISHED, false);
                rr.sendToTarget();
            }
        }
        Log.d("ExtractWorker", "run: Job is finished!");

    }

    public ExtractWorker() {

    }

    public AudioReaderListener listener = new AudioReaderListener() {
        @Override
        public boolean OnData(byte[] bytes) {

            int round = 4;
            int len = bytes.length;
            int byte1, byte2;
            short joined;
            float value = 0;
            for (int i = 0; i < len; i += round) {
                // Little-endian 16-bit sample from the first two bytes of each frame.
                byte1 = bytes[i] & 0xFF;
                byte2 = ((int) bytes[i + 1] & 0xFF) << 8;
                // The compound |= narrows back to short, so bytes 0x00 then 0x80 give -32768 and
                // an absolute value slightly above 1.
                joined = (short) (byte1);
                joined |= byte2;
                value = joined / 32767.0f;
                value = Math.abs(value);

                if ( value > peak)
                    peak = value;

                sampleCount++;

                // Because sampleCount began at the segment's absolute offset, points close on the
                // global grid: from 110250, after 441 more samples it reaches 110691 and point 250
                // is sent.
                if ( sampleCount % samplesPerPoint == 0 ){
                    // Send message!
                    Waveformer.Sample message = new Waveformer.Sample(peak, pointIndex);
                    Message msg = handler.obtainMessage(Waveformer.DrawHandler.PROCESS_SAMPLE, message);
                    msg.sendToTarget();
                    peak = 0;
                    pointIndex++;
                }
            }
            return true;
        }

        @Override
        public void OnStop() {


        }

        @Override
        public void OnFinished() {
            processJob();
        }

        @Override
        public void OnDestroy() {

        }
    };

    public void prepare(String path_,
                        Waveformer.DrawHandler drawHandler,
                        int samplesPerPoint,
                        int sampleRate,
                        BlockingQueue<Waveformer.Segment> jobQueue_) throws FFExeption {
        path = path_;
        this.sampleRate = sampleRate;
        decoder = new AudioReader();
        decoder.init(path);
        decoder.setListener(listener);
        jobQueue = jobQueue_;
        handler = drawHandler;
        if ( handler == null)
            Log.e("ExtractWorker", "ExtractWorker: Handler IS NULL");
        this.samplesPerPoint = samplesPerPoint;
    }
}
