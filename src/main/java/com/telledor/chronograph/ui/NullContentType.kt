/*
 * A content-type function that returns null for every item, so no item gets a distinct type.
 */
package com.telledor.chronograph.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
