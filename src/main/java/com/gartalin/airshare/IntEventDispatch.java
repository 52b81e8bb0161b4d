package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class IntEventDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int event;

    IntEventDispatch(BaseServer s, int event) {
        this.owner = s;
        this.event = event;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onVolumeChanged(owner.id, event);
    }
}
