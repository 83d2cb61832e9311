/*
 * Turns an endpoint policy plus caller-supplied query and form maps into an OkHttp request, and
 * checks API business codes against the same policy. buildRequest rejects disabled endpoints,
 * methods other than GET and POST, cookie endpoints without a login session, and missing CSRF
 * tokens before building anything. It optionally WBI-signs the query, then stamps the policy's
 * auth, id and header profile as headers plus an account-epoch tag.
 */
package com.example.bilitv.core.network

import com.example.bilitv.core.api.AuthRequirement
import com.example.bilitv.core.api.EndpointPolicy
import com.example.bilitv.core.api.ParameterLocation
import com.example.bilitv.core.api.SigningRequirement
import com.example.bilitv.core.network.wbi.WbiKeyProvider
import com.example.bilitv.core.network.wbi.WbiSigner
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class EndpointRequestFactory @Inject constructor(
    private val wbiKeyProvider: WbiKeyProvider,
    private val httpClient: BiliHttpClient,
) {
    /**
     * One signer is shared by every request built through this singleton.
     */
    private val signer = WbiSigner()

    fun validateBusinessCode(
        policy: EndpointPolicy,
        code: Int,
        message: String = "",
    ): Int {
        // The message is redacted before it can reach the exception text. A null or blank result
        // adds nothing, so code -101 outside businessCodes with message "" fails as "<id> rejected
        // business code -101".
        val safeMessage = SecretRedactor.redact(message)
        check(code in policy.businessCodes) {
            "${policy.id} rejected business code $code" + safeMessage?.takeIf { it.isNotBlank() }
                ?.let { ": $it" }.orEmpty()
        }
        // Returns the code unchanged so a caller can validate and use it in one expression.
        return code
    }

    suspend fun buildRequest(
        policy: EndpointPolicy,
        queryParams: Map<String, String> = emptyMap(),
        formParams: Map<String, String> = emptyMap(),
    ): Request {
        require(policy.enabled) { "Endpoint ${policy.id} is disabled" }
        require(policy.method == "GET" || policy.method == "POST") {
            "Unsupported endpoint method: ${policy.method}"
        }
        // Both cookie modes need a stored session before the request is built.
        if (policy.auth == AuthRequirement.COOKIE || policy.auth == AuthRequirement.COOKIE_CSRF) {
            check(httpClient.cookieStore.hasSessData()) {
                "${policy.id} requires an active login session"
            }
        }
        // A POST may still send an empty form.
        require(policy.method == "POST" || formParams.isEmpty()) {
            "GET ${policy.id} cannot have form parameters"
        }
        require(policy.auth != AuthRequirement.COOKIE_CSRF || policy.csrf != null) {
            "${policy.id} requires a CSRF contract"
        }
        // The token check runs for any policy with a CSRF contract, not only COOKIE_CSRF ones. The
        // token must sit in the map named by its location, so a FORM token passed in queryParams
        // fails.
        policy.csrf?.let { csrf ->
            val token = when (csrf.location) {
                ParameterLocation.QUERY -> queryParams[csrf.parameterName]
                ParameterLocation.FORM -> formParams[csrf.parameterName]
            }
            require(!token.isNullOrBlank()) { "${policy.id} is missing ${csrf.parameterName}" }
        }

        // The path is resolved against the host's base URL. The `!!` throws if that resolution
        // yields no URL.
        val url = policy.host.baseUrl.toHttpUrl().newBuilder(policy.path)!!.apply {
            // For WBI, the signer's output parameters replace queryParams, and only they reach the
            // URL. wts is the current epoch time in whole seconds.
            val signedQueryParams = if (policy.signing == SigningRequirement.WBI) {
                val wts = System.currentTimeMillis() / 1000
                val keys = wbiKeyProvider.get()
                signer.sign(
                    params = queryParams,
                    keys = keys,
                    wts = wts,
                ).parameters
            } else {
                queryParams
            }
            signedQueryParams.forEach { (name, value) ->
                addQueryParameter(name, value)
            }
        }.build()

        val request = Request.Builder()
            .url(url)
            .header(ENDPOINT_AUTH_HEADER, policy.auth.name)
            .header(ENDPOINT_ID_HEADER, policy.id.value)
            .header(ENDPOINT_PROFILE_HEADER, policy.headerProfile.name)
            .tag(AccountScopeTag::class.java, AccountScopeTag(httpClient.cookieStore.accountEpoch()))

        // The else branch is unreachable after the method check above.
        return when (policy.method) {
            "GET" -> request.get().build()
            "POST" -> request.post(
                FormBody.Builder().apply {
                    formParams.forEach { (name, value) -> add(name, value) }
                }.build(),
            ).build()
            else -> throw IllegalArgumentException("Unsupported HTTP method: ${policy.method}")
        }
    }

    companion object {
        const val ENDPOINT_AUTH_HEADER: String = "X-Bili-Endpoint-Auth"
        const val ENDPOINT_ID_HEADER: String = "X-Bili-Endpoint-Id"
        const val ENDPOINT_PROFILE_HEADER: String = "X-Bili-Endpoint-Profile"
    }
}
