/*
 * Whether an endpoint needs WBI signing or none; set per EndpointPolicy.
 */
package com.example.bilitv.core.api

enum class SigningRequirement {
    NONE,
    WBI,
}
