package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class IntDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int progress;

    IntDispatch(BaseServer s, int progress) {
        this.owner = s;
        this.progress = progress;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onBufferChanged(owner.id, progress);
    }
}
