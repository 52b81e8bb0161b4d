/*
 * Keeps a static cache of launcher app entries and reports app additions, removals and updates to
 * AirShowService.serverManager. Updates run as AppListTask requests on a background queue that the
 * constructor starts and seeds with action 0. One receiver, registered under three filters,
 * handles package, external-app, locale, configuration and searchables broadcasts. Helper methods
 * resolve launcher activities, build AppEntry records and pick icons through a chain of fallbacks.
 * onDestroy must be called to clear the cache, stop the queue and unregister the receiver.
 */
package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AppListManager {
    /**
     * Static, so every instance shares this list and onDestroy on any one of them empties it.
     */
    static ArrayList<AppEntry> cachedApps = new ArrayList();
    private Context mContext;
    private com.gartalin.lib.PhotoDecoder updateQueue;
    BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);
    protected int mcc;

    public AppListManager(Context context) {
        mContext = context;
        // The queue runs AppListTask requests off the calling thread, in dispatch mode 1.
        updateQueue = new com.gartalin.lib.PhotoDecoder("app_list_update");
        updateQueue.setDispatchMode(1);
        updateQueue.start();
        // Seeds the queue with action 0, which actionName reports as AppAdd.
        enqueueUpdate(null, 0);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        mContext.registerReceiver(packageReceiver, filter);
        IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter
                .addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdCardFilter
                .addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        sdCardFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        sdCardFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // The same receiver object is registered again; a single unregisterReceiver call in
        // onDestroy removes every registration for it.
        mContext.registerReceiver(packageReceiver, sdCardFilter);
        IntentFilter searchFilter = new IntentFilter();
        searchFilter.addAction("android.search.action.SEARCHABLES_CHANGED");
        mContext.registerReceiver(packageReceiver, searchFilter);
        // Captures the mobile country code once, at construction.
        mcc = mContext.getResources().getConfiguration().mcc;
    }

    /**
     * Clears the cache, then cancels pending requests, stops the queue and unregisters the
     * receiver.
     */
    public void onDestroy() {
        cachedApps.clear();
        updateQueue.cancelReqsList();
        updateQueue.exit();
        mContext.unregisterReceiver(packageReceiver);
    }

    public void loadAll() {
        enqueueUpdate(null, 4);
    }

    public void removeAll() {
        enqueueUpdate(null, 5);
    }

    /**
     * Failures such as a missing activity are swallowed, so a bad component name does nothing.
     */
    public void launchApp(String className, String packageName) {
        try {
            Intent backIntent = new Intent(Intent.ACTION_MAIN);
            backIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            backIntent.setComponent(new ComponentName(packageName, className));
            backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContext.startActivity(backIntent);
        } catch (Exception localException) {
        }
    }

    /**
     * A null entry sends only the action name, with label, class, package and icon all null, as
     * used for AppRemoveAll.
     */
    static void notifyServer(AppEntry appEntry, int action) {
        if (AirShowService.serverManager != null) {
            if (appEntry != null) {
                AirShowService.serverManager.sendAppEvent(actionName(action), appEntry.label, appEntry.className,
                        appEntry.packageName, AppEntry.encodeIcon(appEntry.icon));
            } else {
                AirShowService.serverManager.sendAppEvent(actionName(action), null, null, null, null);
            }

        } else {
            Log.i("AppListManager", "sAirShareServer is null");
        }
    }

    /**
     * Maps action codes to event names: 0, 1 and 4 give AppAdd, 3 gives AppRemove, 2 gives
     * AppUpdate and 5 gives AppRemoveAll. Any other code gives an empty string.
     */
    static String actionName(int i) {
        String str = "";
        switch (i) {
        case 0:
        case 1:
        case 4:
            str = "AppAdd";
            break;
        case 3:
            str = "AppRemove";
            break;
        case 2:
            str = "AppUpdate";
            break;
        case 5:
            str = "AppRemoveAll";
        default:
            break;
        }

        return str;
    }

    /**
     * Returns the package's MAIN/LAUNCHER activities, or an empty list when the query yields null.
     */
    static List queryLauncherActivities(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN, null);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        query.setPackage(packageName);
        List result = pm.queryIntentActivities(query, 0);
        return result == null ? new ArrayList() : result;
    }

    /**
     * Matches only on class name, so an activity from another package with the same class name
     * also counts.
     */
    static boolean containsLabelActivity(List labelActivities,
            ComponentName componentName) {
        String className = componentName.getClassName();
        Iterator iterator = labelActivities.iterator();
        while (iterator.hasNext()) {
            if (((ResolveInfo) iterator.next()).activityInfo.name
                    .equals(className))
                return true;
        }

        return false;
    }

    /**
     * Compares full component names, so both package and class must match.
     */
    static boolean containsActivity(
            ArrayList<AppEntry> arrayList, ComponentName componentName) {
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            if (arrayList.get(i).componentName.equals(componentName))
                return true;
        }
        return false;
    }

    /**
     * Returns null when the package manager, resolve info or its activity info is missing.
     * Otherwise a null componentName is built from the activity's package and class.
     */
    static AppEntry createAppInfo(PackageManager packageManager,
            ResolveInfo resolveInfo, ComponentName componentName) {
        AppEntry appInfo = null;
        if (packageManager == null || resolveInfo == null
                || resolveInfo.activityInfo == null) {
            return null;
        }
        if (componentName == null) {
            componentName = new ComponentName(
                    resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name);
        }
        appInfo = new AppEntry();
        appInfo.label = resolveInfo.loadLabel(packageManager).toString();
        // Falls back to the activity class name when no label is available.
        if (appInfo.label == null) {
            appInfo.label = resolveInfo.activityInfo.name;
        }
        appInfo.className = resolveInfo.activityInfo.name;
        appInfo.packageName = resolveInfo.activityInfo.applicationInfo.packageName;

        // Any drawable other than a BitmapDrawable, such as an adaptive icon, is drawn into a
        // bitmap of its own size, or of 48 px where it reports none.
        Drawable icon = getAppIcon(packageManager, resolveInfo);
        if (icon instanceof BitmapDrawable) {
            appInfo.icon = ((BitmapDrawable) icon).getBitmap();
        } else {
            int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
            int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
            appInfo.icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(appInfo.icon));
        }

        appInfo.componentName = componentName;
        return appInfo;
    }

    /**
     * Tries the activity's icon resource from the app's own resources first. If there is none, it
     * tries the application icon, and then the system default icon.
     */
    public static Drawable getAppIcon(
            PackageManager packageManager, ResolveInfo resolveInfo) {
        Resources resource = null;
        try {
            resource = packageManager
                    .getResourcesForApplication(resolveInfo.activityInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
        }
        int resId;
        // When the resources cannot be loaded, or the activity declares no icon resource (id 0),
        // the application icon path is taken.
        if ((resource != null) && (resId = resolveInfo.activityInfo.getIconResource()) != 0) {
            return getDrawableOrDefault(resource, resId);
        }
        Drawable drawable = resolveInfo.activityInfo.applicationInfo
                .loadIcon(packageManager);
        if (drawable == null)
            drawable = getDefaultIcon();
        return drawable;
    }

    /**
     * A missing resource falls through to the system default app icon rather than returning null.
     */
    public static Drawable getDrawableOrDefault(Resources resource, int resId) {
        Drawable result = null;
        try {
            result = resource.getDrawable(resId);
        } catch (Resources.NotFoundException localNotFoundException) {
        }
        return result != null ? result : getDefaultIcon();
    }

    public static Drawable getDefaultIcon() {
        return getDrawableOrDefault(Resources.getSystem(),
                android.R.drawable.sym_def_app_icon);
    }

    /**
     * A task is built for every call; a null packageName is used for the whole-list actions 0, 4
     * and 5.
     */
    void enqueueUpdate(String packageName, int action) {
        AppListTask task = new AppListTask(mContext, packageName, action);
        if (updateQueue.isAlive()) {
            try {
                updateQueue.start();
            } catch (Exception localException) {
            }

        }
        updateQueue.addRequest(task);
    }
}
