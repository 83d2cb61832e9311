package com.example.bilitv.feature.dynamic

private class CreatorGridType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The value is unused, but an index outside items still throws here.
        items[index]
        return null
    }
}
