/*
 * Holds header key/value strings parsed from a message and renders them back as "key:value" lines.
 */
package com.gartalin.airshare;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class MessageBundle {

    /**
     * Replaced wholesale by parseMessage with the parsed header map.
     */
    Map values = new HashMap();

    public String getString(String key) {
        return (String) values.get(key);
    }

    @Override
    public String toString() {
        // Example: entries {Type=Event} render as "Type:Event\n"; line order follows HashMap
        // iteration, not insertion.
        StringBuffer sb = new StringBuffer(256);

        Iterator itr = values.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            sb.append((String) entry.getKey()).append(":").append((String) entry.getValue());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns null when parseHeaders returns null, so callers must check before use.
     */
    static MessageBundle parseMessage(String message) {
        HashMap headers = FileUtils.parseHeaders(message);
        MessageBundle bundle = null;
        if (headers != null) {
            bundle = new MessageBundle();
            bundle.values = headers;
        }
        return bundle;
    }
}
