/*
 * Hosts the app's one Compose activity. Startup prepares the stores, backup, journal and pet
 * overlay, then turns launch intent extras from notifications and widgets into the shared Nav
 * state before setting the themed Root as content. Root reads Nav and Store.version to choose the
 * current tab, a full page or an overlay, and the sheets and dialogs to show. The active look's
 * navigation style picks the tab bar that goes around the content. Lifecycle hooks hide and show
 * the pet, refresh widgets and alerts, and save a backup, while the volume keys go to
 * Nav.volumeTap whenever it is set.
 */
package com.privaria.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetPerf
import com.privaria.app.pets.PetPreview
import com.privaria.app.pets.Place
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * onCreate and onNewIntent both send extras through openTab and then openPlace, so a notification
 * lands in the same place whether the app is starting or already open.
 */
class MainActivity : ComponentActivity() {
    /** زرّا الصوت يُمرَّران إلى Nav.volumeTap ما دام مضبوطاً. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val tap = Nav.volumeTap
        if (tap != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Only the first event of a press calls tap (repeatCount 0), so holding the key calls
            // it once. Repeat events still reach the return below and are consumed too.
            if (event?.repeatCount == 0) tap()
            return true    // ابتلاع: لا يتغيّر الصوت
        }
        // Every other key, and the volume keys while volumeTap is null, get the default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store.init runs first, because later lines in this method read Store values such as
        // hasLocation, country, methodChosen and prefs.
        Store.init(this)
        AutoBackup.onLaunch(this)
        // A failure while starting the journal is swallowed so that the rest of startup still
        // runs.
        runCatching { Journal.start() }
        // Runs before the background loading thread starts and before setContent, so the stores
        // are touched first from this thread.
        warmStates()
        Data.mergeOldKhatma()   // ترحيل الختمة القديمة
        PetOverlay.start(this)
        enableEdgeToEdge()
        // عند الفتح من جديد يبدأ التطبيق على التبويب الرئيسي.
        if (savedInstanceState == null) Nav.tab = Nav.home
        // The tab extra is applied before openPlace, so a place extra that also sets the tab wins.
        // For example, tab=daily together with hsearch ends on the library tab.
        intent?.getStringExtra("tab")?.let { openTab(it) }   // فتح على تبويب (الختمة/التسابيح/التركيز)
        openPlace(intent)
        AppUpdate.onFound = { Store.bump() }   // عند العثور على تحديث
        // حدّد البلد من الموقع إن لم يُحدَّد بعد ولم تُختر طريقة الحساب
        if (Store.hasLocation && Store.country.isEmpty() && !Store.methodChosen) {
            Alerts.resolvePlace(this, Store.lat, Store.lng)
        }
        // اطلب إذن الإشعارات على أندرويد 13+
        if (Build.VERSION.SDK_INT >= 33 && !Alerts.canPost(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // تحميل القرآن ثم تنظيف التفسير في خيط خلفيّ
        Thread {
            // Quran.load and then Tafsir.cleanup run in that order on one background thread,
            // keeping both off the UI thread.
            Quran.load(applicationContext)
            Tafsir.cleanup(applicationContext)
        }.start()
        setContent { AppTheme { Root() } }
    }

    /** يفتح المكان المطلوب من الإشعار أو الودجت حسب ما في الـIntent. */
    private fun openPlace(i: Intent?) {
        // Starts a separate activity and does not return early, so the remaining extras below are
        // still applied here.
        if (i?.getBooleanExtra("tasbihdark", false) == true) {
            TasbihDarkActivity.open(this)
        }
        // The value must give exactly two integers once it is split on ':' and non-numbers are
        // dropped. "2:255" opens (2, 255) and "2:x" gives one number and is ignored. "2:x:5" still
        // becomes (2, 5) because the x is dropped.
        i?.getStringExtra("read")?.split(':')?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { Nav.reading = it[0] to it[1] }
        // فتح المصحف على سورة/آية بعينها
        i?.getStringExtra("quran")?.split(':')?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { Nav.openQuran(it[0], it[1]) }
        // بحث في الأحاديث داخل تبويب المكتبة
        i?.getStringExtra("hsearch")?.let {
            Nav.hadithQuery = it; Nav.tab = "library"
        }
        // -1 is the "absent" default, and takeIf keeps 0, so index 0 is a valid library section.
        i?.getIntExtra("lib", -1)?.takeIf { it >= 0 }?.let {
            Nav.library = it; Nav.tab = "library"
        }
        // فتح قصّة بعينها في المكتبة
        i?.getIntExtra("story", -1)?.takeIf { it >= 0 }?.let {
            Nav.story = it; Nav.library = 1; Nav.tab = "library"
        }
        // معاينة مظهر للطفل
        i?.getStringExtra("petskin")?.let { PetPreview.start = it }
        // معاينة حالة للطفل
        i?.getStringExtra("petstate")?.let { PetPreview.state = it }
        // فتح تبويب معيّن في نافذة الطفل
        i?.getStringExtra("pettab")?.let { PetTabs.start = it }
        // معاينة موسم للطفل؛ "off" يلغيها
        i?.getStringExtra("petseason")?.let { v ->
            Store.prefs.edit().putString("pet_season_preview", if (v == "off") "" else v).apply()
            Store.bump()
        }
        // Switches tabs through Nav.go, unlike the extras above, which assign Nav.tab directly.
        i?.getStringExtra("page")?.let {
            Nav.morePage = it; Nav.go("more")
        }
        // تثبيت حزمة محلية في خيط خلفيّ ثم إظهار النتيجة
        i?.getStringExtra("petinstall")?.let { slug ->
            Thread {
                // The install runs off the UI thread. Its Result is folded into a success text
                // with the pack title or a failure text with the error message. The Toast and
                // Store.bump then run on the UI thread through runOnUiThread.
                val r = PetPacks.installLocal(slug)
                runOnUiThread {
                    Toast.makeText(this,
                        r.fold({ "ثُبّتت حزمة «${it.title}" }, { "لم تُثبَّت الحزمة: ${it.message}" }),
                        Toast.LENGTH_LONG).show()
                    Store.bump()
                }
            }.start()
        }
        i?.getStringExtra("coll")?.let { Nav.collection = it; Nav.go("adhkar") }
        // Like "lib", a value of -1 means absent and 0 is a valid section index.
        i?.getIntExtra("adhkarsec", -1)?.takeIf { it >= 0 }?.let { Nav.adhkar = it; Nav.go("adhkar") }
        // فتح ملخّص يوم بعينه
        i?.getStringExtra("day")?.let { day ->
            runCatching { LocalDate.parse(day) }.getOrNull()?.let { Nav.daySheet = it }
        }
        // فتح لوحة صلاة بعينها
        i?.getStringExtra("psheet")?.let {
            // valueOf needs the exact, case-sensitive name of a Prayer constant. An unknown name
            // throws, runCatching turns that into null, and neither the sheet nor the tab changes.
            runCatching { Prayer.valueOf(it) }.getOrNull()?.let {
                Nav.prayerSheet = it; Nav.tab = "prayer"
            }
        }
        i?.getStringExtra("quran")?.split(':')?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { Nav.openQuran(it[0], it[1]) }
        // فتح حديث بعينه من كتابه
        i?.getStringExtra("hadith")?.split(':')?.takeIf { it.size == 2 }
            ?.let { Nav.openHadith(it[0], it[1].toIntOrNull() ?: 0) }
    }

    /** يُترجم اسم التبويب القادم من الإشعار/المجموع إلى موضعه الصحيح. */
    private fun openTab(t: String) {
        // "wird" only raises the wird flag, which Overlays shows above every tab. The daily
        // sections map as tasks 0, focus 2 and khatma 3. Any other name is taken as a tab id, and
        // Root falls back to the prayer screen for ids it does not know.
        when (t) {
            "wird" -> { Nav.wird = true }
            "khatma" -> { Nav.tab = "daily"; Nav.daily = 3 }
            "focus" -> { Nav.tab = "daily"; Nav.daily = 2 }
            "tasks" -> { Nav.tab = "daily"; Nav.daily = 0 }   // لمحة «مهام اليوم»
            else -> Nav.tab = t
        }
    }

    override fun onNewIntent(intent: Intent) {   // تطبيق مفتوح مُسبقاً
        super.onNewIntent(intent)
        // Unlike onCreate, this does not reset the tab to home first. Because setIntent is not
        // called, getIntent() keeps returning the launch intent.
        intent.getStringExtra("tab")?.let { openTab(it) }
        openPlace(intent)                       // مكان إشعار أيضاً لما التطبيق مفتوح
    }
    override fun onPause() {
        super.onPause()
        // التطبيق في الخلفية: أخفِ الطفل من أماكنه
        PetPerf.setVisible(Place.APP, false)
        PetPerf.setVisible(Place.KIDS, false)
        PetPerf.setVisible(Place.GRID, false)
        PetOverlay.appVisible(this, false)
        // حدّث الويدجت واحفظ نسخة احتياطية بعيداً عن خيط الواجهة
        val app = applicationContext
        Thread {
            runCatching { PetWidget.update(app) }
            runCatching { AutoBackup.save(app) }
        }.start()
    }
    override fun onResume() {
        // The overlay and pet places are made visible before super.onResume.
        PetOverlay.appVisible(this, true)
        // إظهار الطفل في أماكنه من جديد
        listOf(Place.APP, Place.KIDS, Place.GRID, Place.PREVIEW)
            .forEach { PetPerf.setVisible(it, true) }
        super.onResume()
        // Runs on every resume, so the alerts, the focus notification, the tasbih widget and the
        // update check all refresh each time the app returns to the front.
        Alerts.reschedule(this)      // إعادة جدولة التنبيهات
        Alerts.focusNotification(this)
        TasbihWidget.update(this)   // تحديث ودجت التسبيح
        AppUpdate.check(this)        // فحص وجود إصدار جديد
    }
}

// Reads each store's state once so it is set up before use.
fun warmStates() {
    // The values are read and thrown away; only the access matters.
    Store.version; Nav.tab; Quran.ready; Recitation.now; AppUpdate.offer
    AppUpdate.progress; Tafsir.version; Hadith.version; Books.version; Adhan.downloading
}

// === Date line: weekday, Hijri date, Gregorian day and month ===
fun dateLine(date: LocalDate = LocalDate.now()): String {
    // The Arabic locale gives Arabic weekday and month names. The result reads: weekday, then the
    // Hijri day, month name and year with the هـ suffix, then the Gregorian day and month with no
    // year.
    val ar = Locale("ar")
    val h = Data.hijri(date)
    val hijri = "${h.day} ${h.monthName} ${h.year}"
    val day = date.format(DateTimeFormatter.ofPattern("EEEE", ar))
    val greg = date.format(DateTimeFormatter.ofPattern("d MMMM", ar))
    return "$day $hijri هـ · $greg"
}

// === Theme ===
private fun typography(font: FontFamily?): Typography {
    // With no font the default Typography is returned as it is. Otherwise each of the fifteen text
    // styles is copied with only its fontFamily changed.
    val t = Typography()
    if (font == null) return t
    fun TextStyle.f() = copy(fontFamily = font)
    return Typography(
        displayLarge = t.displayLarge.f(), displayMedium = t.displayMedium.f(),
        displaySmall = t.displaySmall.f(), headlineLarge = t.headlineLarge.f(),
        headlineMedium = t.headlineMedium.f(), headlineSmall = t.headlineSmall.f(),
        titleLarge = t.titleLarge.f(), titleMedium = t.titleMedium.f(),
        titleSmall = t.titleSmall.f(), bodyLarge = t.bodyLarge.f(),
        bodyMedium = t.bodyMedium.f(), bodySmall = t.bodySmall.f(),
        labelLarge = t.labelLarge.f(), labelMedium = t.labelMedium.f(),
        labelSmall = t.labelSmall.f(),
    )
}

// === Navigation ===
val sections: List<Section> get() {
    // A getter, so the list is rebuilt on every read and follows the current look. Both lists have
    // six entries: a kids look puts "kids" first in place of "daily".
    val kid = Looks.byId(Data.look).kids
    return if (kid) listOf(
        Section("kids", "الأطفال", "⭐"),
        Section("prayer", Home.name, "🕌"),
        Section("adhkar", "الأذكار", "📿"),
        Section("library", "المكتبة", "📖"),
        Section("pet", "صديقي", "🐾"),
        Section("more", "المزيد", "☰"),
    ) else listOf(
        Section("prayer", Home.name, "🕌"),
        Section("adhkar", "الأذكار", "📿"),
        Section("library", "المكتبة", "📖"),
        Section("daily", "يومي", "☑"),
        Section("pet", "صديقي", "🐾"),
        Section("more", "المزيد", "☰"),
    )
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // v is not used. It is only read so that a change to Store.version redraws everything below.
    val v = Store.version  // theme changes repaint everything
    val look = Looks.byId(Data.look)
    // pal.dark chooses between the dark and light base schemes, and the same seven palette colours
    // are mapped onto either one.
    val pal = look.pal(isSystemInDarkTheme(), Data.theme)
    val scheme = if (pal.dark) darkColorScheme(
        primary = pal.accent, onPrimary = pal.onAccent, background = pal.bg,
        surface = pal.surface, onSurface = pal.ink, surfaceVariant = pal.card,
        onSurfaceVariant = pal.muted,
    ) else lightColorScheme(
        primary = pal.accent, onPrimary = pal.onAccent, background = pal.bg,
        surface = pal.surface, onSurface = pal.ink, surfaceVariant = pal.card,
        onSurfaceVariant = pal.muted,
    )
    MaterialTheme(colorScheme = scheme, typography = typography(look.body)) {
        // Kid mode scales text up.
        val base = LocalDensity.current
        // Kid looks multiply only fontScale by 1.12, so text in sp grows, for example from 1.0 to
        // 1.12, while dp sizes stay the same.
        val density = if (look.kids)
            androidx.compose.ui.unit.Density(base.density, base.fontScale * 1.12f) else base
        CompositionLocalProvider(
            localPal provides pal,
            LocalLook provides look,
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalDensity provides density,
            content = content,
        )
    }
}

@Composable
fun Root() {
    Store.version // read so Root recomposes when the store version changes
    val look = Looks.byId(Data.look)
    // The palette is computed here as well, outside AppTheme, because the background and the
    // widget refresh key below need it.
    val pal = look.pal(isSystemInDarkTheme(), Data.theme)
    // Requested settings sheet; null keeps it closed, an empty string opens it without a section.
    var settings by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    // Refresh the home-screen widgets whenever the palette changes
    LaunchedEffect(pal) { runCatching { PrayerWidget.updateAll(ctx); TasbihWidget.update(ctx); MomentWidget.update(ctx); PetWidget.update(ctx) } }
    AppTheme {
        // System back steps back through in-app navigation before leaving the app.
        BackHandler(enabled = Nav.history.isNotEmpty() || Nav.tab != Nav.home) { Nav.back() }
        Box(Modifier.fillMaxSize().background(pal.bg), contentAlignment = Alignment.TopStart) {
            ThemeBackdrop(look.backdrop, pal)
            // Looks with a sky or a time-based palette run a long-lived effect
            if (look.sky || look.palFor != null) LaunchedEffect(Unit) { skyEffect() }
            RestoreOffer()
            // Inside a page the app header and the bottom navigation step aside.
            val inPage = Nav.pages.isNotEmpty() || Reading.open > 0
            Column(Modifier.fillMaxSize()) {
                if (inPage) Spacer(Modifier.statusBarsPadding()) else Header()
                if (look.nav == NavStyle.TOP && !inPage) TopTabs()
                if (look.nav == NavStyle.LANTERNS && !inPage) LanternTabs()
                // A RAIL look puts a side rail beside the content.
                Row(Modifier.weight(1f)) {
                    if (look.nav == NavStyle.RAIL && !inPage) SideRail()
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // "prayer" and any unknown tab id both fall through to PrayerScreen.
                        when (Nav.tab) {
                            "pet" -> PetPage()
                            "adhkar" -> AdhkarScreen()
                            "daily" -> TasksScreen()
                            "library" -> LibraryScreen()
                            "kids" -> KidsPage()
                            "more" -> MoreScreen { settings = it }
                            else -> PrayerScreen { settings = it }
                        }
                    }
                }
                // A standing companion on the ground strip, on every tab
                if (!inPage && Pet.species != null && Pet.place == "ground") {
                    Column(Modifier.fillMaxWidth()) {
                        PetStage(Modifier.fillMaxWidth().padding(horizontal = 10.dp), 46, false)
                        val l = L
                        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                            .height(2.dp).clip(l.shape(1.dp)).background(P.line))
                    }
                }
                // The mini-player sits above the navigation.
                MiniPlayer()
                // Inside a page, only the navigation-bar inset is reserved and no tab bar is
                // drawn.
                if (inPage) Spacer(Modifier.navigationBarsPadding())
                else when (look.nav) {
                    NavStyle.BAR -> BottomBar()
                    NavStyle.WORDS -> WordsBar()
                    // Dock and arc float over the content; here they only reserve space
                    NavStyle.DOCK -> Spacer(Modifier.height(86.dp).navigationBarsPadding())
                    NavStyle.TOP, NavStyle.LANTERNS, NavStyle.RAIL -> Spacer(Modifier.navigationBarsPadding())
                    NavStyle.ARC -> Spacer(Modifier.height(92.dp).navigationBarsPadding())
                }
            }
            // Dock and ArcNav are drawn after the Column in the same Box, so they float over the
            // content. The spacers above keep room for them.
            if (look.nav == NavStyle.DOCK && !inPage) Box(Modifier.align(Alignment.BottomCenter)) { Dock() }
            if (look.nav == NavStyle.ARC && !inPage) Box(Modifier.align(Alignment.BottomCenter)) { ArcNav() }

            // Drawn last inside the Box, so an active overlay covers the content and any floating
            // dock or arc.
            Overlays()
        }
        val d = Nav.daySheet
        // Sheets and dialogs come after the Box, so they sit above the overlays. Closing the day
        // sheet clears Nav.daySheet.
        if (d != null) DaySheet(d, { Nav.daySheet = null })
        UpdateDialog()
        PetIntro()
        ProgressCelebration()
        // The close callback sets settings back to null, which removes the sheet.
        settings?.let { SettingsSheet(it.ifEmpty { null }) { settings = null } }
    }
}

// Full-screen overlays shown above the app; the first active one wins.
@Composable
private fun Overlays() {
    // Priority runs wird, then Quran reading, then sharh, hadith and Quran overlay. Each early
    // return makes sure only one of them shows.
    if (Nav.wird) { WirdReader { Nav.wird = false }; return }
    Nav.reading?.let { (n, s) -> QuranReading(n, s) { Nav.reading = null }; return }
    val sh = Nav.overlaySharh
    val hd = Nav.overlayHadith
    val qu = Nav.overlayQuran
    if (sh == null && hd == null && qu == null) return
    Box(Modifier.fillMaxSize().background(P.bg).statusBarsPadding().navigationBarsPadding(),
        contentAlignment = Alignment.TopStart) {
        when {
            sh != null -> SharhOpen(sh) { Nav.overlaySharh = null }
            // The hadith pair is opened at position 0, and its second value is passed as the
            // search query.
            hd != null -> HadithReader(hd.first, 0, onBack = { Nav.overlayHadith = null },
                query = hd.second)
            qu != null -> QuranOverlay(qu.first, qu.second) { Nav.overlayQuran = null }
        }
    }
}

// ── Header ───────────────────────────────────────────────────────────────────
@Composable
private fun Header() {
    Row(Modifier.fillMaxWidth().statusBarsPadding()
        .padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The pet sits in the header only when its place is "top".
        val pet = Pet.species != null && Pet.place == "top"
        Column(Modifier.weight(1f)) {
            // A non-empty ornament is placed on both sides of the title.
            val title = if (L.ornament.isNotEmpty()) "${L.ornament} PrivaRia ${L.ornament}" else "PrivaRia"
            Text(title, color = P.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = L.head)
            // Recomputed on each recomposition from today's date.
            val greg = dateLine()
            // tap the date to open the calendar page
            Sub("📅 $greg", Modifier.clip(L.shape(8.dp)).clickable { Nav.morePage = "calendar"; Nav.go("more") }, 12.sp)
        }
        if (pet) PetStage(Modifier.width(172.dp).padding(start = 4.dp), height = 88)
    }
}

/** A section icon: the style's icon, or the section's glyph when the style is Glyph. */
@Composable
fun SectionIcon(s: Section, on: Boolean, size: Int = 22, tint: androidx.compose.ui.graphics.Color = if (on) P.accent else P.muted) {
    // GLYPH draws the section's own glyph, and every style other than NONE uses AppIcons.
    val style = L.icons
    if (style == IconStyle.GLYPH) Glyph(s.glyph, tint, size.dp)
    else if (style != IconStyle.NONE) Icon(AppIcons.of(s.id, style), s.label, Modifier.size(size.dp), tint)
    // NONE → draw nothing (text-only)
}

// Bottom bar of section tabs; the active section gets an accent marker and bold label.
@Composable
private fun WordsBar() {
    Column(Modifier.fillMaxWidth().background(P.bg)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            sections.forEach { s ->
                val on = Nav.tab == s.id
                Column(
                    Modifier.weight(1f).clickable { Nav.go(s.id) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When the tab is off, the marker takes the background colour instead of being
                    // removed, so every tab keeps the same height and the labels stay aligned.
                    Box(Modifier.width(22.dp).height(3.dp)
                        .background(if (on) P.accent else P.bg))
                    Spacer(Modifier.height(6.dp))
                    Text(s.label, color = if (on) P.ink else P.muted,
                        fontSize = 14.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

// ── Top Tab Bar ────────────────────────────────────────────────────────
@Composable
private fun TopTabs() {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            sections.forEach { s ->
                val on = Nav.tab == s.id
                Column(
                    modifier = Modifier.weight(1f).clickable { Nav.go(s.id) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SectionIcon(s, on, size = 18)
                    Text(s.label, color = if (on) P.accent else P.muted, fontSize = 12.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                    Spacer(Modifier.height(4.dp))
                    // As in WordsBar, an off tab keeps its underline in the background colour, so
                    // the row keeps its height.
                    Box(Modifier.width(36.dp).height(2.dp).background(if (on) P.accent else P.bg))
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
    }
}

/** Bottom navigation dock: one button per section, the active one highlighted. */
@Composable
private fun Dock() {
    Row(Modifier.navigationBarsPadding().padding(bottom = 14.dp)
        .shadow(10.dp, L.shape(28.dp))
        .clip(L.shape(28.dp)).background(P.card)
        .border(1.dp, P.line, L.shape(28.dp))
        .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (s in sections) {
            val on = Nav.tab == s.id
            Box(Modifier.size(50.dp).clip(L.shape(20.dp))
                .background(if (on) P.accent else P.card)
                .clickable { Nav.go(s.id) }, Alignment.Center) {
                // Unlike SectionIcon, NONE still falls back to the glyph here, so a dock button is
                // never empty.
                if (L.icons == IconStyle.GLYPH || L.icons == IconStyle.NONE)
                    Glyph(s.glyph, if (on) P.onAccent else P.muted, 24.dp)
                else Icon(AppIcons.of(s.id, L.icons), s.label, Modifier.size(24.dp),
                    tint = if (on) P.onAccent else P.muted)
            }
        }
    }
}

/**
 * Bottom navigation bar: a thin divider above a row with one tab per section; the current tab
 * gets a tinted icon background and an accented, semi-bold label.
 */
@Composable
private fun BottomBar() {
    Column(Modifier.fillMaxWidth().background(P.surface)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
        Row(Modifier.fillMaxWidth().navigationBarsPadding()
            .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top) {
            sections.forEach { s ->
                val on = Nav.tab == s.id
                Column(
                    Modifier.weight(1f).clip(L.shape(12.dp))
                        .clickable { Nav.go(s.id) }
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // An off tab uses the bar's own surface colour. Only the active tab shows an
                    // accent tint at 16% alpha.
                    Box(Modifier.clip(L.shape(10.dp))
                        .background(if (on) P.accent.copy(alpha = .16f) else P.surface)
                        .padding(horizontal = 10.dp, vertical = 4.dp)) { SectionIcon(s, on) }
                    Spacer(Modifier.height(2.dp))
                    Text(s.label, color = if (on) P.accent else P.muted, fontSize = 12.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1)
                }
            }
        }
    }
}
