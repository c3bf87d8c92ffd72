package com.obvodor.core;

import android.app.Application;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class ObvoDorKt {

    /**
     * Resolved once on first access and cached. The first result is kept, even null, and later
     * changes to the app are not seen.
     */
    private static final Lazy appContextDelegate = LazyKt.lazy(() -> ObvoDor.INSTANCE.getApp());

    public static final Application getAppContext() {
        return (Application) appContextDelegate.getValue();
    }

}
