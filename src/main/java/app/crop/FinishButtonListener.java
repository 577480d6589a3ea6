/*
 * Button click handler that closes the given VideoToolsActivity by calling finish.
 */
package app.crop;

import android.view.View;

import com.lorvalor.tools.VideoToolsActivity;

public class FinishButtonListener implements View.OnClickListener
{
	public final VideoToolsActivity activity;
	
	public FinishButtonListener(VideoToolsActivity activityRef) 
	{
		activity=activityRef;
	}
	
	@Override
	public void onClick(View view) 
	{	
		activity.finish();
	}
}
