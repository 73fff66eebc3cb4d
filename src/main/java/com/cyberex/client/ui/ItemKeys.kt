/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.cyberex.client.ui

class ItemKeys(private val key: (Any?) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
