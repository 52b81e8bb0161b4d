/*
 * Turns package and configuration broadcasts into AppListManager.enqueueUpdate calls: a package
 * name with 1 for added or now available, 2 for changed, 3 for removed or unavailable, or a null
 * name with 0 for a full rescan.
 */
package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Queues the AppListTask action that fits each broadcast that AppListManager registers.
 */
final class PackageChangeReceiver extends BroadcastReceiver {
    final AppListManager manager;

    PackageChangeReceiver(AppListManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // The data of these intents is a package: URI, whose scheme-specific part is the bare
            // package name.
            manager.enqueueUpdate(intent.getData().getSchemeSpecificPart(), 1);
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            manager.enqueueUpdate(intent.getData().getSchemeSpecificPart(), 2);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            manager.enqueueUpdate(intent.getData().getSchemeSpecificPart(), 3);
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
            String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            boolean available = Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action);
            // A null package list queues nothing, since the null check is part of the loop
            // condition.
            for (int i = 0; packages != null && i < packages.length; i++) {
                manager.enqueueUpdate(packages[i], available ? 1 : 3);
            }
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            // Only a new mobile country code can change the labels.
            int mcc = context.getResources().getConfiguration().mcc;
            // manager.mcc keeps the last code seen, so a configuration change with the same code
            // queues nothing.
            if (mcc != manager.mcc) {
                manager.mcc = mcc;
                manager.enqueueUpdate(null, 0);
            }
        } else {
            // Locale and searchables changes: scan again.
            manager.enqueueUpdate(null, 0);
        }
    }
}
