/*
 * Exception that keeps an endpoint's HTTP status code and names it in its message.
 */
package com.example.bilitv.core.network

class ApiHttpException(endpoint: String, val statusCode: Int) :
    Exception("$endpoint returned HTTP $statusCode")
