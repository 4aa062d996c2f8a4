/*
 * Queues uploads on a one-thread executor and relays their progress and outcome to registered
 * UploadListener objects. uploadFile lazily creates the pool and an OAuth listener, and rejects an
 * upload whose identifier is already queued. Otherwise it records the upload, submits an
 * UploadRunnable for it and announces it. The runnable reports back through the broadcast methods,
 * and the status broadcast finishes an upload by dropping its instance and removing it from the
 * list. One lock object guards the upload list and another guards the listener list. The class
 * lock orders pool creation in uploadFile against shutdown in onAppClose. An OAuth stop signal
 * empties the upload list but leaves submitted tasks running.
 */
package com.elrerel.upload;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.oAuth.OAuthHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadHandler
{
    /**
     * With a single thread, uploads run one at a time in submission order.
     */
    private static final int maxAllowedActiveThreads = 1;
    private static ExecutorService threadPool;
    private static List<UploadListener> listeners = Collections.synchronizedList(new ArrayList<UploadListener>());
    /**
     * Holds uploads that have been registered but not yet reported finished; duplicate identifiers
     * are checked against this list.
     */
    private static List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private static final Object uploadsLockObject = new Object();
    private static final Object listenersLockObject = new Object();
    private static OAuthHandler oAuthHandler;

    private static OAuthListener oAuthListener = new OAuthListener()
    {
        @Override
        public void shouldStop()
        {
            synchronized (uploadsLockObject)
            {
                uploads.clear();
            }
        }

        @Override
        public void canProceed()
        {

        }

        @Override
        public void shouldForceLogout()
        {

        }
    };

    public static void addUploadListener(UploadListener uploadListener)
    {
        synchronized (listenersLockObject)
        {
            listeners.add(uploadListener);
        }
    }

    /**
     * uploadedBytes is the size of the chunk just written, not a running total.
     */
    public static void broadcastUploadListenerProgress(Upload upload, int uploadedBytes)
    {
        synchronized (listenersLockObject)
        {
            for (UploadListener listener : listeners)
            {
                listener.uploadProgress(upload, uploadedBytes);
            }
        }
    }

    public static void broadcastUploadListenerStatus(Upload upload)
    {
        synchronized (listenersLockObject)
        {
            for (UploadListener listener : listeners)
            {
                if (upload.isSuccessful())
                {
                    listener.uploadSuccesful(upload);
                }
                else
                {
                    listener.uploadFailure(upload, upload.getRemainingUploadSize());
                }
            }
        }

        // Once listeners hear the outcome, the upload leaves the list, so an upload with the same
        // identifier can be queued again.
        upload.setInstance(null);
        removeUploadWithIdentifier(upload.getIdentifier());
    }

    public static void broadcastUploadListenerTotalUploadSize(Upload upload, int totalBytesToBeUploaded)
    {
        synchronized (listenersLockObject)
        {
            for (UploadListener listener : listeners)
            {
                listener.uploadAboutToBegin(upload, totalBytesToBeUploaded);
            }
        }
    }

    public static boolean isUploadInQueueWithUploadIdentifier(Upload upload)
    {
        boolean inQueue = false;

        // A null upload or a null identifier counts as not queued, so uploads without an
        // identifier are never rejected as duplicates.
        if (upload != null && upload.getIdentifier() != null)
        {
            synchronized (uploadsLockObject)
            {
                for (Upload currentUpload : uploads)
                {
                    if (upload.getIdentifier().equals(currentUpload.getIdentifier()))
                    {
                        inQueue = true;
                        break;
                    }
                }
            }
        }


        return inQueue;
    }

    public static synchronized void uploadFile(Upload upload)
    {
        if (upload != null)
        {
            // Pool and OAuth listener are created on the first upload, once under the class lock.
            // After onAppClose the next upload creates them again.
            if (UploadHandler.threadPool == null)
            {
                setOAuth();
                UploadHandler.threadPool = Executors.newFixedThreadPool(maxAllowedActiveThreads, new UploadThreadFactory());
            }
            synchronized (uploadsLockObject)
            {
                // Runs while holding uploadsLockObject, and the check takes the same lock again,
                // which Java permits because monitors are reentrant.
                if (!isUploadInQueueWithUploadIdentifier(upload))
                {
                    uploads.add(upload);
                    UploadHandler.threadPool.submit(new UploadRunnable(upload));
                    broadcastUploadRegisterListenerEvent(upload);
                }
                else
                {
                    // A duplicate is neither sent nor announced to listeners; only its instance
                    // reference is released.
                    upload.setInstance(null);
                }
            }
        }
    }

    public static void onAppClose()
    {
        if (oAuthHandler != null)
        {
            oAuthHandler.removeOAuthListener(oAuthListener);
            oAuthHandler = null;
        }

        // Under the lock uploadFile holds, so it never submits to a pool shut down here.
        synchronized (UploadHandler.class)
        {
            if (threadPool != null)
            {
                // shutdown lets tasks already submitted finish; an upload queued later goes to a
                // new pool that uploadFile creates.
                threadPool.shutdown();
                threadPool = null;
            }
        }

        if (listeners != null)
        {
            synchronized (listenersLockObject)
            {
                listeners.clear();
            }
        }

        if (uploads != null)
        {
            synchronized (uploadsLockObject)
            {
                uploads.clear();
            }
        }
    }

    public static void removeUploadListener(UploadListener uploadListener)
    {
        synchronized (listenersLockObject)
        {
            listeners.remove(uploadListener);
        }
    }

    public static void removeUploadWithIdentifier(Object uploadIdentifier)
    {
       synchronized (uploadsLockObject)
        {
            for (Upload upload: uploads)
            {
                // Objects.equals lets a null identifier match a queued upload whose identifier is
                // also null, and only the first match is removed.
                if (Objects.equals(upload.getIdentifier(), uploadIdentifier)) {

                    uploads.remove(upload);
                    break;
                }
            }
        }
    }

    private static void broadcastUploadRegisterListenerEvent(Upload upload)
    {
        // Called under the uploads lock, so it walks a copy instead of taking the listeners lock,
        // which a listener that queues an upload from another broadcast holds.
        for (UploadListener listener : new ArrayList<>(listeners))
        {
            listener.fileRegisterdToBeUploaded(upload);
        }
    }

    /**
     * Shares the class lock with uploadFile, its only caller, so the handler is fetched and the
     * listener is added at most once per pool.
     */
    private synchronized static void setOAuth()
    {
        if (oAuthHandler == null)
        {
            oAuthHandler = Factory.getoAuthHandler();
            oAuthHandler.addOAuthListener(oAuthListener);
        }

    }
}
