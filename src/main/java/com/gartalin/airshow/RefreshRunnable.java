/*
 * Re-applies the activity's current view type by passing it to onViewTypeChanged with 0.
 */
package com.gartalin.airshow;

class RefreshRunnable implements Runnable {
    final AirShowActivity activity;

    RefreshRunnable(AirShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Reads the view type when the runnable runs, not when it is created.
        int i = this.activity.playState.viewType;
        this.activity.onViewTypeChanged(i, 0);
    }
}
