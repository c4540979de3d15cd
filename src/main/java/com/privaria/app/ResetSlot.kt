/*
 * Stores 0 for one item slot via Data.colSet, but only when finished is true.
 */
package com.privaria.app

private class ResetSlot(val finished: Boolean, val collection: Collection, val index: Int) : () -> Unit {
    override fun invoke() {
        if (finished) Data.colSet(collection.id, index, 0)
    }
}
