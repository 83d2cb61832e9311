/*
 * Two tab values, one for videos and one for collections.
 */
package com.example.bilitv.feature.dynamic

enum class UpSpaceTab {
    VIDEOS,
    COLLECTIONS
}
