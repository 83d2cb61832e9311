package com.example.bilitv.core.content.impl

import java.util.Locale

internal object SearchTextSanitizer {
    private val emphasisTag = Regex("</?em\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val entity = Regex("&(#(?:x[0-9a-fA-F]+|[0-9]+)|[A-Za-z][A-Za-z0-9]+);")
    /**
     * Matched case-insensitively, so &AMP; also decodes.
     */
    private val namedEntities = mapOf(
        "amp" to "&",
        "apos" to "'",
        "copy" to "©",
        "gt" to ">",
        "lt" to "<",
        "nbsp" to " ",
        "quot" to "\"",
    )

    /**
     * Tags are removed before entities are decoded, so an encoded &lt;em&gt; stays as literal <em>
     * text.
     */
    fun plainText(value: String): String = entity.replace(emphasisTag.replace(value, "")) { match ->
        val name = match.groupValues[1]
        when {
            name.startsWith('#') -> {
                val codePoint = if (name.startsWith("#x", ignoreCase = true)) {
                    name.substring(2).toIntOrNull(16)
                } else {
                    name.substring(1).toIntOrNull()
                }
                // Unparseable or out-of-range numbers, such as &#x110000;, keep the original
                // entity text.
                codePoint
                    ?.takeIf(Character::isValidCodePoint)
                    // Surrogate code points are left as the original entity text.
                    ?.takeUnless { it in 0xD800..0xDFFF }
                    ?.let { String(Character.toChars(it)) }
                    ?: match.value
            }
            else -> namedEntities[name.lowercase(Locale.ROOT)] ?: match.value
        }
    }
}
