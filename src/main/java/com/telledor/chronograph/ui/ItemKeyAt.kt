/*
 * Adapts a per-item key function to an index lookup over items.
 */
package com.telledor.chronograph.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
