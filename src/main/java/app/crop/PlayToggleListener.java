/*
 * Toggles playback of the activity's video: when stopped it resumes the native player and the
 * audio decoder, otherwise it calls stopPlayback.
 */
package app.crop;

import android.util.Log;
import android.view.View;

import com.lorvalor.media.players.NativeVideoPlayer;
import com.lorvalor.tools.VideoToolsActivity;

public class PlayToggleListener implements android.view.View.OnClickListener
{
	public final VideoToolsActivity activity;
	
	public PlayToggleListener(VideoToolsActivity activityRef)
	{
		activity=activityRef;
	}
	
	@Override
	public void onClick(View view) 
	{
		if(!activity.playing)
		{
			activity.playing=true;
			
			// 16: player has reached the end of the video
			if(activity.videoPlayer.testFlag(NativeVideoPlayer.STATE_ENDED))
			{
				Log.d("VideoToolsActivity", "play: video END state");
				
				// After the end, playback restarts from the trim start instead of from where it
				// stopped.
				activity.seekTo(activity.videoObject.trimStart);
			}
			
			NativeVideoPlayer player=activity.videoPlayer;
			if(player.testFlag(NativeVideoPlayer.STATE_ENDED))
			{
				player.seekToPosition(0L);
			}
			// If testFlag matches the seeking or stopped mask, drop any pending seek target, mark
			// the player as playing, call the native stop with false and post message 1 to its
			// handler.
			if(player.testFlag(NativeVideoPlayer.STATE_SEEKING | NativeVideoPlayer.STATE_STOPPED))
			{
				player.seekTarget=-1L;
				player.stateFlags=NativeVideoPlayer.STATE_PLAYING;
				NativeVideoPlayer.stop(player.nativeHandle, false);
				player.handler.sendEmptyMessage(1);
			}
			
			if(activity.audioTrimmer!=null)
			{
				if(activity.audioTrimmer.decoder!=null)
				{
					activity.audioTrimmer.decoder.process();
				}
			}				
		}
		else
		{
			activity.stopPlayback();
		}
	}
}
