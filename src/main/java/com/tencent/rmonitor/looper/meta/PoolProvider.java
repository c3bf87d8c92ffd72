/*
 * Hands out a lazily built RecyclablePool for one Recyclable class, choosing between two pools by
 * the calling thread. The main thread, and the thread running the looper that LooperMonitorHelper
 * reports as monitored for the main thread, share one pool. Every other thread shares the second
 * pool. Both pools use the constructor's class and capacity.
 */
package com.tencent.rmonitor.looper.meta;

import android.os.Looper;

import androidx.annotation.Keep;

import com.tencent.bugly.common.utils.RecyclablePool;
import com.tencent.bugly.proguard.LooperMonitorHelper;

/**
 * 对象池提供者<br>
 * 使用此类来统一的获取对象池
 * 目前会将获取到的对象池会分为两种：主线程对象池和其他线程对象池
 */
@Keep
class PoolProvider {
    /**
     * 此实例获取到的Class类型
     */
    private final Class<? extends RecyclablePool.Recyclable> clz;

    /**
     * 容量
     */
    private final int capacity;

    /**
     * 主线程消息对象池
     */
    private volatile RecyclablePool mainThreadPool = null;
    /**
     * 其他线程消息对象池
     */
    private volatile RecyclablePool otherThreadPool = null;


    /**
     * 创建一个对象池的提供者
     *
     * @param clz      此实例获取到的Class类型
     * @param capacity 容量
     */
    public PoolProvider(Class<? extends RecyclablePool.Recyclable> clz, int capacity) {
        this.clz = clz;
        this.capacity = capacity;
    }

    public RecyclablePool getPool() {
        // The choice is made again on each call, so one provider gives different pools to
        // different threads.
        if (isMonitoredThreadMainThread()) {
            return getMainThreadPool();
        } else {
            return getOtherThreadPool();
        }
    }

    /**
     * 判断被监控线程是不是主线程
     *
     * @return 是主线程
     */
    private boolean isMonitoredThreadMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();//主线程对象
        Thread currentThread = Thread.currentThread();//当前线程对象
        if (currentThread == mainThread) {//如果当前线程就是主线程
            return true;
        } else {
            // If the current thread runs the monitored looper, it is treated like the main thread.
            Looper looper = LooperMonitorHelper.getMonitorLooper(mainThread);
            Thread monitoredThread = looper.getThread();//被监控的线程对象
            return monitoredThread == currentThread;//如果监控线程的监视对象就是当前线程
        }
    }


    private RecyclablePool getMainThreadPool() {
        // Built on first request and reused afterwards.
        if (mainThreadPool == null) {
            mainThreadPool = new RecyclablePool(clz, capacity);
        }
        return mainThreadPool;
    }

    private RecyclablePool getOtherThreadPool() {
        if (otherThreadPool == null) {
            // Threads of any kind may reach this point, so creation is rechecked under the lock.
            // The volatile field lets threads that skip the lock see the finished pool.
            synchronized (this) {
                if (otherThreadPool == null) {
                    otherThreadPool = new RecyclablePool(clz, capacity);
                }
            }
        }
        return otherThreadPool;
    }

}
