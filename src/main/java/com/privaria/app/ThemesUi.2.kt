package com.privaria.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Gallery of all looks: a focused theme card, filter chips and a grid of tiles. */
@Composable
fun ThemeGallery() {
    // read so the gallery recomposes when the store changes
    Store.version
    val dark = isSystemInDarkTheme()
    var filter by rememberSaveable { mutableStateOf("all") }
    // the shown theme is kept apart from the applied one
    var shown by rememberSaveable { mutableStateOf(Data.look) }
    val shownLook = Looks.all.filter { l ->
        val open = Friendship.themeOpen(l.id)
        // Any filter id not listed here, "all" included, keeps every look.
        when (filter) {
            "open" -> open
            "locked" -> !open
            "living" -> l.backdrop != Backdrop.NONE
            "scene" -> l.hero != null
            "time" -> l.sky || l.palFor != null || l.hero != null
            "form" -> reshapes(l)
            else -> true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val focus = Looks.byId(shown)
        ThemeCard(focus, dark) { Data.look = focus.id }
        when {
            // There is no else branch, so an open theme that is already applied shows neither a
            // button nor a lock line.
            Friendship.themeOpen(focus.id) && Data.look != focus.id ->
                Action(
                    "استعمل «${focus.name}»",
                    Modifier.fillMaxWidth(),
                ) { Data.look = focus.id }
            !Friendship.themeOpen(focus.id) -> {
                // Reached only when the focused theme is locked, and a locked theme is expected to
                // have a gift gate, so a null gate throws here.
                val gate = Friendship.themeGift(focus.id)!!
                Sub(
                    "🔒 يُفتح بـ ${Quran.digits(gate.bond)} ❤ صداقة · معك الآن ${Quran.digits(Progress.bondPoints)} ❤",
                    color = p.gold, size = 12.sp,
                )
            }
        }
        // the filter chips scroll sideways when they do not fit the width
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            filters.forEach { (id, name) ->
                Choice(name, filter == id) { filter = id }
            }
        }
        // The open count is taken over all looks, so it does not change with the filter, unlike
        // the first number.
        Sub("${Quran.digits(shownLook.size)} ثيمًا · المفتوحة ${Quran.digits(Looks.all.count { Friendship.themeOpen(it.id) })} من ${Quran.digits(Looks.all.size)}",
            size = 11.sp)
        // Tiles go three per row, so seven looks give rows of 3, 3 and 1, and the last row gets
        // two spacers.
        shownLook.chunked(3).forEach { line ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a locked tile only focuses it and shows its lock line; the applied look
                // stays as it was.
                line.forEach { l ->
                    ThemeTile(
                        l, dark, Modifier.weight(1f),
                        focused = shown == l.id,
                        onTap = {
                            shown = l.id
                            // an already-open theme needs no confirmation
                            if (Friendship.themeOpen(l.id)) Data.look = l.id
                        },
                    )
                }
                // pad the last row so the tiles keep equal widths
                repeat(3 - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
