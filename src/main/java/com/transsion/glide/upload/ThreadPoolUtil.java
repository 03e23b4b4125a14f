/*
 * Holds one static, unbounded executor for background work such as uploads, exposed through
 * submit, execute and two size queries.
 */
package com.transsion.glide.upload;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {
    private ThreadPoolUtil() {
    }

    /**
     * Shared counter for thread names, touched only inside the synchronized newThread, so names
     * run GateWay-0, GateWay-1 and so on.
     */
    private static int poolIndex = 0;
    //线程池核心线程数
    private static final Integer CORE_POOL_SIZE = 0;
    //线程池最大线程数
    private static final Integer MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;
    //任务队列
    private static final SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
    //普通线程池
    private static final ThreadPoolExecutor threadPool;

    static {
        //初始化普通线程池
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 60L,
                TimeUnit.SECONDS, queue, new ThreadFactory() {
            // With zero core threads and a SynchronousQueue, each task goes straight to an idle
            // thread or a new one is started with no upper limit. Threads idle for 60 seconds
            // exit.
            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("GateWay-" + poolIndex++);
                return t;
            }
        });
    }

    /**
     * 执行callable
     */
    public static Future<?> submit(Callable<?> c) {

        return threadPool.submit(c);
    }

    /**
     * 执行runnable
     */
    public static Future<?> submit(Runnable r) {
        return threadPool.submit(r);
    }

    /**
     * runnable 直接使用execute 方法
     */
    public static void execute(Runnable command) {
        threadPool.execute(command);
    }

    /**
     * 当前线程池线程数
     */
    public static int getSize() {
        // Counts threads alive in the pool, idle ones included, unlike getActiveCount.
        return threadPool.getPoolSize();
    }

    public static int getActiveCount() {
        return threadPool.getActiveCount();
    }
}
