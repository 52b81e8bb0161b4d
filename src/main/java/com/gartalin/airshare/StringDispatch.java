/*
 * Carries a scale-mode change: visit casts each listener to EventAdapter and calls onScaleMode
 * with the mode string only, without the owner's id.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class StringDispatch implements ListenerVisitor {

    final BaseServer owner;
    final String mode;

    StringDispatch(BaseServer s, String mode) {
        this.owner = s;
        this.mode = mode;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onScaleMode(mode);
    }
}
