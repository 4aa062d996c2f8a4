package com.elrerel.defaultClasses;

/**
 * The thread in which BaseHandler.startCall runs a call.
 */
public class StartCallThread extends Thread {

    public StartCallThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }
}
