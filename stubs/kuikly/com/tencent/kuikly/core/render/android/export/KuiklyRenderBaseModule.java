// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
// Java, so that both this.activity and getActivity() reach the same getter from Kotlin.
package com.tencent.kuikly.core.render.android.export;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * An Android-side module that pages call by the name it was exported under
 * (IKuiklyRenderExport.moduleExport). One instance per render view, made on its first call.
 */
public class KuiklyRenderBaseModule {

    @Nullable
    private Context context;

    /** The render view's context; set by the render view before the first call. */
    @Nullable
    public Context getContext() {
        return context;
    }

    public void setContext(@Nullable Context context) {
        this.context = context;
    }

    /** The Activity that the render view's context belongs to, if any. */
    @Nullable
    public Activity getActivity() {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * A page's call: params is the page's JSON text (or null). The callback may be called with a
     * Map, a String, a Boolean or null; the return value answers a synchronous call.
     */
    @Nullable
    public Object call(@NonNull String method, @Nullable String params,
                       @Nullable Function1<Object, Unit> callback) {
        return null;
    }

    @Nullable
    public Object call(@NonNull String method, @Nullable Object params,
                       @Nullable Function1<Object, Unit> callback) {
        if (params == null || params instanceof String) {
            return call(method, (String) params, callback);
        }
        return null;
    }

    /** Called when the render view that made this module is destroyed. */
    public void onDestroy() {
    }
}
