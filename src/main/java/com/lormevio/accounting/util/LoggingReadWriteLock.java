package com.lormevio.accounting.util;

import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock that writes every request, acquire and release to the error log, together with
 * the calling thread, to help trace contention and deadlocks. Only lock() and unlock() are logged;
 * tryLock and lockInterruptibly pass through silently.
 */
public class LoggingReadWriteLock extends ReentrantReadWriteLock {

    /**
     * These wrappers are returned in place of the parent's own lock views. They are built on this
     * object, so they share its state.
     */
    private final LoggingWriteLock writeLock = new LoggingWriteLock(this);
    private final LoggingReadLock readLock = new LoggingReadLock(this);

    /**
     * Creates a new {@code LoggingReadWriteLock} with default (nonfair)
     * ordering properties.
     */
    public LoggingReadWriteLock() {
        this(false);
    }

    /**
     * Creates a new {@code LoggingReadWriteLock} with the given fairness policy.
     *
     * @param fair {@code true} if this lock should use a fair ordering policy
     */
    public LoggingReadWriteLock(boolean fair) {
        super(fair);
    }

    @Override
    @android.support.annotation.NonNull
    public ReadLock readLock() {
        return readLock;
    }

    @Override
    @android.support.annotation.NonNull
    public WriteLock writeLock() {
        return writeLock;
    }

    public static class LoggingWriteLock extends WriteLock {

        /**
         * Constructor for use by subclasses.
         *
         * @param lock the outer lock object
         */
        protected LoggingWriteLock(ReentrantReadWriteLock lock) {
            super(lock);
        }

        @Override
        public void lock() {
            Log.e("---", "+++++ " + Thread.currentThread() + " request write lock");
            // The log line before this call shows a thread that may be blocked waiting; the line
            // after it confirms the thread now holds the lock.
            super.lock();
            Log.e("---", "+++++ " + Thread.currentThread() + " lock write success");
        }

        @Override
        public void unlock() {
            Log.e("---", "----- " + Thread.currentThread() + " request unlock write");
            super.unlock();
            Log.e("---", "----- " + Thread.currentThread() + " unlock write success");
        }
    }

    public static class LoggingReadLock extends ReadLock {

        /**
         * Constructor for use by subclasses.
         *
         * @param lock the outer lock object
         */
        protected LoggingReadLock(ReentrantReadWriteLock lock) {
            super(lock);
        }

        @Override
        public void lock() {
            Log.e("---", "+++++ " + Thread.currentThread() + " request read lock");
            super.lock();
            Log.e("---", "+++++ " + Thread.currentThread() + " lock read success");
        }

        @Override
        public void unlock() {
            Log.e("---", "----- " + Thread.currentThread() + " request unlock read");
            super.unlock();
            Log.e("---", "----- " + Thread.currentThread() + " unlock read success");
        }
    }

}
