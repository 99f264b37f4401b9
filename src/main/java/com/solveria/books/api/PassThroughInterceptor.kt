package com.solveria.books.api

import okhttp3.Interceptor
import okhttp3.Response

// Passes each request on unchanged.
class PassThroughInterceptor : Interceptor {
    /**
     * The response from later interceptors and the network returns unaltered.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
