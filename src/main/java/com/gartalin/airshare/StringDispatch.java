package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class StringDispatch implements ListenerVisitor {

    final BaseServer owner;
    final String msg;

    StringDispatch(BaseServer s, String msg) {
        this.owner = s;
        this.msg = msg;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onError(msg);
    }
}
