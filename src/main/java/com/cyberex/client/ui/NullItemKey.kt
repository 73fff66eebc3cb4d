/*
 * Key function that ignores its item and always returns null.
 */
package com.cyberex.client.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
