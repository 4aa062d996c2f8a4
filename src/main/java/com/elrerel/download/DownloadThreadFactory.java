package com.elrerel.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the threads of the DownloadHandler pool, numbered so they can be told apart.
 */
public class DownloadThreadFactory implements ThreadFactory {
    private final AtomicInteger aantalThreads = new AtomicInteger(0);

    public DownloadThreadFactory() {
        super();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "DownloadThread_" + aantalThreads.incrementAndGet());
    }
}
