/*
 * Serves one TCP connection from a phone with two threads. The reader parses each request with
 * RequestHeaders and routes REQ:DATA to handleData and REQ:ACTION to handleAction. Every reply and
 * event is built as a text block and passed to enqueue, and the writer thread sends the blocks in
 * order. A block queued by sendApp is followed on the wire by its binary payload. The queue's
 * monitor guards the stop and close flags. end() runs from both threads, closes the connection
 * only once, and then tells the server the client has left.
 */
package com.gartalin.airshare;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

final class ShareSession {
    /**
     * Outgoing text blocks in send order. It also serves as the lock for mStopped, mClosed and
     * wake-ups between the reader, the writer and end().
     */
    private LinkedList queue;
    /**
     * Maps a queued header string to the bytes the writer must send right after it. The map is
     * accessed under the sendBuffer lock.
     */
    private HashMap pendingData;
    private Socket socket;
    private OutputStream output;
    private BufferedInputStream input;
    /**
     * Set under the queue lock but read without it by the loop threads and by ReadThread and
     * WriteThread to decide whether an IO error is worth logging.
     */
    boolean mStopped;
    /**
     * Set only by end(), so the socket close and onClientExit happen once per session.
     */
    private boolean mClosed;
    /**
     * Set by the Cache header on a photo DATA request, or by a ShowCache action. handleData passes
     * its inverse to readBody.
     */
    private boolean showingCache;
    /**
     * Scratch space used only on the reader thread, for both header lines and body chunks. Its
     * size caps the length of a header line.
     */
    private final byte[] buffer;
    /**
     * Reused builder for outgoing blocks, and the lock for pendingData.
     */
    private final StringBuffer sendBuffer;   
    final ShareServer server;   
    private final DataWriter fileReceiver;

    public ShareSession(ShareServer dms, Socket socket) throws IOException {
        server = dms;
        buffer = new byte[8192];
        sendBuffer = new StringBuffer(256);
        queue = new LinkedList();
        pendingData = new HashMap();

        this.socket = socket;
        output = this.socket.getOutputStream();
        input = new BufferedInputStream(this.socket.getInputStream());

        fileReceiver = new DataWriter(dms);
    }

    /**
     * Drops anything still queued and closes the socket, so a blocked read fails and both threads
     * leave and call end(). mClosed is left false, so end() still closes the streams and notifies
     * the server.
     */
    public void stop() {
        synchronized (queue) {
            mStopped = true;
            queue.clear();
            queue.notifyAll();

            try {
                if (!this.socket.isClosed())
                    this.socket.close();
            } catch (Exception ex) {
                Log.w("AShareServImpl", "Exception:", ex);
            }
        }
    }

    /**
     * Called by ReadThread and by WriteThread when their loops finish. The first caller does the
     * close, and the second sees mClosed and does nothing.
     */
    void end() {
        boolean closing = false;
        synchronized (queue) {
            // Lets the writer send what is still queued, such as the last reply to a phone that
            // has finished sending.
            for (int i = 0; i < 10 && !mStopped && !queue.isEmpty(); i++) {
                try {
                    queue.wait(100);
                } catch (InterruptedException ex) {
                }
            }
            if (!mClosed) {
                mClosed = true;
                mStopped = true;
                queue.clear();
                queue.notifyAll();

                try {
                    input.close();
                    output.close();
                    if (!this.socket.isClosed())
                        this.socket.close();
                } catch (Exception ex) {
                    Log.w("AShareServImpl", "Exception:", ex);
                }
                closing = true;
            }
        }
        // Outside the queue's lock: the server holds its own lock while it stops a session.
        if (closing) {
            server.onClientExit(this);
        }
    }

    void start() {
        // The writer starts first, so it is already waiting when the reader queues the first
        // reply.
        Thread thdOut = new WriteThread(this);
        Thread thdIn = new ReadThread(this);
        thdOut.start();
        thdIn.start();
    }

    /**
     * Builds one event block that ends in a blank line. For example, sendEvent("Video", "Stop",
     * null) queues "REQ:Event\nType:Video\nEvent:Stop\n\n". params is appended as given, so it
     * must end its own lines.
     */
    void sendEvent(String type, String eventType, String params) {
        String resp;
        synchronized (sendBuffer) {
            sendBuffer.setLength(0);
            sendBuffer.append("REQ:Event").append('\n');
            if (type != null) {
                sendBuffer.append("Type:").append(type).append('\n');
            }
            sendBuffer.append("Event:").append(eventType).append('\n');
            if (params != null) {
                sendBuffer.append(params);
            }
            sendBuffer.append('\n');
            resp = sendBuffer.toString();
        }
        enqueue(resp);
    }

    void sendApp(String type, String app, String mActivityName,
            String mPackageName, byte[] mAppContent) {
        String resp;
        synchronized (sendBuffer) {
            sendBuffer.setLength(0);
            // FileLen tells the phone how many raw bytes follow the blank line. It is 0 when there
            // is no payload.
            int contentLen = mAppContent == null ? 0 : mAppContent.length;
            sendBuffer.append("REQ:Send").append('\n');
            sendBuffer.append("Send:").append(type).append('\n');
            sendBuffer.append("Type:").append("Apps").append('\n');
            if (app != null) {
                sendBuffer.append("AppName:").append(app).append('\n');
            }
            if (mActivityName != null) {
                sendBuffer.append("ActivityName:").append(mActivityName)
                        .append('\n');
            }
            if (mPackageName != null) {
                sendBuffer.append("PackageName:").append(mPackageName).append(
                        '\n');
            }
            sendBuffer.append("FileLen:").append(String.valueOf(contentLen)).append('\n');
            sendBuffer.append("\n");
            resp = sendBuffer.toString();
            if (mAppContent != null)
                pendingData.put(resp, mAppContent);
        }
        enqueue(resp);
    }
    
    /**
     * Anything queued after a stop is dropped without notice.
     */
    void enqueue(String data) {
        synchronized (queue) {
            if (!mStopped) {
                queue.add(data);
                queue.notifyAll();
            }
        }
    }

    /**
     * Takes the head of the queue, writes it and its payload, if any, flushes, and only then
     * removes it. The removal comes last so the queue stays non-empty while a block is still being
     * sent.
     */
    void writeLoop() throws IOException {
        String resp = null;
        while (true) {
            synchronized (queue) {
                while (!mStopped) {
                    // Left queued until it is sent, so end() also waits for a reply in flight.
                    resp = (String) queue.peek();
                    if (resp != null) {
                        break;
                    }
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // Checked again outside the lock: stop() or end() may have run while the thread
            // waited, and then nothing more is written.
            if (mStopped)
                break;
            // Text blocks go out as UTF-8 and payload bytes follow unchanged.
            byte[] respData = resp.getBytes("UTF-8");
            output.write(respData);

            byte[] pends;
            // sendApp puts the payloads under the same lock on its own thread.
            synchronized (sendBuffer) {
                pends = (byte[]) pendingData.remove(resp);
            }
            if (pends != null) {
                output.write(pends, 0, pends.length);
            }

            output.flush();
            synchronized (queue) {
                // Removes the block just sent and wakes end() so it can see whether the queue has
                // drained.
                queue.poll();
                queue.notifyAll();
            }
        }
    }
    
    void handleAction(RequestHeaders headers) {
        // Missing Type or Action headers become empty strings, so the comparisons below never see
        // null.
        String deviceType = headers.getString("Type", "");
        String action = headers.getString("Action", "");
        String resp = null;
        // 媒体类型：1 音乐，3 视频，4 APK，5 应用，6 文档
        int playType = -1;
        // Types outside this list, such as Photo, keep playType -1.
        if (deviceType.equals("Video")) {
            playType = 3;
        } else if (deviceType.equals("Music")) {
            playType = 1;
        } else if (deviceType.equals("APK")) {
            playType = 4;
        } else if (deviceType.equals("Apps")) {
            playType = 5;
        } else if (deviceType.equals("DOCUMENT")) {
            playType = 6;
        }

        // LastReply and ServState answer at once and skip all type-specific handling.
        if ("LastReply".equals(action)) {
            enqueue("REPLY:200" + "\n" + "\n");
        } else if ("ServState".equals(action)) {
            PlayerStatus st = new PlayerStatus();
            // The owner fills the status object, which is then sent as "REPLY:200" followed by
            // describe()'s lines and a blank line.
            server.owner.getServerState(st);
            String response = null;
            synchronized (sendBuffer) {
                sendBuffer.setLength(0);
                sendBuffer.append("REPLY:200").append('\n');
                sendBuffer.append(st.describe());
                sendBuffer.append('\n');
                response = sendBuffer.toString();
            }
            enqueue(response);
        } else {
            // Stop, OpenFile and OpenWebPage run for any Type. The type branches below then send
            // the reply.
            if ("Stop".equals(action)) {
                server.owner.stopPlayback(playType);
            } else if ("OpenFile".equals(action)) {
                server.owner.openFile(playType);
            } else if("OpenWebPage".equals(action)){
                String webPage = headers.getString("Value", "");
                // An empty Value opens nothing but is still acknowledged.
                if (!webPage.equals("")){
                    server.owner.openWebPage(webPage);
                }
            }
            if (deviceType.equals("Video") || deviceType.equals("Music")) {

                boolean isVideo = deviceType.equals("Video");
                String fileName = headers.getString("FileName");
                String value = headers.getString("Value");
                String extraAction = "";
                if ("Play".equals(action)) {
                    TrackInfo ti = new TrackInfo();

                    ti.path = fileName;
                    // The title is the part after the last '/', for example "a.mp4" from
                    // "/sdcard/a.mp4". It is left unset when the name has no slash or ends in one.
                    int p = fileName.lastIndexOf('/');
                    if (p >= 0 && p + 1 < fileName.length())
                        ti.title = fileName.substring(p + 1);
                    // A non-numeric Value throws NumberFormatException. It leaves readLoop,
                    // ReadThread logs it, and the session ends.
                    ti.duration = value == null ? 0
                            : Integer.parseInt(value);
                    server.owner.play(playType,ti);
                } else if ("Pause".equals(action)) {
                    boolean isPause = Boolean.parseBoolean(value);
                    server.owner.pause(playType, isPause);
                } else if ("GetPlayingInfo".equals(action)) {
                    int[] values = new int[3];
                    // The owner fills values in the order duration, position, playing flag, and
                    // they are written back in that order.
                    server.owner.getPlayingInfo(playType, values);
                    extraAction = "Type:" + deviceType + "\n"
                            + "ExtraAction" + ":" + action + "\n"
                            + "Duration" + ":" + values[0] + "\n"
                            + "Position" + ":" + values[1] + "\n"
                            + "Playing" + ":" + values[2] + "\n";
                } else if ("SetVolume".equals(action)) {
                    int volume = Integer.parseInt(value);
                    server.owner.setVolume(volume);
                } else if ("GetVolume".equals(action)) {
                    int[] vol = new int[1];
                    server.owner.getVolume(vol);
                    extraAction = "Type:" + deviceType + "\n"
                            + "ExtraAction" + ":" + action + "\n"
                            + "VolumeInfo" + ":" + vol[0] + "\n";
                } else if ("Seek".equals(action)) {
                    int position = Integer.parseInt(value);
                    server.owner.seek(playType, position);
                } else if ("ScaleMode".equals(action) && isVideo) {
                    server.owner.setScaleMode(value);
                } else if ("PlayURL".equals(action)) {
                    // PlayURL opens the given path as video, media type 3, or music, media type 1.
                    server.openPath(isVideo ? 3 : 1, fileName);
                }
                String out = null;
                synchronized (sendBuffer) {
                    sendBuffer.setLength(0);
                    // The reply's blank line comes before the extra lines, so GetPlayingInfo and
                    // GetVolume details follow "REPLY:200\n\n". Other actions add nothing, because
                    // extraAction stays "".
                    sendBuffer.append("REPLY:200").append('\n').append('\n');
                    if (extraAction != null) {
                        sendBuffer.append(extraAction);
                    }
                    out = sendBuffer.toString();
                }
                enqueue(out);
            } else if (deviceType.equals("Photo")) {
                if (action.equals("ShowCache")) {
                    if (!showingCache)
                        showingCache = true;
                    String fileName = headers.getString("FileName");
                    // A missing cached photo gets REPLY:404, and the early return skips the
                    // REPLY:200 below.
                    if (!server.showCachedFile(fileName)) {
                        resp = "REPLY:404" + "\n" + "\n";
                        enqueue(resp);
                        return;
                    }
                } else if (action.equals("Stop")) {
                    server.owner.stopPlayback(0);
                } else if (action.equals("PlayURL")) {
                    String fileName = headers.getString("FileName");
                    server.openPath(0, fileName);
                } else if (action.equals("UpdateMatrix")) {
                    // Builds the matrix from this request's headers, so any field not sent returns
                    // to its default.
                    server.owner.updateMatrix(new MatrixInfo(headers));
                }
                String out = "REPLY:200" + '\n' + '\n';
                enqueue(out);
            } else if (deviceType.equals("Apps")) {
                if (action.equals("Play")) {
                    String mActivityName = headers
                            .getString("ActivityName");
                    String mPackageName = headers
                            .getString("PackageName");
                    server.owner.openApp(mActivityName,
                            mPackageName);
                } else if (action.equals("GetAppInfos")) {
                    server.owner.getAppInfos();
                }
                String out = "REPLY:200" + '\n' + '\n';
                enqueue(out);
            } else {
                // Unknown types and actions are still acknowledged with REPLY:200.
                String out = "REPLY:200" + '\n' + '\n';
                enqueue(out);
            }
        }
    }

    /**
     * Receives one chunk of a file. A request with FileName cancels any transfer in progress and
     * starts a new one sized by FileLen. Each chunk is read with readBody. A finished Photo goes
     * to the server's byte cache, and any other finished file goes to onFileDownloaded. Exactly
     * one reply is queued per request: 500 on failure or OutOfMemoryError, otherwise 200.
     */
    void handleData(RequestHeaders headers) throws IOException {
        String fileName = headers.getString("FileName");
        String type = headers.getString("Type");
        boolean fileCache = "Photo".equals(type);
        String resp = "REPLY:200" + '\n' + '\n';
        try {
            if (fileName != null) {
                fileReceiver.cancel();
                int contentLen = headers.getInt("FileLen", 0);
                if (fileCache) {
                    fileReceiver.begin(fileName, contentLen, 0);
                    showingCache = headers.getString("Cache") != null;
                    String c1 = headers.getString("Cache1");
                    String c2 = headers.getString("Cache2");
                    // Prunes the server's photo cache down to this file and the two entries named
                    // by Cache1 and Cache2. For example, with {a, b, c, d} cached, FileName=a and
                    // Cache1=b, entries c and d are removed.
                    synchronized (server.fileCache) {
                        for (Iterator iter = server.fileCache.iterator(); iter
                                .hasNext();) {
                            CacheEntry ce = (CacheEntry) iter.next();
                            if (ce.key.equals(fileName)) {
                                continue;
                            }
                            if (ce.key.equals(c1) || ce.key.equals(c2)) {
                                continue;
                            }
                            iter.remove();
                        }
                    }
                } else {
                    showingCache = false;
                    // Types other than Photo, APK and DOCUMENT cancel the previous transfer but do
                    // not begin a new one.
                    if ("APK".equals(type)) {
                        fileReceiver.begin(fileName, contentLen,
                                4);
                    } else if ("DOCUMENT".equals(type)) {                
                            fileReceiver.begin(fileName, contentLen,
                                    6);
                    }
                }
            }
            // Reads the number of body bytes given by the request's content length from the same
            // input stream, so the next header parse starts right after this body.
            boolean success = fileReceiver.readBody(input, buffer,
                    headers.contentLength, !showingCache);
            // Only a complete transfer is handed on. A successful partial chunk is acknowledged
            // with 200 and waits for the next DATA request.
            if (success && fileReceiver.isComplete()) {
                if (fileCache) {
                    server.cacheFile(fileReceiver.getFileName(), fileReceiver
                            .takeByteCache(), showingCache);
                } else {
                    server.onFileDownloaded(
                            fileReceiver.getFileName(), type,
                            fileReceiver.takeFile());
                }
            }
            if (!success) {
                resp = "REPLY:500" + '\n' + '\n';
            }
        } catch (OutOfMemoryError ex) {
            Log.w("AShareServImpl", "Process data outofmemory", ex);
            resp = "REPLY:500" + '\n' + '\n';
        }        
        enqueue(resp);
    }

    void readLoop() throws IOException {
        RequestHeaders headers;
        while (true) {
            // A null result, meaning the stream ended or sent an empty line, ends the loop.
            // ReadThread then calls end().
            headers = RequestHeaders.parseHeaders(input, buffer);
            if (headers == null) {                
                break;
            }
            String type = headers.getString("REQ");
            // A request without a REQ header ends the whole session, not only that request.
            if (type == null) {
                Log.d("AShareServImpl", "Type is empty");
                break;
            }

            // REQ values other than DATA and ACTION are skipped without a reply.
            if (type.equals("DATA")) {
                handleData(headers);
            } else if (type.equals("ACTION")) {
                handleAction(headers);
            }
        }
    }
}
