/*
 * Lists the display styles available for prayer times.
 */
package com.privaria.app

enum class PrayerLayout { LIST, CARDS, TIMELINE, LANTERNS, SUNDIAL, GARDEN }
