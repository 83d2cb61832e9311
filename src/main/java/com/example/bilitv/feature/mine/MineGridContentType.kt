/*
 * Gives a null content type for every index, though an out-of-range index still throws.
 */
package com.example.bilitv.feature.mine

private class MineGridContentType(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
