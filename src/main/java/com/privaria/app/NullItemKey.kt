/*
 * Key function that ignores its argument and always returns null.
 */
package com.privaria.app

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
