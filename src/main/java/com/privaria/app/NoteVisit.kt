package com.privaria.app

/**
 * Marks a good day and adds 2 to the visit bond.
 */
private fun noteVisit() {
    Pet.noteGoodDay()
    Progress.bond("visit", 2)
}
