package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class TwoIntDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int ms;
    final int total;

    TwoIntDispatch(BaseServer s, int ms, int total) {
        this.owner = s;
        this.ms = ms;
        this.total = total;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onSeek(owner.id, ms, total);
    }
}
