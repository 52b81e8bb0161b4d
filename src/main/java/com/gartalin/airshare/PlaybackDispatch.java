/*
 * Carries transfer progress: visit casts each listener to EventAdapter and calls
 * onTransferProgress with the owning server's id, the media type, the percent complete and the
 * open flag, passed through unchanged from the caller.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class PlaybackDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int type;
    final int percent;
    final boolean open;

    PlaybackDispatch(BaseServer s, int type, int percent, boolean open) {
        this.owner = s;
        this.type = type;
        this.percent = percent;
        this.open = open;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onTransferProgress(owner.id, type, percent, open);
    }
}
