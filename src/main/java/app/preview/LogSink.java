package app.preview;

import app.muxer.RenderBase;

/**
 * The render's logger: the recorder and the audio mixer write their events through DebugLog while
 * one is set.
 */
public class LogSink implements RenderBase.RecorderLog {
}
