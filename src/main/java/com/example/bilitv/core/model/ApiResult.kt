/*
 * Models a call outcome as a success value or one of three failure kinds.
 */
package com.example.bilitv.core.model

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>
    /**
     * Failures use Nothing so, with covariant T, they fit any ApiResult<T>.
     */
    data class BusinessError(val code: Int, val message: String) : ApiResult<Nothing>
    data class NetworkError(val cause: String) : ApiResult<Nothing>
    data class HttpError(val status: Int) : ApiResult<Nothing>
}
