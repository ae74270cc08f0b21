/*
 * Starts the app the way a launcher tap would and checks where it lands. startFromLauncher asks
 * the package manager for the ACTION_MAIN/CATEGORY_LAUNCHER activity, so the tests follow the
 * manifest rather than naming SplashScreen. One test prints the visible texts and saves a PNG of
 * the first screen, one checks that a stored splash flag hides the form and opens MainActivity
 * after three seconds, and one checks that a refused location permission closes the screen with a
 * toast.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Job 1, and the README's start command: starts the launcher activity and prints the screen it reached. */
public class StartTest extends AppTestBase {

    Activity startFromLauncher() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if the manifest declares no launcher activity, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(type, launcher.setClassName(app, info.activityInfo.name)).setup().visible().get();
    }

    @Test
    public void firstRunShowsLoginForm() throws Exception {
        Activity screen = startFromLauncher();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + "\nVisible texts:" + texts);
        View root = screen.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(screen instanceof SplashScreen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.et_emailid).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_Ext_usr).getVisibility());
    }

    @Test
    public void storedSplashFlagOpensMainAfterDelay() throws Exception {
        // Stored before launch, so the splash screen sees the flag while it is created.
        store(AppConstants.splashFlagKey, AppConstants.setMarker);
        Activity screen = startFromLauncher();
        assertEquals(View.GONE, screen.findViewById(R.id.et_emailid).getVisibility());
        // Advances the main looper's clock three seconds so that the delayed start of MainActivity
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedPermissionClosesWithToast() throws Exception {
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        SplashScreen screen = (SplashScreen) startFromLauncher();
        // -1 is PackageManager.PERMISSION_DENIED; the test calls the callback itself with request
        // code 10.
        screen.onRequestPermissionsResult(10, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{-1});
        assertEquals("Please re-open the app & accept all the permissions to proceed. ", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * Walks the view tree depth first and skips any view that is GONE or INVISIBLE together with
     * all its children. Buttons and EditTexts are TextViews, so their texts are listed too; empty
     * texts are left out. For example, a visible layout holding a button reading "Sign up" and a
     * hidden label adds only "\n  Sign up".
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
