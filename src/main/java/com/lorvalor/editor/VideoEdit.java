/*
 * Timeline edit wrapper for a VideoObject whose length is derived from the trim range and playback
 * speed instead of the stored length field.
 */
package com.lorvalor.editor;

import com.lorvalor.media.objects.VideoObject;

public class VideoEdit  extends EditObject<VideoObject>{

    public VideoEdit(VideoObject vo) {
        super(vo);
    }

    /**
     * Divides the trimmed span by speed as a double and truncates it to long. For example,
     * trimStart 2000, trimEnd 8000 and speed 2.0 give 3000. A speed of 0 gives Infinity, which the
     * cast turns into Long.MAX_VALUE.
     */
    @Override
    public long getLength() {
        return (long)((double)(getTrimEnd() - getTrimStart()) / getSpeed());
    }

    public float getSpeed() {
        return object.speed;
    }

    public long getTrimEnd() {
        return object.trimEnd;
    }

    public long getTrimStart() {
        return object.trimStart;
    }
}
