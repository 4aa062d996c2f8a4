package com.elrerel.upload;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the threads of the UploadHandler pool, numbered so they can be told apart.
 */
public class UploadThreadFactory implements ThreadFactory
{
    private final AtomicInteger aantalThreads = new AtomicInteger(0);

    public UploadThreadFactory()
    {
        super();
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        return new Thread(runnable, "UploadThread_" + aantalThreads.incrementAndGet());
    }
}
