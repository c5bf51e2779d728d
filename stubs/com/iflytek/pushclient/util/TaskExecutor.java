package com.iflytek.pushclient.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor push client's missing TaskExecutor: the worker threads that run the
 * client's network tasks (did, bind, the long connection), off the main thread.
 */
public final class TaskExecutor {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
