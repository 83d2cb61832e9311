/*
 * Suspends until an OkHttp call finishes by bridging its enqueue callback into a cancellable
 * coroutine. Cancelling the coroutine cancels the call; a failure resumes with the IOException,
 * and a response resumes with the Response, which the caller then owns and must close.
 */
package com.example.bilitv.core.network

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

@OptIn(InternalCoroutinesApi::class)
suspend fun OkHttpClient.await(request: Request): Response =
    suspendCancellableCoroutine { continuation ->
        val call = newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // tryResumeWithException returns null when the continuation has already completed,
                // for example after cancellation, so a late failure is dropped.
                val token = continuation.tryResumeWithException(e) ?: return
                continuation.completeResume(token)
            }

            override fun onResponse(call: Call, response: Response) {
                val token = continuation.tryResume(response)
                if (token == null) {
                    // Continuation already completed, so nobody will consume the response
                    response.close()
                    return
                }
                continuation.completeResume(token)
            }
        })
    }
