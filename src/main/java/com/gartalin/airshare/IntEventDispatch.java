/*
 * Carries a volume change: visit casts each listener to EventAdapter and calls onSetVolume with
 * the owning server's id and the requested volume value.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class IntEventDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int volume;

    IntEventDispatch(BaseServer s, int volume) {
        this.owner = s;
        this.volume = volume;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onSetVolume(owner.id, volume);
    }
}
