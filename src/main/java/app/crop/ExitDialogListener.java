/*
 * Dialog click handler that ends the given VideoToolsActivity by calling finish, whichever button
 * was pressed.
 */
package app.crop;

import android.content.DialogInterface;

import com.lorvalor.tools.VideoToolsActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener
{
	public final VideoToolsActivity activity;
	
	public ExitDialogListener(VideoToolsActivity activityRef) 
	{
		activity=activityRef;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
	}
}
