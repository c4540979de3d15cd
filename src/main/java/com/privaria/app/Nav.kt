package com.privaria.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate

/** Where the app stands: the tab, the sub-section of each tab, the open overlays and sheets. */
object Nav {
    var tab by mutableStateOf("prayer")
    /** The first tab of the current look's sections. */
    val home: String get() = sections.first().id
    /** Tabs left by go(), newest last; back() returns to them. */
    val history: SnapshotStateList<String> = mutableStateListOf()
    /** Titles of the sub-pages now open (Subpage adds and removes its own). */
    val pages: SnapshotStateList<String> = mutableStateListOf()

    var morePage by mutableStateOf<String?>(null)
    var adhkar by mutableIntStateOf(0)
    var library by mutableIntStateOf(0)
    var daily by mutableIntStateOf(0)
    var collection by mutableStateOf<String?>(null)
    var story by mutableStateOf<Int?>(null)
    var hadithQuery by mutableStateOf<String?>(null)

    var wird by mutableStateOf(false)
    var reading by mutableStateOf<Pair<Int, Int>?>(null)
    var daySheet by mutableStateOf<LocalDate?>(null)
    var prayerSheet by mutableStateOf<Prayer?>(null)
    var overlaySharh by mutableStateOf<String?>(null)
    var overlayHadith by mutableStateOf<Pair<String, String?>?>(null)
    var overlayQuran by mutableStateOf<Pair<Int, Int>?>(null)
    /** A sharh opened by id shows in the sharh overlay. */
    var sharh: String?
        get() = overlaySharh
        set(v) { overlaySharh = v }

    /** Set while a screen counts with the volume keys. */
    var volumeTap: (() -> Unit)? = null

    fun go(id: String) {
        if (id == tab) return
        history.add(tab)
        tab = id
    }

    /** Closes the top overlay, then a More page, then returns to the previous tab, then home. */
    fun back() {
        when {
            wird -> wird = false
            reading != null -> reading = null
            overlaySharh != null -> overlaySharh = null
            overlayHadith != null -> overlayHadith = null
            overlayQuran != null -> overlayQuran = null
            tab == "more" && morePage != null -> morePage = null
            history.isNotEmpty() -> tab = history.removeAt(history.lastIndex)
            else -> tab = home
        }
    }

    /** The overlay opens its ayah with the tafsir / the tadabbur book shown. */
    var overlayTafsir by mutableStateOf(false to false)
    fun openQuran(s: Int, a: Int, tafsir: Boolean = false, tadabbur: Boolean = false) {
        overlayTafsir = tafsir to tadabbur
        overlayQuran = s to a
    }

    /** n = 0 opens the whole book. */
    fun openHadith(book: String, n: Int) {
        overlayHadith = book to n.takeIf { it > 0 }?.toString()
    }
}
