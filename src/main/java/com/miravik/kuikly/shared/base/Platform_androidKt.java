package com.miravik.kuikly.shared.base;

import java.util.Iterator;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public abstract class Platform_androidKt {
    
    // Uses the DEBUG flag of the first BuildConfig class that can be read.
    public static final boolean isNetworkPrettyLogEnabledByDefault() {
        // List order sets the priority. A later class is read only when every earlier one is
        // missing or unreadable.
        Iterator<String> iterator = CollectionsKt.listOf(new String[]{"com.miravik.kuikly.shared.BuildConfig",
                "com.miravik.BuildConfig", "com.tencent.miravik.BuildConfig"}).iterator();
        while (iterator.hasNext()) {
            Boolean debugFlag = readDebugFlag(iterator.next());
            if (debugFlag != null) {
                return debugFlag;
            }
        }
        // When no class can be read, pretty logging defaults to off.
        return false;
    }
    
    // Returns null when the class or its DEBUG field cannot be read.
    private static final Boolean readDebugFlag(String className) {
        Object result;
        try {
            // getField finds only public fields, and a null receiver works only for a static
            // field. A non-boolean or non-static DEBUG therefore throws and ends up as null.
            result = Result.constructor_impl(Class.forName(className).getField("DEBUG").getBoolean(null));
        } catch (Throwable e) {
            // Catching Throwable also covers errors raised while Class.forName initializes the
            // class.
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        return (Boolean) (!Result.isFailure_impl(result) ? result : null);
    }
    
    public static final boolean isAndroidPlatform() {
        return true;
    }
}
