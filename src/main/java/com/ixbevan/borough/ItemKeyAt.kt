/*
 * Maps a grid index to its key by applying key to items[index].
 */
package com.ixbevan.borough

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
