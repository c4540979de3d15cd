/*
 * Three Compose screens for pet art: a preview of one skin in a chosen state, a manager for the
 * built-in and installed packs, and a credits list of licenses and designers. Each screen reads
 * PetPacks.registry() again on every composition rather than caching it, so any registry change
 * appears on the next pass. Pack actions on the manager call PetPacks, store the new
 * PetPacks.revision into local state and call Store.bump(). The preview takes its starting skin
 * and state from PetPreview.start and PetPreview.state, then clears both so each request is used
 * once.
 */
package com.privaria.app.pets

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privaria.app.Action
import com.privaria.app.Choice
import com.privaria.app.L
import com.privaria.app.Nav
import com.privaria.app.P
import com.privaria.app.Panel
import com.privaria.app.Pet
import com.privaria.app.PetLooks
import com.privaria.app.PickOne
import com.privaria.app.Progress
import com.privaria.app.Quran
import com.privaria.app.SettingRow
import com.privaria.app.Species
import com.privaria.app.Store
import com.privaria.app.Sub
import com.privaria.app.Title
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PetPreviewPage() {
    // Read and discarded, so that this page depends on Store.version, which the pack actions
    // change through Store.bump().
    Store.version
    // One-shot start request: the preview opens at the requested skin once.
    val first = remember {
        val skin = PetPreview.start?.let { PetPacks.registry().skin(it) }
        // Cleared inside remember, which runs only on the first composition, so returning to this
        // page later does not jump back to the same skin.
        PetPreview.start = null
        skin
    }
    // The starting species comes from the requested skin's species when it matches an enum name.
    // Otherwise it is Pet.species, and failing that CAT.
    var species by remember {
        mutableStateOf(
            first?.let { f -> Species.entries.firstOrNull { it.name == f.species } }
                ?: Pet.species ?: Species.CAT
        )
    }
    // Keyed on species, so changing species resets the look. The requested skin is reused only
    // while its species is the current one, so switching away and back selects it again. Otherwise
    // the look is the chosen one for the species or its first look, and it stays null when the
    // species has none.
    var lookId by remember(species) {
        mutableStateOf(
            first?.takeIf { it.species == species.name }?.id
                ?: (PetLooks.chosen(species) ?: PetLooks.of(species).firstOrNull())?.id
        )
    }
    // Same one-shot handoff as the start skin: it falls back to IDLE when no state was requested,
    // and PetPreview.state is cleared so it applies once.
    var state by remember {
        val s = mutableStateOf(PetPreview.state?.let { PetState.of(it) } ?: PetState.IDLE)
        PetPreview.state = null
        s
    }
    val reg = PetPacks.registry()
    // Null when no look is selected or the id is not in the registry; then the whole preview block
    // below is skipped.
    val skin = lookId?.let { reg.skin(it) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Options are built from Species.entries names, so Species.valueOf on a picked key cannot
        // miss.
        PickOne(Species.entries.map { it.name to it.ar }, species.name, "الصديق", columns = 3) {
            species = Species.valueOf(it)
        }
        val ls = PetLooks.of(species)
        // The first look id, or an empty string, is only a display fallback for the picker; lookId
        // itself stays null until the user taps an option.
        PickOne(ls.map { it.id to it.name }, lookId ?: ls.firstOrNull()?.id ?: "", "الشكل", columns = 2) {
            lookId = it
        }

        if (skin != null) {
            Panel(pad = 12.dp, color = P.card) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier
                            .size(220.dp)
                            .clip(L.shape(16.dp))
                            .background(P.surface),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The drawing scale follows the evolution stage of this species at the
                        // user's current Progress.level().
                        val evo = Evolution.stage(
                            reg.species(species.name),
                            Progress.level(),
                        )
                        PetView(skin, state, Modifier.fillMaxSize(), place = Place.PREVIEW, scale = evo.scale)
                    }
                }
                // A null result means there is no image. fellBack means this skin lacks the state,
                // so the text names the substitute state and motion. Otherwise the skin has its
                // own animation for the state.
                val r = StateResolver.resolve(skin, state)
                Text(
                    skin.name,
                    color = P.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Sub(
                    if (r == null)
                        "لا صورة"
                    else if (r.fellBack)
                        "«${state.ar}» غير موجودة في هذا الشكل، فيُعرض «${r.state.ar}» مع حركة «${r.motion.name.lowercase()}»"
                    else
                        "«${state.ar}»: حركة خاصة بهذا الشكل",
                    size = 12.sp,
                )
                // Shows the source kind ("-" when r is null), the rarity, the unlock level in
                // localized digits and the owning pack.
                Sub(
                    "${r?.source?.kind?.name ?: "-"} · ${skin.rarity.ar} · المستوى ${Quran.digits(skin.unlock.level)} · حزمة ${reg.packOf(skin.id)}",
                    size = 12.sp,
                )
                // Shows the registry's license name, or the raw license key when that key is not
                // registered.
                Sub("${skin.by} · ${reg.licenses[skin.license]?.name ?: skin.license}", size = 12.sp)
            }

            Title("الحالات")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (st in PetState.entries) {
                    // A state gets the ● marker only if the skin defines it. Tapping any state
                    // sets `state`, and the resolver text above updates on the next composition.
                    val own = st in skin.states
                    Choice((if (own) "● " else "") + st.ar, st == state) { state = st }
                }
            }
            Sub(
                "● حالة لها حركة خاصة في هذا الشكل؛ والبقية تُعرض بأقرب حالة مع حركة من الكود.",
                size = 11.sp,
            )
        }
    }
}

/* ── حزم الرسوم ───────────────────────────────────────────────── */

@Composable
fun PetPacksPage() {
    Store.version
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last seen PetPacks.revision. Reading rev.value below makes the page recompose when
    // an action stores a new revision. An unchanged value triggers nothing, because mutableStateOf
    // ignores equal writes.
    val rev = remember { mutableStateOf(PetPacks.revision) }
    // Null means the catalog has not been searched or is stale. It is reset after a remove or
    // install, so the shown installed versions are never out of date.
    var catalog by remember { mutableStateOf<List<PetPacks.Available>?>(null) }
    var status by remember { mutableStateOf("") }
    rev.value
    val reg = PetPacks.registry()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Panel(pad = 14.dp) {
            Text(
                "المرحلة الأولى والأخيرة: «privaria» تبقى صورة ثابتة واحدة داخل التطبيق للمهام والذكر، وليس لها miniweb ولا ملفات حركة. أي حركة لاحقة تبدأ من المرحلة الثانية عبر حزمة رقمية صريحة فقط.",
                color = P.ink,
                fontSize = 12.sp,
            )
        }

        Panel(pad = 14.dp) {
            Title(reg.core.title)
            Sub(
                "مدمجة في التطبيق، تعمل بلا إنترنت · الإصدار ${Quran.digits(reg.core.version)} · " +
                    "${Quran.digits(reg.core.skins().size)} شكلًا لـ${Quran.digits(reg.core.species.size)} حيوانًا",
                size = 12.sp,
            )
        }

        // ── حزم مثبّتة: كل واحدة كتلة مستقلة ───────────────────────
        for (pack in reg.packs) {
            Panel(pad = 14.dp) {
                Title(pack.title)
                Sub(
                    "الإصدار ${Quran.digits(pack.version)} · ${Quran.digits(pack.skins().size)} شكلًا · " +
                        "${Quran.digits((PetPacks.sizeOf(pack.id) / 1024).toInt())} ك.ب",
                    size = 12.sp,
                )
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // On success the new revision and Store.bump() refresh the list. A false
                    // result only sets the status text.
                    Action("الإصدار السابق", Modifier.weight(1f), false) {
                        if (PetPacks.rollback(pack.id)) {
                            rev.value = PetPacks.revision
                            Store.bump()
                        } else status = "لا يوجد إصدار سابق"
                    }
                    // Also clears the catalog, since its installed versions no longer match.
                    Action("حذف", Modifier.weight(1f), false, tint = P.danger) {
                        PetPacks.remove(pack.id)
                        catalog = null
                        rev.value = PetPacks.revision
                        Store.bump()
                    }
                }
            }
        }

        Panel(pad = 14.dp) {
            Title("حزم جديدة")
            Sub(
                "الحزم صور ورسوم فقط، تُنزَّل من مصدر PrivaRia الموقَّع ويُتحقق من كل ملف فيها قبل تثبيتها، وتبقى بلا إنترنت بعد تنزيلها.",
                size = 12.sp,
            )
            Action(
                "البحث عن حزم",
                Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                status = "جارٍ البحث…"
                // Runs in the composition's coroutine scope, so the search is cancelled if this
                // page leaves the composition. The two lambdas write the results into catalog and
                // status.
                scope.launch { searchPacks({ catalog = it }, { status = it }) }
            }
            catalog?.forEach { a ->
                val newer = a.installed == null || a.entry.version > a.installed
                SettingRow(
                    a.entry.title,
                    "الإصدار ${a.entry.version}" +
                        (a.installed?.let { " · المثبّت $it" } ?: "") +
                        " · ${a.entry.size / 1024} ك.ب",
                ) {
                    if (newer) {
                        Button(onClick = {
                            status = "تنزيل وتحقق…"
                            scope.launch {
                                // The install runs on the IO dispatcher and returns a Result. Only
                                // a success invalidates the catalog and refreshes revision and
                                // store; any failure just sets the error status.
                                val ok = withContext(Dispatchers.IO) { PetPacks.install(a.entry) }.isSuccess
                                status = if (ok) "تم التثبيت" else "فشل: تحقق التوقيع أو الملفات"
                                if (ok) {
                                    catalog = null
                                    rev.value = PetPacks.revision
                                    Store.bump()
                                }
                            }
                        }, shape = L.shape(10.dp)) { Text("تنزيل", fontSize = 12.sp) }
                    } else Text("مثبّتة", color = P.muted, fontSize = 12.sp)
                }
            }
            // An empty status means nothing to report, so the line is hidden.
            if (status.isNotEmpty()) Sub(status, modifier = Modifier.padding(top = 6.dp), size = 12.sp)
        }
        Action("معاينة الأصدقاء والحالات", Modifier.fillMaxWidth(), false) {
            // The sub-page is set before navigating to "more", which lets that destination open
            // the preview.
            Nav.morePage = "petpreview"
            Nav.go("more")
        }
        Action("الشكر والرخص", Modifier.fillMaxWidth(), false) {
            Nav.morePage = "petcredits"
            Nav.go("more")
        }
    }
}

/* ══════════════════════════════════════════════════════════════════
 * الشكر والرخص
 *
 * Lists the licenses and, for every skin, its designer and license.
 * Reachable from the packs page.
 * ══════════════════════════════════════════════════════════════════ */

@Composable
fun PetCreditsPage() {
    val ctx = LocalContext.current
    val reg = PetPacks.registry()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Sub(
            "رسوم الأصدقاء من مصمّمين على LottieFiles وغيرها، كلٌّ برخصته. شكرًا لهم.",
            size = 13.sp,
        )
        // The attribution note and the URL are appended only when the license has them.
        for (l in reg.licenses.values) {
            Sub(
                "• ${l.name}" +
                    (if (l.attribution) " (يلزم ذكر المصمم)" else "") +
                    (if (l.url.isNotEmpty()) " — ${l.url}" else ""),
                size = 12.sp,
            )
        }
        // A row is clickable only when the skin has a page link. FLAG_ACTIVITY_NEW_TASK lets the
        // launch work even when ctx is not an Activity.
        for (sp in reg.species) {
            Title(sp.ar)
            for (k in sp.skins) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(L.shape(10.dp))
                        .clickable(enabled = k.page.isNotEmpty()) {
                            // If no app can open the link, or the launch otherwise throws,
                            // runCatching swallows the error and the tap does nothing.
                            runCatching {
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(k.page))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(k.name, color = P.ink, fontSize = 14.sp)
                        // A blank designer shows as a dash. The license falls back to its raw key,
                        // as on the preview page.
                        Sub(
                            "${k.by.ifBlank { "—" }} · ${reg.licenses[k.license]?.name ?: k.license}",
                            size = 11.sp,
                        )
                    }
                    // The arrow appears only on rows that are clickable, matching the clickable
                    // condition above.
                    if (k.page.isNotEmpty()) {
                        Text("↗", color = P.accent, fontSize = 16.sp, modifier = Modifier.width(24.dp))
                    }
                }
            }
        }
    }
}
