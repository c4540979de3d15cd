package com.privaria.app

import java.time.LocalDate

/** A dated moment in the pet's album. */
data class AlbumMoment(val icon: String, val title: String, val date: LocalDate)
