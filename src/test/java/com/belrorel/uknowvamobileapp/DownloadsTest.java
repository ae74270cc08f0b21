/*
 * Drives the downloads screen end to end: each test confirms ACME, launches MainActivity, creates
 * files at the destinations the app's DownloadManager requests name, and opens Downloads from the
 * intent the menu item starts. The listing test checks row order, icons and what tapping a row
 * starts. The empty test removes the downloads folder first.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 14: the downloads screen, opened from MainActivity's menu, lists what job 8 downloaded. */
public class DownloadsTest extends AppTestBase {

    /** Opens Downloads from MainActivity's menu after downloading the files in the app (DownloadManager's part done here). */
    Downloads openFromMenu(String... downloads) throws Exception {
        confirmInstance(ACME);
        MainActivity main = launch(MainActivity.class, new Intent());
        for (String name : downloads) {
            DownloadManager.Request request = MainActivityTest.download(main, ACME + "/files/get", "attachment; filename=" + name);
            // The shadow request keeps the path the app chose, the downloads folder plus the file
            // name. The folder may not exist yet, so mkdirs runs first; otherwise createNewFile
            // would throw.
            File saved = new File(shadowOf(request).getDestination().getPath());
            saved.getParentFile().mkdirs();
            saved.createNewFile();
        }
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        return launch(Downloads.class, nextStarted());
    }

    /**
     * Sends a down and an up 50 ms apart at the centre of a visible child, which the list handles
     * as a click. getChildAt counts visible children, so a row index only works while that row is
     * on screen.
     */
    static void tap(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void listsFilesNewestNameFirstWithIconsAndOpensThem() throws Exception {
        // The files are created in another order than the expected listing, so the assertions
        // check the screen's own sort by name, descending: c, b, a.
        Downloads screen = openFromMenu("a-report.pdf", "c-notes.txt", "b-photo.JPG");
        RecyclerView list = screen.findViewById(R.id.drawerList);
        String[] titles = {"c-notes.txt", "b-photo.JPG", "a-report.pdf"};
        int[] icons = {R.drawable.icon_file_flat_64, R.drawable.icon_jpg_flat_64, R.drawable.icon_pdf_flat_64};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
            ImageView icon = list.getChildAt(i).findViewById(R.id.imgIcon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        tap(list, 2);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().endsWith("/downloads/a-report.pdf"));

        // With activity checking on, starting an intent that no activity resolves fails, so
        // tapping the txt row gives the "No App" toast. Checking is switched off again so the
        // Settings start below succeeds.
        shadowOf(app).checkActivities(true);
        tap(list, 0);
        assertEquals("No App for this type of file", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity2.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void missingFolderShowsEmptyNote() throws Exception {
        // File.delete fails on a non-empty folder, so the files go first. listFiles returns null
        // when the folder is already missing.
        File dir = new File(MainActivity.downloadsDir);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
        Downloads screen = openFromMenu();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadsListEmpty).getVisibility());
        assertEquals("No data in downloads", ShadowToast.getTextOfLatestToast());
    }
}
