/*
 * Keeps a shared cache of launcher activities in AppListManager.cachedApps in step with installed
 * packages and tells the server of each change. The action code given at construction picks the
 * work in execute: 0 rebuilds the cache, 1 adds a package's launcher activities, 2 reconciles a
 * package against its current activities, 3 drops a package, 4 resends every cached entry and 5
 * sends one notification with no entry. Additions go through addEntry and are reported with code
 * 1, and removals are reported with code 3.
 */
package com.gartalin.airshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.gartalin.lib.Matchable;
import com.gartalin.lib.Task;

import java.util.ArrayList;
import java.util.List;

class AppListTask implements Task, Matchable {
    public Context mContext;
    public String mPackageName;
    public int action;

    public AppListTask(Context context, String packageName, int action) {
        this.mContext = context;
        this.mPackageName = packageName;
        this.action = action;
    }

    @Override
    public boolean matches(Matchable other) {
        // Two tasks match only when both carry the same non-null package name; the action is not
        // compared, so an add task and a remove task for one package match each other.
        return other instanceof AppListTask && mPackageName != null
                && mPackageName.equals(((AppListTask) other).mPackageName);
    }

    /**
     * The body is empty, so cancelling has no effect on this task.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void execute() {
        switch (action) {
        case 0:
            // The whole cache is replaced by a fresh query, and no per-entry notification is sent
            // for it.
            AppListManager.cachedApps = queryLauncherApps();
            break;
        case 1:
            queryPackage(mContext, mPackageName);
            break;
        case 2:
            refreshPackage(mContext, mPackageName);
            break;
        case 3:
            removePackage(mPackageName);
            break;
        case 4:
            // The cast assumes cachedApps holds an ArrayList of AppEntry.
            for (AppEntry entry : (ArrayList<AppEntry>) AppListManager.cachedApps) {
                AppListManager.notifyServer(entry, 4);
            }
            break;
        case 5:
            AppListManager.notifyServer(null, 5);
            break;
        }
    }

    public void addEntry(AppEntry entry) {
        // Entries whose component is already cached are skipped, so querying a package twice adds
        // and reports each activity only once.
        if (entry != null && !AppListManager.containsActivity(AppListManager.cachedApps, entry.componentName)) {
            AppListManager.cachedApps.add(entry);
            AppListManager.notifyServer(entry, 1);
        }
    }

    public void queryPackage(Context context, String packageName) {
        List<ResolveInfo> labels = AppListManager.queryLauncherActivities(context, packageName);
        PackageManager pm = context.getPackageManager();

        // An empty result leaves the cache untouched and sends nothing.
        if (labels.size() > 0) {
            for (ResolveInfo info : labels) {
                AppEntry entry = AppListManager.createAppInfo(pm, info, null);
                addEntry(entry);
            }
        }
    }

    public void removePackage(String packageName) {
        if (packageName != null) {
            int size = AppListManager.cachedApps.size();
            AppEntry entry;
            // The list is walked from the end so remove(i) only shifts entries already visited;
            // for example, removing index 2 of 4 leaves indices 0 and 1 where they were.
            for (int i = size - 1; i >= 0; i--) {
                entry = (AppEntry) AppListManager.cachedApps.get(i);
                if (packageName.equals(entry.packageName)) {
                    AppListManager.cachedApps.remove(i);
                    AppListManager.notifyServer(entry, 3);
                }
            }
        }
    }

    public void refreshPackage(Context context, String packageName) {
        List<ResolveInfo> labels = AppListManager.queryLauncherActivities(context, packageName);
        int size;
        AppEntry entry;
        ResolveInfo info;

        if (labels.size() > 0) {
            // First pass: cached entries of the package whose component no longer appears in
            // labels are dropped and reported. packageName must be non-null here, since equals is
            // called on it.
            for (int i = AppListManager.cachedApps.size() - 1; i >= 0; i--) {
                entry = (AppEntry) AppListManager.cachedApps.get(i);
                if (packageName.equals(entry.packageName)) {
                    if (!AppListManager.containsLabelActivity(labels, entry.componentName)) {
                        AppListManager.cachedApps.remove(i);
                        AppListManager.notifyServer(entry, 3);
                    }
                }
            }

            // Second pass: every current activity goes through addEntry, which skips those still
            // cached, so only new ones are added and reported.
            size = labels.size();
            for (int i = 0; i < size; i++) {
                info = labels.get(i);
                entry = AppListManager.createAppInfo(context.getPackageManager(), info, null);
                addEntry(entry);
            }
        } else {
            // No launcher activities remain, so every cached entry of the package is dropped, and
            // the server is told of each, as removePackage does.
            AppEntry tmp;
            for (int i = AppListManager.cachedApps.size() - 1; i >= 0; i--) {
                tmp = (AppEntry) AppListManager.cachedApps.get(i);
                if (packageName.equals(tmp.packageName)) {
                    AppListManager.cachedApps.remove(i);
                    AppListManager.notifyServer(tmp, 3);
                }
            }
        }
    }

    public ArrayList<AppEntry> queryLauncherApps() {
        final PackageManager packageManager = mContext.getPackageManager();
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

        // Collect all launcher activities
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // With flags 0 the query uses no extra match flags.
        int flags = 0;
        for (final ResolveInfo info : packageManager.queryIntentActivities(mainIntent, flags)) {
            final String pkg = info.activityInfo.applicationInfo.packageName;
            ComponentName component = new ComponentName(pkg, info.activityInfo.name);
            // A component already collected is not added again, and createAppInfo results of null
            // are dropped.
            boolean find = !AppListManager.containsActivity(apps, component);
            if (find) {
                AppEntry entry = AppListManager.createAppInfo(packageManager, info, component);
                if (entry != null) {
                    apps.add(entry);
                }
            }
        }
        return apps;
    }

}
