/*
 * Method-less marker type, and Waveformer stores its ExtractWorker instances as Job.
 */
package app.video.frames;

public interface Job {

}
