package com.privaria.app.pets

/** Schema version of pet data. */
const val PET_SCHEMA = 1
