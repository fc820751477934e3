/*
 * Thread helpers for Android Handler and Looper: a lazily created main-thread handler, posting
 * shortcuts, synchronous calls on a handler's thread that carry the result or exception back, and
 * blocking waits on threads and latches. The waits catch InterruptedException, keep waiting, and
 * set the interrupt flag again at the end. The caller still sees the interrupt, but the wait is
 * not cut short by it.
 */
package com.netease.nrtc.base.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class HandlerUtils {

    private static final Object LOCK = new Object();
    /**
     * Created on first use under LOCK so that concurrent first callers share one instance.
     */
    private static Handler mainHandler;

    public static Handler getHandler() {
        synchronized (LOCK) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    public static void postDelayedOnMain(Runnable runnable) {
        getHandler().postDelayed(runnable, 2000);
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread()
                .getId() + "]";
    }

    /**
     * Only logs an error; execution continues on the wrong thread.
     */
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("ThreadUtils", "Not on main thread!");
        }
    }

    /**
     * Reruns the whole task after each interrupt until it returns normally. Catching the exception
     * clears the thread's flag, so the flag is restored once at the end.
     */
    private static void runUninterruptibly(InterruptibleTask task) {
        boolean isInterruptExpect = false;
        while (true) {
            try {
                task.run();
                break;
            } catch (InterruptedException e) {
                isInterruptExpect = true;
            }
        }

        if (isInterruptExpect) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 等待子线程执行完毕，最多500毫秒。(已忽略InterruptedException，避免因子线程阻塞而阻塞了当前调用线程)
     *
     * @param thread 子线程
     */
    public static boolean joinWithTimeout(Thread thread) {
        // The 500 ms budget spans all retries: if interrupted at 200 ms, the next join waits 300
        // ms, and once 500 ms have elapsed the loop ends. The result reports whether the thread
        // has ended, not whether the join ran to completion.
        long remainTime = 500;
        boolean interrupted = false;
        long startTime = SystemClock.elapsedRealtime();
        while (remainTime > 0) {
            try {
                thread.join(remainTime);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                long cost = SystemClock.elapsedRealtime() - startTime;
                remainTime = 500 - cost;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public static void joinThread(final Thread thread) {
        runUninterruptibly(new InterruptibleTask() {
            @Override
            public void run() throws InterruptedException {
                thread.join();
            }
        });
    }

    public static void awaitUninterruptibly(final CountDownLatch latch) {
        runUninterruptibly(new InterruptibleTask() {
            @Override
            public void run() throws InterruptedException {
                latch.await();
            }
        });
    }

    /**
     * Each retry waits only for the time left: asked for 1000 ms and interrupted at 400, it waits
     * 600 more. It returns the latch's own result, or false if an interrupt arrives after the
     * budget is used up.
     */
    public static boolean awaitWithTimeout(CountDownLatch latch, long milliSecs) {
        boolean interrupted = false;
        long startTime = SystemClock.elapsedRealtime();
        long remainingTime = milliSecs;
        boolean reached = false;
        while (true) {
            try {
                reached = latch.await(remainingTime, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                remainingTime = milliSecs - elapsedTime;
                if (remainingTime <= 0) {
                    break;
                }
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return reached;
    }

    public static <V> V postAndWaitResult(Handler taskHandler, final Callable<V> callable) {
        Looper taskLooper = taskHandler.getLooper();
        // Already on the handler's thread, the callable runs inline. Posting and then waiting here
        // would block forever, since the posted task could only run after the wait ended.
        if (taskLooper.getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The holders give the anonymous Runnable writable slots, since captured locals must be
        // final.
        final class ResultHolder {
            public V value;
        }
        final ResultHolder resultHolder = new ResultHolder();
        final class ErrorHolder {
            Exception exception;
        }
        final ErrorHolder errorHolder = new ErrorHolder();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    resultHolder.value = callable.call();
                } catch (Exception e) {
                    errorHolder.exception = e;
                }
                // Counted down after the try so that the waiter is released both on success and
                // when the callable throws an Exception.
                countDownLatch.countDown();
            }
        });
        // The latch also makes the handler thread's writes to the holders visible to this thread
        // once await returns.
        awaitUninterruptibly(countDownLatch);

        if (errorHolder.exception != null) {
            RuntimeException e2 = new RuntimeException(errorHolder.exception);
            StackTraceElement[] stackTraceElements1 = errorHolder.exception.getStackTrace();
            StackTraceElement[] stackTraceElements2 = e2.getStackTrace();
            // Joins the task thread's frames with the caller's, so one trace shows both where the
            // callable failed and which call waited on it.
            StackTraceElement[] out = new StackTraceElement[stackTraceElements1.length +
                    stackTraceElements2.length];
            System.arraycopy(stackTraceElements1, 0, out, 0, stackTraceElements1.length);
            System.arraycopy(stackTraceElements2, 0, out, stackTraceElements1.length,
                    stackTraceElements2.length);
            e2.setStackTrace(out);
            throw e2;
        }
        return resultHolder.value;
    }

    public static void postAndWait(Handler taskHandler, final Runnable runnable) {
        postAndWaitResult(taskHandler, new Callable<Object>() {
            public Object call() {
                runnable.run();
                return null;
            }
        });
    }

    /**
     * On the handler's own thread it runs inline, with exceptions wrapped; from any other thread
     * it only queues the runnable and returns.
     */
    public static void runOnHandler(Handler handler, Runnable runnable) {
        Looper looper = handler.getLooper();
        if (looper.getThread() == Thread.currentThread()) {
            try {
                runnable.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            handler.post(runnable);
        }
    }

    /**
     * The delay is fixed at 1000 ms.
     */
    public static void postWithDelay(Handler handler, Runnable runnable) {
        long delayMillis = 1000;
        if (delayMillis <= 0) {
            runOnHandler(handler, runnable);
        } else {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    public static boolean post(Handler handler, Runnable runnable) {
        return handler.post(runnable);
    }

    /**
     * Queued ahead of the messages already waiting on the handler's looper.
     */
    public static boolean postAtFront(Handler handler, Runnable runnable) {
        return handler.postAtFrontOfQueue(runnable);
    }

    interface InterruptibleTask {
        void run() throws InterruptedException;
    }
}
