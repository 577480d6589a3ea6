/*
 * Audio clip model that adds duration, title, volume, channel and sample rate to the shared media
 * fields, and has setters for trim points and a debug string.
 */
package com.lorvalor.media.objects;

public class AudioObject extends MediaObjectBase{
    public static final String TAG = "audioObject";
    public long duration;
    public String title;
    public float volume = 1.0f;
    public int channel,sampleRate;
    public void setDuration(long duration) {
        this.duration = duration;
    }
    /**
     * The dataId field keeps its default of 0 with this constructor.
     */
    public AudioObject(String path){
         this.path = path;

    }
    public AudioObject(long id, String path){
        this.dataId = id;
        this.path = path;

    }
    public void setTrimEnd(long endTrim) {
        this.trimEnd = endTrim;
    }

    public void setTrimStart(long startTrim) {
        this.trimStart = startTrim;
    }
    /**
     * Stores both values as given, without checking that start is before end.
     */
    public void setTrimStartEnd(long startTrim, long endTrim) {
        this.trimStart = startTrim;
        this.trimEnd = endTrim;
    }


    /**
     * Fields are joined with no separator before "Data Id:", so the id and the label run together.
     */
    @Override
    public String toString() {
        return "Id: "+id+ "Data Id: " + dataId +" Path: " + path + " Title: " + title + " duration: " + duration + " endP:" + trimEnd + " startP:" +trimStart + " speed:" + speed + " volume:" + volume+ " channel:" + channel+ " sampleRate:" + sampleRate;
    }


}
