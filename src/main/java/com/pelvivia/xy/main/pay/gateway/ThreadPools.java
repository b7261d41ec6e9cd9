/*
 * Hands out process-wide WorkerPool singletons: fixed pools of three, five and two threads, plus
 * single-thread pools cached by name. The default pool is the one stored under DEFAULT_POOL_NAME.
 * Each getter creates its pool on first use under its own lock, so concurrent callers get the same
 * instance. A WorkerPool builds its ThreadPoolExecutor on the first execute and builds it again
 * after a shutdown, so a stopped pool still accepts work.
 */
package com.pelvivia.xy.main.pay.gateway;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    public static final String DEFAULT_POOL_NAME = "DEFAULT_SINGLE_POOL_NAME";

    private static Object mediumLock = new Object();
    private static WorkerPool mediumPool;

    private static WorkerPool twoPool = null;
    private static Object twoLock = new Object();

    private static WorkerPool threePool = null;
    private static Object threeLock = new Object();

    /**
     * Entries are never removed, so each distinct name keeps its own pool for the life of the
     * process.
     */
    private static Map<String, WorkerPool> namedPools = new HashMap<>();
    private static Object namedLock = new Object();

    public static WorkerPool getThreePool() {
        synchronized (threeLock) {
            if(threePool == null) {
                threePool = new WorkerPool(3, 3, 5);
            }
            return threePool;
        }
    }

    public static WorkerPool getMediumPool() {
        synchronized (mediumLock) {
            if(mediumPool == null) {
                mediumPool = new WorkerPool(5, 5, 5);
            }
            return mediumPool;
        }
    }

    public static WorkerPool getTwoPool() {
        synchronized (twoLock) {
            if(twoPool == null) {
                twoPool = new WorkerPool(2, 2, 5);
            }
            return twoPool;
        }
    }

    public static WorkerPool getDefaultPool() {
        return getNamedPool(DEFAULT_POOL_NAME);
    }

    /**
     * Tasks sent under the same name run one at a time in submission order, since the pool has one
     * thread and a FIFO queue.
     */
    public static WorkerPool getNamedPool(String name) {
        synchronized (namedLock) {
            WorkerPool pool = namedPools.get(name);
            if(pool == null) {
                pool = new WorkerPool(1, 1, 5);
                namedPools.put(name, pool);
            }
            return pool;
        }
    }

    public static class WorkerPool {
        private int corePoolSize;
        private int maxPoolSize;
        private long keepAliveMillis;

        private ThreadPoolExecutor executor;
        private WorkerPool(int corePoolSize, int maxPoolSize, long keepAliveMillis) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveMillis = keepAliveMillis;
        }

        public synchronized void execute(Runnable runnable) {
            if(runnable == null) {
                return;
            }
            // With an unbounded queue and core equal to max, extra tasks wait in the queue instead
            // of adding threads. AbortPolicy rejects a task only if the executor is shut down at
            // the moment execute is called.
            if( executor == null || executor.isShutdown() ) {
                executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                        keepAliveMillis,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy() );
            }
            executor.execute(runnable);
        }

        public synchronized void remove2(Runnable runnable){
            // Acts unless the executor has terminated. Only tasks still waiting in the queue can
            // be removed, matched by equals against the Runnable given to execute.
            if( executor != null && !( executor.isShutdown() && !executor.isTerminating() ) ){
                executor.getQueue().remove(runnable);
            }
        }

        public synchronized boolean isQueued(Runnable runnable) {
            if( executor == null || ( executor.isShutdown() && !executor.isTerminating() ) ){
                return false;
            }

            return executor.getQueue().contains(runnable);
        }

        /**
         * shutdownNow interrupts running tasks and drops queued ones; the next execute builds a
         * new executor.
         */
        public void stop() {
            if( executor == null || ( executor.isShutdown() && !executor.isTerminating() ) ){
                return;
            }
            executor.shutdownNow();
        }

        public synchronized void shutdown() {
            if( executor == null || ( executor.isShutdown() && !executor.isTerminating() ) ){
                return;
            }
            executor.shutdownNow();
        }
    }
}
