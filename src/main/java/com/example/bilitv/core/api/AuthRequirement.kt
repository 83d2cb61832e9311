/*
 * Credential levels an API request may require, from none up to cookie plus CSRF.
 */
package com.example.bilitv.core.api

enum class AuthRequirement { NONE, OPTIONAL_COOKIE, COOKIE, COOKIE_CSRF }
