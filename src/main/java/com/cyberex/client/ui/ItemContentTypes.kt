/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.cyberex.client.ui

class ItemContentTypes(private val contentType: (Any?) -> Any?, private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
