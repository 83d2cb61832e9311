/*
 * Labeled filter levels; OFF has a null minimumWeight, while the others rise through 2, 5 and 8.
 */
package com.example.bilitv.core.model

enum class DanmakuSmartFilterLevel(
    val label: String,
    val minimumWeight: Int?,
) {
    OFF("关闭", null),
    LOW("低", 2),
    MEDIUM("中", 5),
    HIGH("高", 8),
}
