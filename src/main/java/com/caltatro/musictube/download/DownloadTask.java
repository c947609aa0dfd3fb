/*
 * Downloads one track's video into a file in its folder and reports to the manager through
 * onEvent. onPlayReady picks a quality and clip and starts a DownloadThread. When the saved
 * quality matches, it continues after the bytes already on disk. The thread's events update the
 * entry's byte counts and state, and data is appended to disk once at least 512 KB is buffered.
 * The end of a download is reported as event 1350 with a result: 0 for success, 4 when the file is
 * too big, 5 when space is short, and 9 or 10 for errors. release stops the thread and detaches
 * the manager, after which events are ignored.
 */
package com.caltatro.musictube.download;

import app.codec.ByteWriter;
import app.codec.DownloadListener;
import app.codec.DownloadThread;
import app.codec.FileUtil;
import app.codec.Logger;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.playing.PlaybackListener;
import com.caltatro.musictube.views.playing.VideoLoader;
import com.google.gdata.data.youtube.VideoEntry;

import java.util.Vector;

public final class DownloadTask implements DownloadListener, PlaybackListener {

    /**
     * STATE_QUEUED and STATE_ERROR are also written into entry.trackNumber, where the manager
     * reads 9 as failed.
     */
    final int STATE_NONE = 0;
    final int STATE_QUEUED = 1;
    final int STATE_ACTIVE = 2;
    final int STATE_COMPLETE = 3;
    final int STATE_ERROR = 9;
    final int STATE_STOPPED = 10;
    int state;
    Track entry;
    MainActivity activity;
    VideoLoader playbackView;
    /**
     * Buffered bytes are appended to disk once the writer holds at least this many.
     */
    final int CHUNK_SIZE = 512 * 1024;
    /**
     * The free-space check runs once, on the first chunk written.
     */
    boolean sizeChecked = false;

    // about the location & internal file name
    String directory;
    String fileName;
    /**
     * Set by the manager when video.mp4 already has bytes; cleared if the chosen quality differs
     * from the saved one.
     */
    boolean resumeFromCache = false;

    DownloadListener managerListener;

    public DownloadTask(MainActivity activity, Track entry, String directory,
            String fileName, DownloadListener listener, boolean resume) {
        this.activity = activity;
        this.entry = entry;
        this.directory = directory;
        this.fileName = fileName;
        this.managerListener = listener;
        this.resumeFromCache = resume;
        this.state = STATE_NONE;
    }

    /**
     * Only a task not yet complete is cancelled and set to STATE_ERROR, which makes onPlayReady,
     * onError and onEvent ignore later calls.
     */
    public final void release() {
        if (this.state < STATE_COMPLETE) {
            this.state = STATE_ERROR;
            try {
                if (connection != null) {
                    connection.cancel();
                    connection = null;
                }
            } catch (Throwable ex) {
            }
        }
        managerListener = null;
        playbackView = null;
    }

    @Override
    protected final void finalize() throws Throwable {
        playbackView = null;
        managerListener = null;
        entry = null;
        Logger.log("---DownloadTask destroyed");
        super.finalize();
    }

    @Override
    public final void onResult(Track v, VideoEntry s, String e) {
    }

    @Override
    public final void onError(int errorCode) {
        if (this.state != STATE_ERROR) {
            entry.isExplicit = true;
            state = STATE_STOPPED;
            this.managerListener.onEvent(this,
                    1350,
                    errorCode, entry);
        }
    }

    @Override
    public final void onPlayReady(Track v) {
        if (this.state != STATE_ERROR) {
            Vector<String> clips = v.keywords;
            Vector<String> qualities = v.tags;
            if (clips != null && clips.size() > 0) {
                int levelToDownload = AppContext.getInstance().pickBestQualityIndex(v);
                String quality = qualities.elementAt(levelToDownload);
                String clip = clips.elementAt(levelToDownload);
                entry.isExplicit = true;
                state = STATE_ACTIVE;

                Logger.log("BEST DOWNLOAD QUALITY: " + quality);

                DownloadThread conn = new DownloadThread(this, clip);
                // Resumes only when the saved quality label, kept in releaseDate, equals the new
                // one; the bytes on disk are passed to setSizeLimit.
                if (resumeFromCache && entry.discNumber > 0 && entry.releaseDate != null) {
                    if (entry.releaseDate.compareTo(quality) == 0) {
                        conn.setSizeLimit(entry.discNumber);
                    } else {
                        // another quality starts the file again
                        resumeFromCache = false;
                        entry.discNumber = 0;
                        FileUtil.deleteFile(directory, fileName);
                    }
                }
                // Saved so that a later resume can compare it.
                entry.releaseDate = quality;

                conn.setRetrying(true);
                conn.startDownload();
                connection = conn;
            }
        }
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    DownloadThread connection = null;

    @Override
    public final void onEvent(Object src, int eventCode, int value, Object data) {
        // Released or detached tasks ignore every event.
        if (this.state == STATE_ERROR || managerListener == null) {
            return;
        }

        // network down
        if (eventCode == 10) {
            state = STATE_STOPPED;
            // has failed
            entry.isExplicit = true;
            entry.trackNumber = STATE_ERROR;

            Logger.log("==============ERROR download FILE: NETWORK DOWN");

            managerListener.onEvent(this,
                    1350,
                    10, entry);
        }

        // download started, value is the size to download
        if (eventCode == 5) {
            // When resuming, value is only the remainder, so the total is the bytes already on
            // disk plus value. For example, 2 MB on disk plus 3 MB remaining gives a 5 MB total.
            if (resumeFromCache && entry.discNumber > 0) {
                entry.discCount = entry.discNumber + value;
                managerListener.onEvent(this, 1349,
                        0, entry);
            } else {

                entry.discCount = value;
                managerListener.onEvent(this, 1349,
                        0, entry);

                // file too big while an ad session is active
                if (activity.isAdSessionActive()
                        && entry.discCount > 600 * 1024 * 1024) {
                    managerListener.onEvent(this,
                            1350,
                            4, entry);
                    return;
                }
            }
            entry.isExplicit = true;
        }

        if (eventCode == 9) {
            state = STATE_STOPPED;
            entry.isExplicit = true;
            entry.trackNumber = STATE_ERROR;
            Logger.log("==============ERROR download FILE");
            managerListener.onEvent(this,
                    1350, 9, entry);
        }

        // progress
        if (eventCode == 2) {
            entry.trackNumber = 2;
            entry.isExplicit = true;
            ByteWriter writer = (ByteWriter) data;
            // baseBytes records the bytes on disk before the current buffer. Each flush moves it
            // forward, so that discNumber equals baseBytes plus the buffered bytes. It is -1 until
            // the first chunk, which takes the bytes already on disk.
            if (baseBytes < 0) {
                baseBytes = entry.discNumber;
            }
            entry.discNumber = baseBytes + writer.getSize();

            // After a flush the writer is reset, so its size restarts at zero while baseBytes
            // holds what was written. With 2 MB on disk, a 512 KB buffer makes discNumber 2.5 MB,
            // and baseBytes moves to that.
            if (writer != null && writer.getSize() >= CHUNK_SIZE) {
                writeChunk(writer.getBuffer(), writer.getSize());
                baseBytes = entry.discNumber;
                writer.reset();
                // Passes the progress event on to the manager with the same value and data.
                managerListener.onEvent(this, 2,
                        value, data);
            }
        }

        // the last portion (empty when the last read already flushed it)
        if (eventCode == 3 && (value > 0 || baseBytes > 0)) {
            entry.discNumber = baseBytes + value;
            // the total is what arrived (an unknown length was reported as 1)
            entry.discCount = entry.discNumber;
            // save the last portion
            writeChunk((byte[]) data, value);
            entry.isExplicit = true;
            managerListener.onEvent(this,
                    1350,
                    0, entry);
            state = STATE_COMPLETE;
        }
    }

    //
    // if there is no space to put the file, tell user to delete some file
    //
    private void writeChunk(byte[] buffer, int len) {
        // Requires free space of the total size in MB plus 64 MB: a 100 MB total needs 164 MB
        // free. If space is short, the chunk is not written and result 5 is reported.
        if (!sizeChecked) {
            sizeChecked = true;
            long size = entry.discCount / (1024 * 1024);
            if (AppContext.getInstance().getFreeStorageMb() < size + 64) {
                managerListener.onEvent(this,
                        1350,
                        5, entry);
                return;
            }
        }
        FileUtil.appendBytes(buffer, 0, len, directory,
                fileName);
    }

    int baseBytes = -1;

    @Override
    public final void onScript(String s) {
    }
}
