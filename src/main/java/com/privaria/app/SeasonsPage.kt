/*
 * Shows one season guide at a time, picked from chips for every guide in Seasons.all, with its
 * sections, items and sources, followed by chips for related guides and a disclaimer. The chosen
 * id is the only state, and both chip rows change it.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** أدلة المواسم: يُختار الموسم فتظهر أقسامه، مع روابط الأدلة القريبة منه؛ تبدأ بالدليل [start]. */
@Composable
fun SeasonsPage(start: String = Seasons.all.first().id) {
    // Survives configuration changes; keyed on start, so a new start resets the choice.
    var id by rememberSaveable(start) { mutableStateOf(start) }
    // An unknown id falls back to the first guide rather than showing nothing.
    val g = Seasons.byId(id) ?: Seasons.all.first()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Wrap(spacing = 6.dp) { Seasons.all.forEach { Choice("${it.icon} ${it.title}", it.id == id) { id = it.id } } }
        Sub(g.about, color = P.ink)
        for (s in g.sections) Panel(pad = 14.dp) {
            Title(s.title)
            for (x in s.items) {
                GText(x.text, Modifier.padding(top = 6.dp), color = P.ink, fontSize = 15.sp)
                // A blank source line is left out.
                if (x.src.isNotBlank()) Sub(x.src, size = 11.sp)
            }
        }
        // Related ids that match no guide are dropped, and the row is hidden when none remain.
        val related = g.related.mapNotNull { Seasons.byId(it) }
        if (related.isNotEmpty()) Wrap(spacing = 6.dp) {
            related.forEach { Choice("${it.icon} ${it.title}", false) { id = it.id } }
        }
        Hint(Seasons.DISCLAIMER)
    }
}
