/*
 * Carries a pause request: visit casts each listener to EventAdapter and calls onPause with the
 * owning server's id, the type and the pause flag.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class BoolDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int type;
    final boolean pause;

    BoolDispatch(BaseServer s, int type, boolean pause) {
        this.owner = s;
        this.type = type;
        this.pause = pause;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onPause(owner.id, type, pause);
    }
}
