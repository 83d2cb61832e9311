/*
 * Exception for network failures, naming the endpoint and error type.
 */
package com.example.bilitv.core.network

class ApiNetworkException(endpoint: String, errorType: String) :
    Exception("$endpoint network failure ($errorType)")
