/*
 * Carries a seek request: visit casts each listener to EventAdapter and calls onSeek with the
 * owning server's id, the media type and the target position.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class TwoIntDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int type;
    final int position;

    TwoIntDispatch(BaseServer s, int type, int position) {
        this.owner = s;
        this.type = type;
        this.position = position;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onSeek(owner.id, type, position);
    }
}
