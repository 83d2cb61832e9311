package com.example.bilitv.feature.category

import com.example.bilitv.core.content.PgcFilterOptions
import com.example.bilitv.core.model.PgcFilterCatalog
import com.example.bilitv.core.model.VideoCard

internal val videoCategories = listOf(
    CategoryInfo("cat_bangumi", "番剧", CategorySource.PGC, 1),
    CategoryInfo("cat_guochuang", "国创", CategorySource.PGC, 4),
    CategoryInfo("cat_movie", "电影", CategorySource.PGC, 2),
    CategoryInfo("cat_tv", "电视剧", CategorySource.PGC, 5),
    CategoryInfo("cat_doc", "纪录片", CategorySource.PGC, 3),
    CategoryInfo("cat_variety", "综艺", CategorySource.PGC, 7),
)

internal val generalCategories = listOf(
    CategoryInfo("anime", "动画", CategorySource.RANKING, 1),
    CategoryInfo("music", "音乐", CategorySource.RANKING, 3),
    CategoryInfo("dance", "舞蹈", CategorySource.RANKING, 129),
    CategoryInfo("game", "游戏", CategorySource.RANKING, 4),
    CategoryInfo("knowledge", "知识", CategorySource.RANKING, 36),
    CategoryInfo("tech", "科技", CategorySource.RANKING, 188),
    CategoryInfo("sport", "运动", CategorySource.RANKING, 234),
    CategoryInfo("car", "汽车", CategorySource.RANKING, 223),
    CategoryInfo("food", "美食", CategorySource.RANKING, 211),
    CategoryInfo("animal", "动物圈", CategorySource.RANKING, 217),
    CategoryInfo("kichiku", "鬼畜", CategorySource.RANKING, 119),
    CategoryInfo("fashion", "时尚", CategorySource.RANKING, 155),
    CategoryInfo("ent", "娱乐", CategorySource.RANKING, 5),
    CategoryInfo("cinephile", "影视", CategorySource.RANKING, 181),
    CategoryInfo("life", "生活", CategorySource.RANKING, 160),
)

/**
 * A season id wins, then a non-blank bvid, else the aid; the prefixes keep season and aid keys
 * apart from each other and from bvids.
 */
fun categoryCardKey(card: VideoCard): String = when {
    card.seasonId != null -> "pgc:${card.seasonId}"
    card.bvid.isNotBlank() -> card.bvid
    else -> "aid:${card.aid}"
}

// Each dimension prefers its "-1" choice, falling back to the first one.
private fun PgcFilterCatalog.defaultOptions(order: Int? = null): PgcFilterOptions {
    // A requested order absent from the catalog throws rather than falling back; only a null order
    // takes the first. Empty orders, choices or directions also throw.
    val selectedOrder = order?.let { requestedOrder ->
        orders.firstOrNull { it.value == requestedOrder }
            ?: throw IllegalArgumentException("官网未提供该类别排序")
    } ?: orders.first()
    val values = filters.associate { dimension ->
        val defaultChoice = dimension.choices.firstOrNull { it.value == "-1" }
            ?: dimension.choices.first()
        dimension.field to defaultChoice.value
    }
    return PgcFilterOptions(selectedOrder.value, selectedOrder.directions.first(), values)
}

internal fun PgcFilterCatalog.validate(options: PgcFilterOptions) {
    val order = orders.firstOrNull { it.value == options.order }
    // Keys must match the catalog fields exactly, with none extra or missing, and every value and
    // the sort must be offered by the catalog.
    require(order != null && options.sort in order.directions &&
        options.values.keys == filters.map { it.field }.toSet() &&
        filters.all { dimension ->
            dimension.choices.any { it.value == options.values[dimension.field] }
        }) { "筛选条件不属于当前官网目录" }
}

internal fun CategoryInfo.filterSummary(
    catalog: PgcFilterCatalog,
    options: PgcFilterOptions,
): String {
    val order = catalog.orders.firstOrNull { it.value == options.order }?.label.orEmpty()
    // The "-1" choice and values not in the catalog are left out, so all-default options end with
    // 全部条件.
    val conditions = catalog.filters.mapNotNull { dimension ->
        options.values[dimension.field]
            ?.takeUnless { it == "-1" }
            ?.let { value -> dimension.choices.firstOrNull { it.value == value } }
            ?.let { "${dimension.label}：${it.label}" }
    }
    // Only sort 0 counts as descending; every other value reads as ascending.
    val direction = if (options.sort == 0) "降序" else "升序"
    return "$name · $order（$direction） · ${conditions.joinToString(" / ").ifBlank { "全部条件" }}"
}
