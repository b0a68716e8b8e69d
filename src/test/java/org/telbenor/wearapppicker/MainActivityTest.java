/*
 * Robolectric tests for the picker activity. A shadow package manager is filled with fake apps
 * before each test, and each app gets a distinct icon drawable that the test keeps for identity
 * checks. The activity is then started and the main looper is pumped until the background load
 * adds the list. The tests check sorting, filtering, launching, long-press package toasts, the
 * first-run hint counter and rotary-crown scrolling.
 */
package org.telbenor.wearapppicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HINT = "Tap to launch, long tap for package name";

    ShadowPackageManager packageManager;
    HashMap<String, Drawable> icons = new HashMap<>();
    MainActivity activity;
    RecyclerView list;

    @Before
    public void installApps() {
        packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install("com.example.zebra", "Zebra", true);
        install("com.example.tools", "Tools | Pro", true);
        install("com.example.alarm", "Alarm", true);
        // This package gets no launcher resolve info, so it must not appear in the list.
        install("com.example.service", "Background", false);
        // The picker's own package gets only an icon; it is launchable through its real manifest,
        // which is why "Wear App Picker" appears among the expected labels.
        setIcon(BuildConfig.APPLICATION_ID, "Wear App Picker");
    }

    void install(String packageName, String label, boolean launchable) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(packageInfo);
        setIcon(packageName, label);
        if (launchable) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            resolveInfo.activityInfo.name = packageName + ".Main";
            // The launcher intent matches on the package, which is how a single app is made
            // launchable or, later, unlaunchable.
            packageManager.addResolveInfoForIntent(launcherIntent(packageName), resolveInfo);
        }
    }

    void setIcon(String packageName, String label) {
        // The colour is the label's hash, so icons for different labels are separate objects that
        // assertSame can tell apart.
        icons.put(label, new ColorDrawable(label.hashCode()));
        packageManager.setApplicationIcon(packageName, icons.get(label));
    }

    static Intent launcherIntent(String packageName) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
    }

    /** Starts the picker, waits for the background load to show the list, and lays the list out. */
    void startPicker() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 1000 times at 10 ms each, about 10 seconds, idling the main looper each
        // time so posted UI work from the loader can run.
        for (int wait = 0; wait < 1000 && activity.findViewById(R.id.recyclerview) == null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An extra second of idling lets the RecyclerView finish layout so that view holders exist
        // for the visible rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list = (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    View row(int position) {
        // Returns null for rows that are not laid out, so callers must only use visible positions.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startShowsTheListLayout() throws InterruptedException {
        startPicker();
        assertNotNull(activity.findViewById(R.id.appsViewLayout));
        assertNotNull(list);
    }

    @Test
    public void listShowsLaunchableAppsSortedByLabelWithIcons() throws InterruptedException {
        startPicker();
        // Expected labels in ascending order: Background is absent because it is not launchable,
        // and "Tools | Pro" sorts before "Wear..." because 'T' precedes 'W'.
        String[] labels = {"Alarm", "Tools | Pro", "Wear App Picker", "Zebra"};
        assertEquals(labels.length, list.getAdapter().getItemCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) row(i).findViewById(R.id.label)).getText().toString());
            assertSame(icons.get(labels[i]), ((ImageView) row(i).findViewById(R.id.icon)).getDrawable());
        }
    }

    @Test
    public void tapLaunchesTheAppAndClosesThePicker() throws InterruptedException {
        startPicker();
        // Row 3 is "Zebra" in the sorted order.
        row(3).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.zebra", started.getComponent().getPackageName());
        assertTrue(activity.isFinishing());

        startPicker();
        // The resolve info is removed after the list has loaded, so row 0 still shows Alarm, but
        // launching it now fails.
        packageManager.removeResolveInfosForIntent(launcherIntent("com.example.alarm"), "com.example.alarm");
        row(0).performClick();
        assertEquals("Cannot launch app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longTapShowsThePackageName() throws InterruptedException {
        startPicker();
        assertTrue(row(1).performLongClick());
        assertEquals("com.example.tools", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hintShowsOnTheFirstThreeListDisplays() throws InterruptedException {
        for (int display = 1; display <= 4; display++) {
            startPicker();
            // Toast counts build up across restarts within the test, so on the fourth display the
            // count stays at 3 while the stored counter reaches 4.
            assertEquals(Math.min(display, 3), ShadowToast.shownToastCount());
            assertEquals(display, PreferenceManager.getDefaultSharedPreferences(activity).getInt("initialMessageCount", 0));
        }
        assertTrue(ShadowToast.showedToast(HINT));
    }

    @Test
    public void crownScrollsTheList() throws InterruptedException {
        // The ten extra apps make the list taller than the screen so that it can scroll.
        for (int i = 0; i < 10; i++)
            install("com.example.app" + i, "App " + i, true);
        startPicker();
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A negative scroll axis value from a rotary encoder should move the list down, giving a
        // positive vertical offset.
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, -1f);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        // A true result means the activity consumed the crown event instead of ignoring it.
        assertTrue(activity.dispatchGenericMotionEvent(event));
        assertTrue(list.computeVerticalScrollOffset() > 0);
    }
}
