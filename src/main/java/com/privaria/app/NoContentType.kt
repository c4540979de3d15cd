/*
 * A content-type function that returns null for every item passed in.
 */
package com.privaria.app

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
