// Stand-in for Kuikly (not served by any registry): the calls between the Android render side and
// the core (the pages), written for this project. They travel through the project's own
// KuiklyCoreEntry: render -> core as IKuiklyCoreEntry.callKotlinMethod(type, key, arg1..arg5),
// core -> render as NativeBridge.callNative(type, key, arg1..arg5), which the project's entry hands
// to IKuiklyCoreEntry.delegate. Each render view (delegator) creates its own KuiklyCoreEntry, so
// `key` is always the pager id (a String) and the first call on an entry is CREATE_INSTANCE.
// Everything runs on the Android main thread.
package com.tencent.kuikly.core.nvi

/** Render side -> core (IKuiklyCoreEntry.callKotlinMethod). */
object KotlinMethod {
    /**
     * arg1: page name (String); arg2: page data, Map<String, Any?> with
     * "param" (Map<String, Any?>, the map given to onAttach; values may be org.json objects),
     * "rootViewWidth", "rootViewHeight", "deviceWidth", "deviceHeight", "statusBarHeight" (dp, Float),
     * "safeAreaInsets" (Map with "top", "left", "bottom", "right", dp Float), "density" (Float),
     * "platform" ("android"), "osVersion", "appVersion" (String), "isNightMode" (Boolean).
     * The core finds the page through BridgeManager's page router, fills its pageData, runs
     * created() and body() and builds the view tree.
     */
    const val CREATE_INSTANCE = 1

    /**
     * arg1: event name (String); arg2: data (Map<String, Any?>). "viewDidAppear" and
     * "viewDidDisappear" drive pageDidAppear()/pageDidDisappear(); every event also reaches
     * Pager.onReceivePagerEvent(name, data as a Kuikly JSONObject). "onBackPressed" goes to the latest
     * callback of Pager.backPressHandler; the core answers CALL_MODULE "KRBackPressModule" "backHandle"
     * {"consumed": 1 if a callback took it, else 0}.
     */
    const val UPDATE_INSTANCE = 2

    /** No args: pageWillDestroy(), then the pager's timers and lifecycleScope are cancelled. */
    const val DESTROY_INSTANCE = 3

    /**
     * arg1: event name (String); arg2: data (a JSON object string, may be null). A notify posted by
     * any page (NotifyModule.postNotify) or by Android (Context.sendKuiklyEvent); reaches this
     * pager's NotifyModule.addNotify listeners.
     */
    const val SEND_NOTIFY = 4
}

/** Core -> render side (NativeBridge.callNative). */
object NativeMethod {
    /**
     * arg1: module name (String); arg2: method (String); arg3: params (String?, JSON; the
     * positional Array<Any> of Module.asyncToNativeMethod, e.g. getImagePicker's [type]);
     * arg4: callback ((Any?) -> Unit)?; arg5: sync (Boolean). Calls the render module exported under
     * that name (KuiklyRenderBaseModule.call). Built-in render modules: "KRRouterModule"
     * (openPage {pageName, pageData} / closePage, through KuiklyRenderAdapterManager.krRouterAdapter),
     * "KRSharedPreferencesModule" (getItem {key} / setItem {key, value}, Android SharedPreferences),
     * "KRNotifyModule" (postNotify {eventName, data}: SEND_NOTIFY to every live page).
     * Returns the module's return value (for sync calls).
     */
    const val CALL_MODULE = 1

    /**
     * arg1: view tag (Int); arg2: view name (String). Creates the native view when the render side
     * exports that name (renderViewExport) and adds it to the container. Returns true if created.
     */
    const val CREATE_VIEW = 2

    /**
     * arg1: view tag (Int); arg2: prop key (String); arg3: value (Any). For an event registered on
     * the view the value is a callback ((Any?) -> Unit) that the native view calls.
     */
    const val SET_VIEW_PROP = 3

    /** arg1: view tag (Int). */
    const val REMOVE_VIEW = 4

    /** arg1: view tag (Int); arg2: method (String); arg3: params (String?); arg4: callback ((Any?) -> Unit)?. */
    const val CALL_VIEW_METHOD = 5
}
