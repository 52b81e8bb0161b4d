package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class ObjectDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int event;
    final TrackInfo obj;

    ObjectDispatch(BaseServer s, int event, TrackInfo obj) {
        this.owner = s;
        this.event = event;
        this.obj = obj;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onTrackChanged(owner.id, event, obj);
    }
}
