/*
 * Keeps a process-wide queue of downloads and a list of listeners behind two lock objects, and
 * runs each queued download on a fixed pool of four threads. The pool is created on the first
 * downloadFile call, together with an OAuth listener registration. downloadFile turns away a
 * second unfinished download with the same identifier, queues and submits the rest, and announces
 * the registration. The runners report progress, failure and completion through the broadcast
 * methods and call downloadCompleted to leave the queue. An OAuth stop clears the queue;
 * onAppClose shuts the pool down and empties both lists, and the next downloadFile then builds a
 * new pool.
 */
package com.elrerel.download;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadHandler {
    private static List<DownloadListener> listeners;
    private static List<Download> downloads;
    private static ExecutorService threadPool;
    private static OAuthHandler oAuthHandler;
    private static final Object downloadsLockObject = new Object();
    private static final Object listenersLockObject = new Object();

    /**
     * Only shouldStop acts: emptying the queue lets those identifiers be requested again, while
     * tasks already submitted keep running.
     */
    private static OAuthListener oAuthListener = new OAuthListener() {
        @Override
        public void canProceed() {
        }
        @Override
        public void shouldStop() {
            synchronized (downloadsLockObject) {
                downloads.clear();
            }
        }
        @Override
        public void shouldForceLogout() {
        }
    };

    static {
        listeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
        downloads = Collections.synchronizedList(new ArrayList<Download>());
    }

    public static void addDownloadListener(DownloadListener downloadListener) {
        synchronized (listenersLockObject) {
            listeners.add(downloadListener);
        }
    }

    /**
     * progress is passed on unchanged; the runner sends the size of the chunk just read, e.g. 8192
     * bytes.
     */
    public static void broadcastDownloadListenerProgress(Download download, int progress) {
        synchronized (listenersLockObject) {
            for (DownloadListener listener : listeners) {
                listener.downloadProgress(download, progress);
            }
        }
    }

    public static void broadcastDownloadFailed(Download download) {
        synchronized (listenersLockObject) {
            for (DownloadListener listener : listeners) {
                listener.fileDownloadFailed(download);
            }
        }
    }

    /**
     * The first listener returning true claims the download, and every later listener gets
     * fileDownloadedButAlreadyHandled instead. With A returning false, B returning true and then
     * C, A and B get fileDownloaded and C gets the already-handled call.
     */
    public static void broadcastDownloadedListenerEvent(Download download) {
        synchronized (listenersLockObject) {
            boolean alreadyHandled = false;
            for (DownloadListener listener : listeners) {
                if(!alreadyHandled) {
                    alreadyHandled = listener.fileDownloaded(download);
                } else {
                    listener.fileDownloadedButAlreadyHandled(download);
                }
            }
        }
        //clear instance because the download is finished
        download.setInstance(null);
    }

    /**
     * Synchronized on the class, so pool creation and submission cannot interleave with the
     * shutdown in onAppClose. A null download is ignored.
     */
    public static synchronized void downloadFile(final Download download) {
        if (threadPool == null) {
            setOAuth();
            threadPool = Executors.newFixedThreadPool(4, new DownloadThreadFactory());
        }
        synchronized (downloadsLockObject) {
            if (downloads != null && download != null) {
                if (!isDownloadInQueueWithDownloadIdentifier(download)) {
                    downloads.add(download);
                    threadPool.submit(new DownloadRunnable(download));
                    broadcastDownloadRegisterListenerEvent(download);
                } else {
                    //clear instance because the download is already being downloaded
                    download.setInstance(null);
                }
            }
        }
    }

    /**
     * remove goes through Download.equals, so it takes out the first entry with an equal
     * identifier, or with none when this one has none.
     */
    public static void downloadCompleted(Download download){
        synchronized (downloadsLockObject) {
            if(downloads != null) {
                downloads.remove(download);
            }
        }
    }

    /**
     * The identifier must be a String because it is cast; a null identifier counts as not queued,
     * so such downloads are never turned away as duplicates.
     */
    public static boolean isDownloadInQueueWithDownloadIdentifier(Download download){
        if(download != null && download.getIdentifier() != null) {
            return isDownloadInQueueWithDownloadIdentifier((String) download.getIdentifier());
        }
        return false;
    }

    public static boolean isDownloadInQueueWithDownloadIdentifier(String downloadIdentifier){
        if(downloadIdentifier != null && !downloadIdentifier.isEmpty()) {
            synchronized (downloadsLockObject) {
                for (Download download : downloads) {
                    // An entry without identifier matches none. A successful entry still in the
                    // list counts as not queued, so the file may be requested again.
                    if (downloadIdentifier.equals(download.getIdentifier()) && !download.isGelukt()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void onAppClose(){
        if(oAuthHandler != null){
            oAuthHandler.removeOAuthListener(oAuthListener);
            oAuthHandler = null;
        }
        // Under the lock downloadFile holds, so it never submits to a pool shut down here.
        synchronized (DownloadHandler.class) {
            if(threadPool != null) {
                threadPool.shutdown();
                threadPool = null;
            }
        }
        synchronized (listenersLockObject) {
            if (listeners != null) {
                listeners.clear();
            }
        }
        if (downloads != null) {
            downloads.clear();
        }
    }

    public static void removeDownloadListener(DownloadListener downloadListener) {
        synchronized (listenersLockObject) {
            if(listeners != null) {
                listeners.remove(downloadListener);
            }
        }
    }

    private static void broadcastDownloadRegisterListenerEvent(Download download) {
        // Called under the downloads lock, so it walks a copy instead of taking the listeners lock,
        // which a listener that queues a download from another broadcast holds.
        for (DownloadListener listener : new ArrayList<>(listeners)) {
            listener.fileRegisterdToBeDownloaded(download);
        }
    }

    /**
     * Takes the class lock that downloadFile already holds, so the reentrant call registers the
     * listener once, until onAppClose resets the handler.
     */
    private static synchronized void setOAuth() {
        if (oAuthHandler == null) {
            oAuthHandler = Factory.getoAuthHandler();
            oAuthHandler.addOAuthListener(oAuthListener);
        }
    }
}
