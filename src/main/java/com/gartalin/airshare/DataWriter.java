/*
 * Receives one transfer body at a time for a ShareServer. begin empties the server's data
 * directory and prepares either an in-memory buffer (type 0) or a file named after the last path
 * segment. readBody copies socket bytes into that target and reports percent progress. isComplete,
 * takeByteCache and takeFile then hand the result over. Calls must run in the order begin, one or
 * more readBody calls, isComplete, then the take method that matches the type; cancel discards
 * whatever is open and deletes the partial file.
 */
package com.gartalin.airshare;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DataWriter {

    private FileOutputStream fileStream;
    private ExposedByteArrayOutputStream byteCache;

    /**
     * totalSize is the length declared to begin; receivedSize grows across readBody calls until
     * the two are equal.
     */
    private int totalSize;
    private int receivedSize;

    private String fileName;
    private int type;

    private File file;

    private ShareServer server;

    public DataWriter(ShareServer server) {
        this.server = server;
    }

    public void cancel() {
        // Each step is skipped when its field is null, so cancel works before begin or when called
        // twice.
        if (byteCache != null) {
            try {
                byteCache.close();
            } catch (IOException e) {
                Log.d("DataOutStream", "Close byte stream " + e.toString());
            }
            byteCache = null;
        }

        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
                Log.d("DataOutStream", "Close file stream " + e.toString());
            }
            fileStream = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }

        totalSize = 0;
        receivedSize = 0;
        fileName = null;
    }

    public boolean begin(String path, int length, int type) {
        totalSize = length;
        fileName = path;
        receivedSize = 0;

        this.type = type;
        // Runs before the target is created, so the previous transfer's file in dataDir is deleted
        // first.
        clearDir();

        if (type == 0) {
            // Pre-sized to the declared length; this branch always returns true.
            byteCache = new ExposedByteArrayOutputStream(totalSize);
        } else {
            file = createFile(fileName);
            try {
                fileStream = new FileOutputStream(file);
            } catch (Exception e) {
                Log.w("DataOutStream", "Can't create file" + e.toString());
                // On open failure the file object is deleted and dropped, and false tells the
                // caller that nothing was prepared.
                file.delete();
                file = null;
                return false;
            }
        }

        return true;
    }

    public boolean readBody(InputStream input, byte[] cache, int total,
            boolean open) throws IOException {
        // An empty body succeeds without any progress report.
        if (total == 0) {
            return true;
        }

        final int requested = total;
        boolean ok = true;
        boolean succ = false;
        // Starting at -100 makes the first pass report, because any percent of 0 or more exceeds
        // -100 + 5.
        int read = -100;// allocated for first progress

        long time = 0;

        OutputStream output;
        if (byteCache == null) {
            output = fileStream;
        } else {
            output = byteCache;
        }

        while (total > 0) {
            int length = cache.length;
            if (total <= cache.length) {
                length = total;
            }

            // Computed from the bytes received before this read. The long cast keeps receivedSize
            // * 100 from overflowing int, which would happen at about 21.5 MB.
            int percent = (int) ((long) receivedSize * 100
                    / totalSize);
            long now = SystemClock.uptimeMillis();
            // A report is sent when the percent has moved more than 5 points past the last report
            // or more than 1000 ms have passed, but never twice for the same value. Example: last
            // report 10 at 300 ms, so 14 is skipped and 16 is reported.
            if ((percent > read + 5 || now > time + 1000) && percent != read) {
                read = percent;
                time = now;
                server.reportProgress(
                        type, read, open);
            } else {
                // keep the last reported percent as the reference
                percent = read;
            }

            int cnt = input.read(cache, 0, length);
            // A result of 0 or -1 ends the body early with false; the data received so far stays
            // in the target.
            if (cnt <= 0) {
                Log.w("DataOutStream", "<==Read Body error ret: " + cnt
                        + ",Now " + receivedSize + " vs " + requested);
                return false;
            }

            if (output != null) {
                try {
                    output.write(cache, 0, cnt);
                } catch (IOException e) {
                    ok = false;
                    Log.d("DataOutStream", "Write stream error" + e.toString());
                }
            }

            total -= cnt;
            receivedSize += cnt;
            read = percent;
        }

        // The loop always reports on its first pass, so a final report follows with the closing
        // figure, e.g. 100 once receivedSize reaches totalSize.
        if (read >= 0) {
            int percent = (int) ((long) receivedSize * 100
                    / totalSize);
            server.reportProgress(type, percent, open);
        }

        if (output != null && ok) {
            succ = true;
        }

        return succ;
    }

    public boolean isComplete() {
        boolean succ = false;
        // A short transfer returns false and leaves the file stream open for cancel to close and
        // delete.
        if (receivedSize == totalSize) {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    Log.d("DataOutStream", "Close file stream " + e.toString());
                }
            }
            succ = true;
        }
        return succ;
    }

    public String getFileName() {
        return fileName;
    }

    public ByteArrayInputStream takeByteCache() {
        // Available only in byte mode. The field is cleared so that a later cancel does not close
        // the buffer that was handed over.
        ByteArrayInputStream cache = byteCache.toByteArrayInputStream();
        byteCache = null;
        return cache;
    }

    public File takeFile() {
        if (file != null) {
            // setReadable(true, false) grants read access to everyone, not just the owner.
            // Clearing the field keeps cancel from deleting the file, but the next begin's
            // clearDir still removes it.
            file.setReadable(true, false);
        }
        File f = file;
        file = null;
        return f;
    }

    private File createFile(String downloadedPath) {
        // Only the name is kept, e.g. "a/b/c.apk" becomes dataDir/c.apk.
        File src = new File(downloadedPath);
        File dest = new File(server.dataDir, src.getName());
        return dest;
    }

    /**
     * Deletes every file in the data directory.
     */
    private void clearDir() {
        File dir = server.dataDir;
        File[] list = dir.listFiles();
        // listFiles returns null for a missing or unreadable directory, in which case nothing is
        // deleted.
        if (list != null) {
            for (File f : list) {
                f.delete();
            }
        }
    }
}
