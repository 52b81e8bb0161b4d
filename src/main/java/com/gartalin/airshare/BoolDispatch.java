package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class BoolDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int progress;
    final boolean bool;

    BoolDispatch(BaseServer s, int time, boolean b) {
        this.owner = s;
        this.progress = time;
        this.bool = b;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onRepeatChanged(owner.id, progress, bool);
    }
}
