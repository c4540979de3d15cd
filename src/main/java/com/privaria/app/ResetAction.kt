/*
 * Calls Data.colSet to store 0 for one item slot of the collection.
 */
package com.privaria.app

private class ResetAction(val collection: Collection, val index: Int) : () -> Unit {
    override fun invoke() {
        Data.colSet(collection.id, index, 0)
    }
}
