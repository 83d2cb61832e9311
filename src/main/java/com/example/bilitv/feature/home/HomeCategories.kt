/*
 * Fixed, ordered list of eighteen home tabs, each with a distinct id and display name.
 */
package com.example.bilitv.feature.home

object HomeCategories {
    /**
     * Only the first two entries, recommend and popular, omit channelRid and keep its null
     * default; each of the other sixteen entries has its own distinct channelRid, so no two tabs
     * share one.
     */
    val all: List<HomeCategory> = listOf(
        HomeCategory("recommend", "推荐"),
        HomeCategory("popular", "热门"),
        HomeCategory("anime", "动画", channelRid = 1005),
        HomeCategory("music", "音乐", channelRid = 1003),
        HomeCategory("dance", "舞蹈", channelRid = 1004),
        HomeCategory("game", "游戏", channelRid = 1008),
        HomeCategory("knowledge", "知识", channelRid = 1010),
        HomeCategory("tech", "科技数码", channelRid = 1012),
        HomeCategory("sport", "体育运动", channelRid = 1018),
        HomeCategory("car", "汽车", channelRid = 1013),
        HomeCategory("food", "美食", channelRid = 1020),
        HomeCategory("animal", "动物", channelRid = 1024),
        HomeCategory("kichiku", "鬼畜", channelRid = 1007),
        HomeCategory("fashion", "时尚美妆", channelRid = 1014),
        HomeCategory("ent", "娱乐", channelRid = 1002),
        HomeCategory("cinephile", "影视", channelRid = 1001),
        HomeCategory("life_joy", "生活兴趣", channelRid = 1030),
        HomeCategory("life_experience", "生活经验", channelRid = 1031),
    )
}
