/*
 * Models search hits as a sealed type with three kinds, each giving a stableId and a title.
 */
package com.example.bilitv.core.model

sealed interface SearchResult {
    val stableId: String
    val title: String

    data class Video(
        val item: SearchItem,
    ) : SearchResult {
        /**
         * Delegates to the wrapped item, so video ids follow SearchItem's own scheme.
         */
        override val stableId: String
            get() = item.stableId
        override val title: String
            get() = item.title
    }

    data class Creator(
        val mid: Long,
        val name: String,
        val faceUrl: String,
        val description: String,
        val followerCount: Long,
        val videoCount: Long,
        val kind: CreatorKind,
        val liveRoomId: Long = 0L,
        val liveStatus: Int = -1,
    ) : SearchResult {
        /**
         * Prefixed with kind.id, so creators of different kinds sharing one mid get distinct ids.
         */
        override val stableId: String
            get() = "${kind.id}:$mid"
        override val title: String
            get() = name
    }

    data class LiveRoom(
        val roomId: Long,
        override val title: String,
        val coverUrl: String,
        val ownerName: String,
        val areaName: String,
        val onlineCount: Long,
    ) : SearchResult {
        /**
         * The live prefix keeps room ids apart from ids of other result kinds.
         */
        override val stableId: String
            get() = "live:$roomId"
    }
}
