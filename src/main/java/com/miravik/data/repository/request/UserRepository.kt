/*
 * Builds a GET request for the user info endpoint, parsed into BaseResponseBean wrapping
 * UserInfoResponse.
 */
package com.miravik.data.repository.request

import com.miravik.data.entity.UserInfoResponse
import com.obvodor.core.data.model.entity.BaseResponseBean
import rxhttp.toAwait
import rxhttp.wrapper.coroutines.Await
import rxhttp.wrapper.param.RxHttp

/**
 * Holds no state, so each getUserInfo call builds a new request.
 */
object UserRepository {

    /**
     * 获取用户信息
     */
    fun getUserInfo(): Await<BaseResponseBean<UserInfoResponse>> =
        RxHttp.get("/api/v1/user/info/get")
            .toAwait<BaseResponseBean<UserInfoResponse>>()
}
