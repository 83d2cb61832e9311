/*
 * Tells whether request parameters go in the URL query or a form body.
 */
package com.example.bilitv.core.api

enum class ParameterLocation {
    QUERY,
    FORM,
}
