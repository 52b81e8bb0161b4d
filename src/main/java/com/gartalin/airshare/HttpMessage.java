/*
 * Holds one HTTP-style request line and its headers, reads them from a stream with parse, and
 * writes them back out with toString. parse reads the request line and then header lines with
 * readLine until an empty line, and records Content-Length as an int. The caller passes the
 * scratch buffer to parse, so its size caps the length of any single line. parseHeaders applies a
 * similar key:value split to a string that has already been read.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 该类用于解析和打包HTTP格式的消息（请求行与头部字段）
 */
public final class HttpMessage {
    /** 请求方法 */
    public String method;
    /** 请求URL路径 */
    public String path;
    /** 使用的HTTP的版本 */
    public String version;
    /** 头部字段 */
    public Map headers;
    /** 保存本次推送的content-length字段的值,用于指定传输的长度 */
    public int contentLength = -1;

    public HttpMessage(){
        headers = new HashMap();
    }

    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    @Override
    public String toString() {
        // Writes "method path version" and then one key:value line per header, each ending in
        // CRLF, with no space after the colon and no closing blank line. Header order follows the
        // HashMap's iteration order.
        StringBuffer sb = new StringBuffer(256);
        sb.append(method).append(" ").append(path).append(" ").append(version);
        sb.append("\r\n");
        for (Iterator iter = headers.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append((String) entry.getKey()).append(":").append(
                (String) entry.getValue());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public static HttpMessage parse(InputStream is, byte[] tempBuffer)
            throws IOException {

        String line = readLine(is, tempBuffer);

        // An empty first line, which includes a stream that has already ended, means there is no
        // message, so parse returns null.
        if (line.length() == 0) {
            return null;
        }

        HttpMessage response = new HttpMessage();
        // The request line is split on its first and last space, so a path with spaces stays
        // whole. For example, "GET /a b HTTP/1.1" gives method GET, path "/a b" and version
        // HTTP/1.1.
        response.method = line.substring(0, line.indexOf(" "));
        response.path = line.substring(line.indexOf(" ") + 1, line
                .lastIndexOf(" "));
        response.version = line.substring(line.lastIndexOf(" ") + 1);
        Map headers = response.headers;
        while (true) {
            line = readLine(is, tempBuffer);
            if (line.equals("")) {
                break;
            }
            // The limit of 2 keeps any later colons in the value. For example, "Host: x:80" gives
            // the key "Host" and the value "x:80".
            String[] parts = line.split(":", 2);
            if (parts.length == 1) {
                // A line with no colon is stored as a header with an empty value.
                headers.put(parts[0], "");
            } else {
                headers.put(parts[0], parts[1].trim());
            }
            if(parts[0].equalsIgnoreCase("Content-Length")){
                response.contentLength = Integer.parseInt(parts[1].trim());
            }

        }

        return response;
    }

    public final static String readLine(InputStream is, byte[] tempBuffer)
            throws IOException {
        int bytePos = 0;
        boolean isR = false;
        int c;
        try {
            // Reads one byte at a time and stops at CRLF or at end of stream. A CR that is not
            // followed by LF is written back into the buffer before the next byte, so only the
            // CRLF pair is dropped.
            while ((c = is.read()) != -1) {
                if (c == '\r') {
                    isR = true;
                    continue;
                }
                if (isR) {
                    if (c == '\n') {
                        break;
                    }
                    tempBuffer[bytePos++] = '\r';
                    isR = false;
                }
                tempBuffer[bytePos++] = (byte) c;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            Log.w("HTTP", "Header length is too large:" + ex
                    + "\r\n" + new String(tempBuffer, 0, tempBuffer.length,
                            "UTF-8")); 
            throw ex;
        }
        // The bytes are decoded as UTF-8. A CR that is still pending when the stream ends is not
        // included.
        return new String(tempBuffer, 0, bytePos, "UTF-8");
    }

    public static Map parseHeaders(String data) {
        Map headers = new HashMap();
        int begin, tmp, colon;
        // Each pass takes the text from begin up to the next colon as the key, and the text after
        // the colon up to the line end as the value. Because begin resumes at the newline, each
        // key is trimmed.
        for (begin = tmp = 0; (colon = data.indexOf(":", tmp)) != -1;) {
            String key = data.substring(begin, colon);
            tmp = colon + 1;
            int end;
            boolean isR = false;
            // end tracks the index just past the last non-CR character. A LF stops the scan, with
            // a preceding CR excluded from the value. A final line with no newline runs to the end
            // of the string.
            for (end = -1; tmp < data.length(); tmp++) {
                if (data.charAt(tmp) == '\r') {
                    isR = true;
                } else if (data.charAt(tmp) == '\n') {
                    if (isR) {
                        // Worked example: in "A: 1\r\nB:2", the colon is at 1, '\r' is at 4 and
                        // '\n' is at 5, so end = 4, the value " 1" trims to "1", and parsing
                        // resumes at 5.
                        end = tmp - 1;
                    } else {
                        end = tmp;
                    }
                    break;
                } else {
                    end = tmp + 1;
                }
            }
            // A colon with nothing after it ends the parse, and that key is dropped.
            if (end == -1) {
                break;
            }
            String value = data.substring(colon + 1, end);

            begin = tmp;
            headers.put(key.trim(), value.trim());
        }
        return headers;
    }
}
