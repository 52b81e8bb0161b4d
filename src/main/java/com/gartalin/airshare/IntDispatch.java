/*
 * Carries a stop-playback request: visit casts each listener to EventAdapter and calls
 * onStopPlayback with the owning server's id and the media type.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class IntDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int type;

    IntDispatch(BaseServer s, int type) {
        this.owner = s;
        this.type = type;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onStopPlayback(owner.id, type);
    }
}
