/*
 * Combines several OkHttp event listeners into one, so a client that accepts a single
 * EventListener can feed all of them. Each callback walks the listeners list from first to last
 * and passes the same arguments to every element, with no state or filtering of its own. An empty
 * list makes every callback do nothing, and a listener added twice sees each event twice. If one
 * listener throws, the loop stops there, the listeners after it miss that event, and the exception
 * goes back to whoever invoked the callback.
 */
package com.tencent.bugly.proguard;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Forwards every event to each listener in {@link #listeners}.
 */
public class CompositeEventListener extends EventListener {

    /**
     * Raw and public so callers can add listeners to it directly. Each element must be an
     * EventListener, because every callback casts elements to that type while iterating, and any
     * other element fails with ClassCastException when the loop reaches it.
     */
    public ArrayList listeners = new ArrayList<>();

    /**
     * OkHttp invokes callStart first for a call, so every listener receives it before any DNS or
     * connection event for that call.
     */
    @Override
    public void callStart(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.callStart(call);
        }
    }

    @Override
    public void dnsStart(Call call, String s) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.dnsStart(call, s);
        }
    }

    @Override
    public void dnsEnd(Call call, String s, List list) {
        // The resolved address list is handed on as the same object to each listener in turn, so a
        // listener that changes it alters what the listeners after it receive.
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.dnsEnd(call, s, list);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.connectStart(call, inetSocketAddress, proxy);
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.secureConnectStart(call);
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.secureConnectEnd(call, handshake);
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.connectEnd(call, inetSocketAddress, proxy, protocol);
        }
    }

    /**
     * A failed attempt can be followed by another connectStart on a different route, so listeners
     * may see several connect sequences for one call.
     */
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException e) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.connectFailed(call, inetSocketAddress, proxy, protocol, e);
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.connectionAcquired(call, connection);
        }
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.connectionReleased(call, connection);
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.requestHeadersStart(call);
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.requestHeadersEnd(call, request);
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.requestBodyStart(call);
        }
    }

    /**
     * The long is the number of request body bytes written, passed unchanged to each listener;
     * responseBodyEnd below does the same for bytes read.
     */
    @Override
    public void requestBodyEnd(Call call, long l) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.requestBodyEnd(call, l);
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.responseHeadersStart(call);
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.responseHeadersEnd(call, response);
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.responseBodyStart(call);
        }
    }

    @Override
    public void responseBodyEnd(Call call, long l) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.responseBodyEnd(call, l);
        }
    }

    @Override
    public void callEnd(Call call) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.callEnd(call);
        }
    }

    /**
     * OkHttp ends a call with either callEnd or callFailed, so each listener gets one of these two
     * as the last event for a call.
     */
    @Override
    public void callFailed(Call call, IOException e) {
        for (EventListener listener : (ArrayList<EventListener>) listeners) {
            listener.callFailed(call, e);
        }
    }
}
