/*
 * Immutable home-screen state covering the account key, load and error flags, category selection
 * and paging, continue-watching entries and extra pages appended per feed. Two derived properties
 * build what the screen shows for the selected category from these fields, so updates go through
 * copy and reads go through those properties.
 */
package com.example.bilitv.feature.home

import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.model.VideoCard

data class HomeUiState(
    val accountKey: String = "guest",
    val loading: Boolean = false,
    val sections: List<HomeSection> = emptyList(),
    val error: String? = null,
    val categories: List<HomeCategory> = HomeCategories.all,
    val selectedCategoryId: String = "recommend",
    val categoryItems: List<VideoCard> = emptyList(),
    val categoryNextKey: String? = null,
    val categoryHasMore: Boolean = false,
    val categoryLoadingMore: Boolean = false,
    val categoryAppendError: String? = null,
    val categoryRequiresManualContinuation: Boolean = false,
    val continueWatching: List<ContinueWatchingItem> = emptyList(),
    val feedPaging: Map<String, FeedPagingState> = emptyMap(),
    val appendedFeedItems: Map<String, List<VideoCard>> = emptyMap(),
) {
    val visibleFeedSections: List<HomeSection>
        get() {
            // Only the "recommend" and "popular" ids produce feed sections; any other selected
            // category yields an empty list.
            if (selectedCategoryId !in setOf("recommend", "popular")) return emptyList()
            val baseSections = sections.filter { it.id == selectedCategoryId }
            val appendedItems = appendedFeedItems[selectedCategoryId].orEmpty()
            // Appended items extend each base section with the selected id; with no base section,
            // a new section with a fixed title holds them. Example: base [a, b] plus appended [c]
            // gives [a, b, c].
            return when {
                appendedItems.isEmpty() -> baseSections
                baseSections.isEmpty() -> listOf(
                    HomeSection(
                        id = selectedCategoryId,
                        title = if (selectedCategoryId == "popular") "热门" else "推荐",
                        items = appendedItems,
                    ),
                )

                else -> baseSections.map { section ->
                    section.copy(items = section.items + appendedItems)
                }
            }
        }

    /**
     * Continue-watching entries show only under "recommend".
     */
    val visibleContinueWatching: List<ContinueWatchingItem>
        get() = if (selectedCategoryId == "recommend") continueWatching else emptyList()
}
