package com.tencent.bugly.proguard;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Hands out one shared listener for every call rather than one per call, so that listener sees
 * events from all calls.
 */
class NetworkEventListenerFactory implements EventListener.Factory {

    NetworkEventListener listener = null;

    private final NetworkMonitorConfig config;
    final AtomicBoolean enabled = new AtomicBoolean(false);

    public NetworkEventListenerFactory(NetworkMonitorConfig config) {
        this.config = config;
    }

    @Override
    public EventListener create(Call call) {
        // While disabled, a no-op listener is returned; enabling later affects only calls created
        // afterwards.
        if (!this.enabled.get()) {
            return EventListener.NONE;
        }

        // The shared listener is created and started once, on the first call after enabling.
        if (listener == null) {
            // Locks on the class object, so all factory instances share this lock.
            synchronized (NetworkEventListenerFactory.class) {
                if (listener == null) {
                    listener = new NetworkEventListener(config);
                    listener.start();
                }
            }
        }
        return listener;
    }
}
