/*
 * Carries a play request: visit casts each listener to EventAdapter and calls onPlay with the
 * owning server's id, the media type and the TrackInfo describing what to open.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class ObjectDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int type;
    final TrackInfo info;

    ObjectDispatch(BaseServer s, int type, TrackInfo info) {
        this.owner = s;
        this.type = type;
        this.info = info;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onPlay(owner.id, type, info);
    }
}
