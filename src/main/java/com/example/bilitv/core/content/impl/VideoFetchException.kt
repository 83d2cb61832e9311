/*
 * Plain exception whose message says why a video request gave no usable result.
 */
package com.example.bilitv.core.content.impl

class VideoFetchException(message: String) : Exception(message)
