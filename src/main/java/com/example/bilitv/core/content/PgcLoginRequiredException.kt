package com.example.bilitv.core.content

/**
 * 影视内容因需登录或开通大会员而无法观看。
 */
class PgcLoginRequiredException(
    val epId: Long,
) : Exception("影视内容暂时无法观看（需登录或开通大会员）")
