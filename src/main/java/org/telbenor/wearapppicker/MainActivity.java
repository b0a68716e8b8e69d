/*
 * Lists every launchable installed app in a scrolling watch list so the user can start one.
 * onCreate reads a stored hint counter and starts a worker thread that queries the package manager
 * and builds sorted name and icon lists. The worker then hands off to the UI thread to show them
 * in a WearableRecyclerView. Adapter positions index straight into the sorted "label|package"
 * array. A tap launches that app and closes the activity, a long tap shows the package name, and
 * rotary input scrolls the list.
 */
package org.telbenor.wearapppicker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.InputDeviceCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class MainActivity extends Activity {

    LinearLayout appsViewLayout;
    /**
     * Sized to all installed apps, but only the first launchable-count slots are filled and
     * sorted; the remaining slots stay null.
     */
    String[] installedApkNamesAndPackages;
    /**
     * Raw tables keyed by the same "label|package" strings as installedApkNamesAndPackages, so any
     * sorted entry finds its icon and ApplicationInfo.
     */
    Hashtable htInstalledApkIcons, htInstalledApkApplicationInfo;
    ArrayList<String> arrayListInstalledAppsNames;
    ArrayList<Drawable> arrayListInstalledAppsIcons;
    /**
     * Number of times the list has been shown, persisted under "initialMessageCount" to limit the
     * usage hint.
     */
    int initialMessageCount;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to 0 when nothing has been stored yet.
        initialMessageCount = preferences.getInt("initialMessageCount", 0);
        loadPackagesInBackground();
    }


    void loadPackagesInBackground() {
        Thread t1 = new Thread(new Runnable() {
            public void run() {
                int i = 0;
                int numInstalledApps = 0;
                int numLaunchableApps = 0;
                htInstalledApkIcons = new Hashtable();
                htInstalledApkApplicationInfo = new Hashtable();
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                numInstalledApps = packages.size();
                // Over-allocated because the launchable count is only known after the loop.
                installedApkNamesAndPackages = new String[numInstalledApps];
                for (i = 0; i < numInstalledApps; i++) {
                    ApplicationInfo packageInfo = packages.get(i);
                    if (packageInfo == null)
                        continue;
                    // make sure it is a launch-able app
                    if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                        // Key is label, then "|", then package, e.g. "Alarm|a.b.alarm", so sorting
                        // orders by label first and breaks ties by package name.
                        installedApkNamesAndPackages[numLaunchableApps] = pm.getApplicationLabel(packageInfo).toString() + "|" + packageInfo.packageName;
                        htInstalledApkIcons.put(installedApkNamesAndPackages[numLaunchableApps], pm.getApplicationIcon(packageInfo));
                        htInstalledApkApplicationInfo.put(installedApkNamesAndPackages[numLaunchableApps], packageInfo);
                        numLaunchableApps++;
                    }
                }
                // Only the filled prefix is sorted; the null slots past it would make the
                // natural-order sort throw.
                Arrays.sort(installedApkNamesAndPackages, 0, numLaunchableApps);
                arrayListInstalledAppsNames = new ArrayList(numLaunchableApps);
                arrayListInstalledAppsIcons = new ArrayList(numLaunchableApps);
                for (i = 0; i < numLaunchableApps; i++) {
                    // Cutting at the last "|" gives the whole label, since a package name holds no "|".
                    arrayListInstalledAppsNames.add(installedApkNamesAndPackages[i].substring(0, installedApkNamesAndPackages[i].lastIndexOf("|")));
                    // Icons are fetched in sorted key order, so icon and name lists line up by
                    // index.
                    arrayListInstalledAppsIcons.add((Drawable) htInstalledApkIcons.get(installedApkNamesAndPackages[i]));
                }
                // The recycler view is built on the UI thread because views may only be touched
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInstalledAppsRecyclerView();
                    }
                });

            }
        });
        t1.start();

    }

    /**
     * With an empty or null name list it falls back to the installed-app list. That path returns
     * without drawing anything if the loaded list is also empty.
     */
    void showAppsRecyclerView(ArrayList iconList, ArrayList nameList) {

        if (nameList == null || nameList.size() == 0) {
            showInstalledAppsRecyclerView();
            return;
        }

        // Get the recycler view.
        setContentView(R.layout.packages_recyclerview_layout);
        appsViewLayout = findViewById(R.id.appsViewLayout);

        // Initialize the recycler view.
        WearableRecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEdgeItemsCenteringEnabled(true);
        recyclerView.setLayoutManager(new WearableLinearLayoutManager(this));

        // Specify the adapter.
        recyclerView.setAdapter(new MyRecyclerViewAdapter(
                this,
                iconList,
                nameList,
                new MyRecyclerViewAdapter.AdapterCallback() {
                    @Override
                    public void onItemClicked(Integer menuPosition) {
                        // The clicked position indexes the sorted array directly, which only
                        // matches because the adapter lists were built in that same order.
                        String nameAndPackage = installedApkNamesAndPackages[menuPosition];
                        ApplicationInfo selectedPackageInfo = (ApplicationInfo) htInstalledApkApplicationInfo.get(nameAndPackage);
                        PackageManager packageManager = getPackageManager();
                        // The launch intent is fetched again at tap time, and a null result leaves
                        // the picker open with a toast.
                        Intent intentToLaunchApp = packageManager.getLaunchIntentForPackage(selectedPackageInfo.packageName);
                        if (intentToLaunchApp == null)
                            Toast.makeText(MainActivity.this, "Cannot launch app", Toast.LENGTH_LONG).show();
                        else {
                            try {
                                startActivity(intentToLaunchApp);
                            } catch (Exception e) {
                                Toast.makeText(MainActivity.this, "Cannot launch app", Toast.LENGTH_LONG).show();
                            }
                            // Finishes after any launch attempt, including one that threw, so the
                            // picker closes either way.
                            finish();
                        }
                    }
                    @Override
                    public void onItemLongClicked(Integer position) {
                        String nameAndPackage = installedApkNamesAndPackages[position];
                        ApplicationInfo selectedPackageInfo = (ApplicationInfo) htInstalledApkApplicationInfo.get(nameAndPackage);
                        Toast.makeText(MainActivity.this, selectedPackageInfo.packageName, Toast.LENGTH_LONG).show();
                    }
                }
            )
        );
        // Focus lets the list receive the rotary generic motion events handled below.
        recyclerView.requestFocus();


        recyclerView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // With a scale factor of 64 px, an axis value of 1.0 becomes scrollBy(0, -64).
                if (event.getAction() == MotionEvent.ACTION_SCROLL &&
                        event.isFromSource(InputDeviceCompat.SOURCE_ROTARY_ENCODER)) {
                    // Don't forget the negation here
                    float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL) *
                            ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                    ViewConfiguration.get(MainActivity.this), MainActivity.this);
                    // Swap these axes if you want to do horizontal scrolling instead
                    v.scrollBy(0, Math.round(delta));
                    return true;
                }
                // Unhandled events return false so default handling still applies.
                return false;
            }
        });
    }



    /**
     * Entry point after loading. It does nothing until the worker has produced at least one
     * launchable app.
     */
    void showInstalledAppsRecyclerView() {
        if (arrayListInstalledAppsNames == null || arrayListInstalledAppsNames.size() == 0)
            return;

        showAppsRecyclerView(arrayListInstalledAppsIcons, arrayListInstalledAppsNames);

        // The counter starts at 0, so the hint appears on the first three displays, while the
        // stored count keeps rising afterward.
        if (initialMessageCount < 3) {
            Toast.makeText(MainActivity.this, "Tap to launch, long tap for package name", Toast.LENGTH_LONG).show();
        }
        initialMessageCount++;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("initialMessageCount", initialMessageCount);
        // commit writes synchronously, so the new count is stored before the method returns.
        editor.commit();
    }
}
