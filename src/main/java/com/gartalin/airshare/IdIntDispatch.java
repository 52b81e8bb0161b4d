/*
 * Carries a server-state change: visit casts each listener to EventAdapter and calls onServerState
 * with the owning server's id and the state code.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class IdIntDispatch implements ListenerVisitor {

    final BaseServer owner;
    final int state;

    IdIntDispatch(BaseServer s, int state) {
        this.owner = s;
        this.state = state;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onServerState(owner.id, state);
    }
}
