/*
 * Maps an index to its item's content type. The index must be within items.
 */
package com.telledor.chronograph.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
