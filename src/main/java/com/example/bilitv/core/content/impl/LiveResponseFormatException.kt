/*
 * A schema error whose message and fieldPath both carry the path as sanitized by
 * liveResponseSafePath.
 */
package com.example.bilitv.core.content.impl

class LiveResponseFormatException(path: String?) : IllegalArgumentException(
    "直播响应字段格式错误（${liveResponseSafePath(path)}），请重试"
) {
    val fieldPath: String = liveResponseSafePath(path)
}
