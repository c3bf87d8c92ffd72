/*
 * Routes ApiResult values from a LiveData or SharedFlow to callbacks set up through an
 * ApiResultObserver builder, tied to a lifecycle owner. Success goes to onSuccess. An error goes
 * to onError when one is set; otherwise it is toasted, unless loadingType is 0. Two extension
 * properties let postValue be used like a field.
 */
package com.obvodor.core.data

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obvodor.ext.util.toast
import com.kunminx.architecture.domain.message.MutableResult
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

inline fun <T : Any> LiveData<ApiResult<T>>.obs(
    lifecycle: LifecycleOwner, crossinline observerBuilder: ApiResultObserver<T>.() -> Unit
) {
    // The builder runs before observe, so the callbacks already exist when LiveData delivers its
    // current value.
    val observer = ApiResultObserver<T>()
    observerBuilder(observer)
    observe(lifecycle) {
        when (it) {
            is ApiResult.Success -> observer.onSuccess(it.data)
            is ApiResult.Error -> observer.onError?.invoke(it.loadStatus) ?: apply {
                // This returns only from the current observer call, so the error is dropped with
                // no toast and later values still arrive.
                if (it.loadStatus.loadingType == 0) return@observe
                toast(it.loadStatus.msg)
            }
        }
    }
}

inline fun <T : Any> SharedFlow<ApiResult<T>>.obs(
    lifecycleOwner: LifecycleOwner,
    crossinline observerBuilder: ApiResultObserver<T>.() -> Unit
) {
    val observer = ApiResultObserver<T>()
    observerBuilder(observer)
    lifecycleOwner.lifecycleScope.launch {
        // Collection runs only while the owner is at least STARTED and starts again after each
        // stop, so values emitted while stopped are missed.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collect {
                when (it) {
                    is ApiResult.Success -> {
                        observer.onSuccess(it.data)
                    }
                    is ApiResult.Error -> {
                        observer.onError?.invoke(it.loadStatus) ?: apply {
                            if (it.loadStatus.loadingType == 0) return@collect
                            toast(it.loadStatus.msg)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Assigning a value goes through postValue, so reading the property right afterwards may still
 * return the old value.
 */
var <T> MutableLiveData<T>.postValue: T?
    get() = value
    set(value) = postValue(value)

var <T> MutableResult<T>.postValue: T?
    get() = value
    set(value) = postValue(value)
