package com.elrerel.image;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maakt de threads voor de thread pool van de ImageManager, genummerd zodat ze herkenbaar zijn.
 */
public class ImageThreadFactory implements ThreadFactory
{
	private final AtomicInteger aantalThreads = new AtomicInteger(0);

	public ImageThreadFactory()
	{
		super();
	}

	@Override
	public Thread newThread(Runnable runnable)
	{
		return new Thread(runnable, "ImageThread_" + aantalThreads.incrementAndGet());
	}
}
