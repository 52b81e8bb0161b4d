/*
 * Parses a block of "name:value" lines from a stream into a string map with typed getters. The
 * block ends at the first empty line. readLine collects bytes up to a newline or end of stream in
 * the caller's buffer and decodes them as UTF-8. parseHeaders splits each line at its first colon
 * and records the ContLen value as contentLength. Keys and values are stored untrimmed, so lookups
 * need the exact name.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 请求头键值映射
 */
public final class RequestHeaders {
    /**
     * Raw keys and values exactly as sent, including any space after the colon.
     */
    Map headers = new HashMap();

    /**
     * Stays 0 when the block has no ContLen line.
     */
    int contentLength = 0;

    public String getString(String name) {

        return (String) headers.get(name);
    }

    public String getString(String name, String defValue) {
        String v = (String) headers.get(name);
        return v == null ? defValue : v;
    }

    public int getInt(String name, int defValue) {
        String v = (String) headers.get(name);
        // Integer.parseInt does not trim, so a stored value such as " 5" throws
        // NumberFormatException.
        return v != null ? Integer.parseInt(v) : defValue;
    }

    public float getFloat(String name, float defValue) {
        String v = (String) headers.get(name);
        return v != null ? Float.parseFloat(v) : defValue;
    }

    public boolean getBoolean(String name, boolean defValue) {
        String v = (String) headers.get(name);
        return v != null ? Boolean.parseBoolean(v) : defValue;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(256);

        Iterator it = headers.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            buf.append((String) entry.getKey()).append(":").append(
                    (String) entry.getValue());
            buf.append("\n");
        }
        return buf.toString();
    }

    static RequestHeaders parseHeaders(InputStream input, byte[] headerCache)
            throws IOException {
        RequestHeaders reqHeaders = new RequestHeaders();

        Map headers = reqHeaders.headers;

        while (true) {
            String line = RequestHeaders.readLine(input, headerCache);
            // End of stream also yields "", so a truncated block ends the same way a blank line
            // does.
            if (line.equals("")) {
                break;
            }

            // Attempt to parse a name-value pair
            String tokens[] = line.split(":", 2);
            if (tokens.length != 2) {
                throw new RuntimeException("Bad header line:" + line);
            }

            headers.put(tokens[0], tokens[1]);
            if ("ContLen"
                    .equals(tokens[0])) {
                reqHeaders.contentLength = Integer.parseInt(tokens[1].trim());
            }
        }

        String len = (String) headers.get("ContLen");
        // Returns null only when no header line was read; headers without ContLen keep
        // contentLength 0.
        if (len != null) {
            reqHeaders.contentLength = Integer.parseInt(len.trim());
        } else if (headers.isEmpty()) {
            Log.d("AShareRequest", "No header");
            reqHeaders = null;
        }
        return reqHeaders;
    }

    static final String readLine(InputStream input, byte[] header)
            throws IOException {

        try {
            int len = 0;
            while (true) {
                int b = input.read();
                // The newline is left out of the result, but a preceding carriage return stays in
                // the line.
                if (b == -1 || b == '\n') {
                    break;
                }
                header[len++] = (byte) b;
            }
            return new String(header, 0, len, "UTF-8");
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w("AShareRequest", "Header length is too large:" + e + "\r\n"
                    + new String(header, 0, header.length, "UTF-8"));
            throw e;
        }
    }
}
