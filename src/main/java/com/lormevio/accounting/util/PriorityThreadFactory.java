/*
 * Creates threads that raise or lower their own OS priority when they start. Each thread gets a
 * numbered name and joins the security manager's thread group, or the creating thread's group if
 * there is none. It is then forced to non-daemon before being returned.
 */
package com.lormevio.accounting.util;

import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lormevio.accounting.BuildFlags;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private int priority;

    public PriorityThreadFactory(int threadPriority) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() :
                Thread.currentThread().getThreadGroup();
        priority = threadPriority;
    }

    @Override
    public Thread newThread(@NonNull final Runnable runnable) {
        // The counter starts at 1, so the first thread is named "jz_thread_pool->1", the next
        // "->2", and so on.
        final String threadName = "jz_thread_pool->" + threadNumber.getAndIncrement();


        Thread t = new Thread(group, new Runnable() {
            @Override
            public void run() {
                // Process.setThreadPriority with one argument acts on the calling thread, so the
                // priority can only be set here inside the new thread; the check skips the call
                // when it already matches.
                if (Process.getThreadPriority(Process.myTid()) != priority) {
                    Process.setThreadPriority(priority);
                }
                if (BuildFlags.testBuild) {
                    Log.e("---", "create worker thread->" + threadName);
                }
                runnable.run();
            }
        }, threadName, 0);
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        return t;
    }
}
