package com.garsario

import okhttp3.Interceptor
import okhttp3.Response

/** OkHttp interceptor of the image loader: names the app in the User-Agent of each image request. */
class AppInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", "GarsaRio/${BuildConfig.VERSION_NAME} (Android)")
                .build(),
        )
}
