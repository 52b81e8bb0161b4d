/*
 * Carries a MatrixInfo update: visit casts each listener to EventAdapter and calls onMatrixUpdate
 * with the info alone, without the owner's id.
 */
package com.gartalin.airshare;

import com.gartalin.lib.ListenerVisitor;

class InfoDispatch implements ListenerVisitor {

    final BaseServer owner;
    final MatrixInfo info;

    InfoDispatch(BaseServer s, MatrixInfo info) {
        this.owner = s;
        this.info = info;
    }

    @Override
    public void visit(Object object) {
        deliver((EventAdapter) object);
    }

    public void deliver(EventAdapter l) {
        l.onMatrixUpdate(info);
    }
}
