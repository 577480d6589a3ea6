/*
 * Checks that the manifest's launcher entry resolves to MainActivity and that its home screen
 * shows the three main views, the remove-ads view and a version label holding the installed
 * versionName. It then saves a screenshot.
 */
package com.dalrelio.raindrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testutil.Screen;

/** The start: launches the manifest's launcher activity and writes its screen to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsHomeScreen() throws Exception {
        // The launcher activity is found by action, category and this package rather than by
        // naming MainActivity, so the test also proves the manifest's intent filter; without it
        // resolveActivity returns null and the next assertion fails.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull(info);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded from the resolved name, hence the unchecked cast; setup() takes it
        // through create, start and resume before get() returns it.
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(info.activityInfo.name), launch).setup().get();
        // Work posted to the main looper during setup runs here, so the views are checked in their
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity instanceof MainActivity);

        for (int id : new int[]{R.id.select_video, R.id.make_wallpeper, R.id.lsbanner_ad}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(activity.findViewById(R.id.removeadd));
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The label only has to contain versionName, so any text around it still passes.
        assertTrue(((TextView) activity.findViewById(R.id.versiontext)).getText().toString().contains(version));

        Screen.save(activity, "start");
        assertTrue(new File("target/start.png").length() > 0);
    }
}
