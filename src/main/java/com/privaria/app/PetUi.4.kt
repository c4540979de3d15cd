package com.privaria.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.privaria.app.pets.Evolution
import com.privaria.app.pets.PetPacks

/** صفحة الصديق بأقسامها. */
@Composable
fun PetPage() {
  // قراءة الإصدار لتُعاد الصفحة عند تغيّر البيانات
  Store.version
  val ctx = LocalContext.current
  // عدّاد العودة للواجهة: يعيد فحص وجود الأداة على الشاشة الرئيسية
  val lifecycleOwner = LocalLifecycleOwner.current
  var resumed by remember { mutableIntStateOf(0) }
  // The observer is removed on dispose and registered again if the lifecycle owner changes, so it
  // never outlives the screen.
  DisposableEffect(lifecycleOwner) {
    val obs = LifecycleEventObserver { _, e ->
      if (e == Lifecycle.Event.ON_RESUME) resumed++
    }
    lifecycleOwner.lifecycle.addObserver(obs)
    onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
  }
  // Reading the counter here makes every resume recompose the page. That re-reads the overlay
  // permission below, and the value serves as the key for the widget check.
  val r = resumed

  val sp = Pet.species
  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
  ) {
    Hint("pet2", "🐾", "صفحة صديقك في أقسام: «صديقي» لحاله وتحدّيه واللعب معه، و«المظهر» لاختياره وشكله، و«الغرفة» و«الذكريات» و«الحقيبة»، و«الإعدادات». اضغط عليه ليقول شيئًا، ومطولًا لتفتح هذه الصفحة.")
    // أقسام الصفحة
    var tab by rememberSaveable { mutableStateOf(PetTabs.start ?: "friend") }
    // The requested start tab is used once and then cleared, so a later fresh visit opens on
    // "friend". rememberSaveable still keeps the current tab across configuration changes.
    LaunchedEffect(Unit) { PetTabs.start = null }
    // With no species chosen, only the look tab has content, so it is forced here on every
    // composition.
    if (sp == null) tab = "look"
    TabGrid(listOf(Triple("friend", "🐾", "صديقي"), Triple("look", "🎨", "المظهر"),
        Triple("room", "🏠", "الغرفة"), Triple("album", "📔", "الذكريات"),
        Triple("bag", "🎒", "الحقيبة"), Triple("settings", "⚙", "الإعدادات")), tab, onChange = { tab = it })

    var journal by remember { mutableStateOf(false) }
    if (sp != null) {
      Action("📜 سجل صديقي: ما فُتح ومتى، ومستواك وصداقتك", Modifier.fillMaxWidth(), primary = false,
        onClick = { journal = true })
    }
    if (journal) {
      JournalSheet(onClose = { journal = false })
    }

    if (tab == "friend" && sp != null) Panel(pad = 12.dp, color = P.card) { HomeCompanion() }
    // ── الحركات (حين يملك الصديق حركات) ──
    if (tab == "friend" && sp != null && petHasMoves(sp)) Panel(pad = 12.dp) { MovesPanel() }
    // ── الأيام معًا والمرحلة والمستوى والسلسلة ──
    if (tab == "friend" && sp != null) Panel(pad = 14.dp) {
      LaunchedEffect(Unit) { Pet.daysEffect() }
      val days = Pet.daysTogether()
      // Arabic counts from 3 to 10 take the plural noun. Other counts keep the singular form used
      // here.
      val dayPart = if (days > 0) "معًا منذ ${Quran.digits(days)} " +
          (if (days in 3..10) "أيام" else "يوم") else "صداقتكما تبدأ اليوم"
      Sub(dayPart, size = 12.sp)
      val stages = Evolution.stages(
        PetPacks.registry().species(sp.name))
      val cur = Evolution.stage(
        PetPacks.registry().species(sp.name), Progress.level())
      // This takes the first stage in list order whose fromLevel is above the current level. Null
      // at the last stage hides the "becomes" hint.
      val next = stages.firstOrNull { it.fromLevel > Progress.level() }
      val stageTxt = "🌱 مرحلته: ${cur.name}" + (if (next != null)
        " · يصير «${next.name}» في المستوى ${Quran.digits(next.fromLevel)}" else "")
      Sub(stageTxt, size = 12.sp)
      // ── المستوى: شريط التقدّم وشرح كسب النقاط ──
      if (Progress.showLevels) {
        val lv = Progress.level()
        val x = Progress.xp
        val lo = Progress.need(lv)
        val hi = Progress.need(lv + 1)
        Row(Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
          Text("✨ ${Friendship.title()} · المستوى ${Quran.digits(lv)}", modifier = Modifier.weight(1f),
              color = P.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
          Text(Quran.digits(x), color = P.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // The span is floored at 1 so equal thresholds never divide by zero, and the clamp keeps
        // xp outside lo..hi inside the bar. Example: lo 100, hi 250, xp 175 gives (175-100)/150 =
        // 0.5.
        val prog = remember(x, lo, hi) {
          { ((x - lo).toFloat() / maxOf(hi - lo, 1)).coerceIn(0f, 1f) } }
        LinearProgressIndicator(progress = prog,
          modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp)
            .clip(L.shape(4.dp)), color = P.gold, trackColor = P.line)
        Sub("بقي ${Quran.digits(hi - x)} ✨ للمستوى ${Quran.digits(lv + 1)}: من قراءة القرآن والأحاديث" +
          " وشروحها، والحفظ والتجويد، والصلوات والأذكار.", size = 11.sp)
        var how by remember { mutableStateOf(false) }
        Text(if (how) "▴ كيف أكسب النقاط؟" else "❓ كيف أكسب النقاط؟",
          modifier = Modifier.padding(top = 6.dp).clip(L.shape(8.dp))
            .clickable { how = !how }.padding(vertical = 4.dp),
          color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (how) {
          Column(Modifier.fillMaxWidth().padding(top = 2.dp),
              verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Progress.Kind.entries.forEach { k ->
              Row(Modifier.fillMaxWidth(),
                  verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                  Text(k.ar, color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                  Sub(Progress.how(k), size = 11.sp)
                }
                Column(Modifier.padding(start = 8.dp),
                    horizontalAlignment = Alignment.End) {
                  Text("+${Quran.digits(k.xp)} ✨", color = P.gold, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
                  Sub("اليوم ${Quran.digits(Progress.todayXp(k))} من ${Quran.digits(k.cap)}", size = 10.sp)
                }
              }
            }
            // The overall daily cap shown here is the fixed figure 300, separate from each kind's
            // own cap.
            Text("مجموع اليوم: ${Quran.digits(Progress.todayTotal())} من ${Quran.digits(300)}" +
                " ✨ (الحد اليومي لكل شيء معًا، والختمة تكمّل إليه ولا تتجاوزه)",
                color = P.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Sub("كل شيء يُحسب مرة في اليوم، ولكل نوع حدّ يومي. هذه مكافآت داخل" +
              " التطبيق فقط، لا مقياس للأجر عند الله.", size = 11.sp)
          }
        }
        Sub("كل مستوى يحتاج ${Quran.digits(Progress.stepGrowth(lv + 1))} ✨ أكثر من سابقه:" +
          " المستوى ${Quran.digits(lv + 1)} يحتاج ${Quran.digits(Progress.step(lv + 1))}، والذي" +
          " بعده ${Quran.digits(Progress.step(lv + 2))}.", size = 11.sp)
        Action("🎁 مكافآتي وأوسمتي", Modifier.fillMaxWidth().padding(top = 10.dp)) {
          Nav.morePage = "rewards"; Nav.go("more")
        }
      }
      val st = Pet.streak()
      val streakTxt = (if (st > 0)
        "${Quran.digits(st)} ${if (st in 3..10) "أيام" else "يوم"} طيبة متتالية"
      else "ابدأ سلسلة أيامك الطيبة اليوم") +
        (Pet.bestStreak().takeIf { it > st }?.let { " · أفضل سلسلة ${Quran.digits(it)}" } ?: "")
      Text("🔥 $streakTxt", color = P.ink, fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp))
      Sub("اليوم الطيب: أن تمتلئ قلوب ${Pet.name} ثلاثة على الأقل", size = 11.sp)
    }
    // ── تقدّم المستويات ──
    if (tab == "friend" && sp != null && Progress.showLevels) Panel(pad = 14.dp) {
      ProgressMilestones()
    }
    // ── بطاقة المهام (بدون ميزة الأطفال) ──
    if (tab == "friend" && sp != null && !Pet.kids) Panel(pad = 14.dp) {
      QuestCard()
    }
    // ── تحدّي اليوم (مع ميزة الأطفال) ──
    if (tab == "friend" && sp != null && Pet.kids)
      Panel(pad = 14.dp, color = if (Pet.challengeDone) P.card else P.accent.copy(alpha = 0.10f)) {
        DailyChallengeCard()
      }
    // ── الإعدادات: على الشاشة الرئيسية ──
    if (tab == "settings" && sp != null) Panel(pad = 14.dp) {
      Title("على الشاشة الرئيسية")
      Sub("ضع ${Pet.name} على شاشة هاتفك الرئيسية: صورته وقلوب يومه وكلمة منه، وزرّا «كلّمني» و«سبّح». أو اختصارًا في رئيسية التطبيق.", size = 12.sp)
      // The widget check runs again only when r changes, that is after each resume. Returning from
      // the launcher after pinning therefore updates the label.
      val onPhone = remember(r) { PetWidget.has(ctx) }
      Action(if (onPhone) "✓ على شاشة الهاتف (أضف نسخة أخرى)" else "🏠 ضعه على شاشة الهاتف",
        Modifier.fillMaxWidth().padding(top = 8.dp), primary = !onPhone) {
        // When pin() returns false, the toast gives the manual launcher path instead.
        if (!PetWidget.pin(ctx))
          Toast.makeText(ctx, "اضغط مطولًا على الشاشة الرئيسية ← الأدوات ← PrivaRia ← «صديقي»", Toast.LENGTH_LONG).show()
      }
      val inApp = "pet" in Home.shortcuts
      Action(if (inApp) "✓ في رئيسية التطبيق (إزالة)" else "➕ اختصار في رئيسية التطبيق",
        Modifier.fillMaxWidth().padding(top = 6.dp), primary = false) {
        // Adding puts "pet" first in the shortcut list. Removing drops every "pet" entry.
        Home.shortcuts = if (inApp) Home.shortcuts - "pet" else listOf("pet") + Home.shortcuts
      }

    }
    // ── الغرفة ──
    if (tab == "room" && sp != null) {
      PetRoom()
      Sub("لكل صديق بيته، يتبدّل ضوؤه مع وقت يومك، وتزيد أغراضه مع المستوى" +
        " (أضواء معلّقة في الخامس، وحديقة في العاشر). تُظهر الأغراض وتخفيها من «الحقيبة».",
        size = 12.sp)
    }
    // ── الذكريات ──
    if (tab == "album") PetAlbumPage()
    // ── الحقيبة ──
    if (tab == "bag") PetBag()
    // ── المظهر: اختيار الصديق وشكله واسمه ──
    if (tab == "look") {
    Panel(pad = 12.dp) {
      Title("اختر صديقك")
      Sub("مرتّبة بحسب المستوى الذي تُفتح فيه.", size = 11.sp)
      Box(Modifier.padding(top = 8.dp)) { SpeciesGrid(sp) { Pet.species = it } }
    }
      // This return leaves the whole Column, not just the look branch. Nothing below renders until
      // a species is picked. The settings sections are not lost, since the tab is already forced
      // to "look" in that case.
      if (sp == null) return@Column
      // ── أشكال هذا الصديق (لمن له أكثر من شكل) ──
      val looks = PetLooks.of(sp)
      if (looks.size > 1) Panel(pad = 12.dp) {
        val cur = PetLooks.chosen(sp)
        val opened = looks.indices.count { Progress.lookOpen(sp, it) }
        Title("شكل ${Pet.nameOf(sp)}")
        Sub("${Quran.digits(looks.size)} شكلًا · المفتوح لك ${Quran.digits(opened)}", size = 11.sp)
        Box(Modifier.padding(top = 10.dp)) {
          TileGrid(looks.withIndex().toList(), 3, 2,
              startOnSecondPage = looks.indexOfFirst { it.id == cur?.id } >= 6,
              description = "الأشكال") { (i, look), _ ->
            val opened = Progress.lookOpen(sp, i)
            val worn = cur?.id == look.id
            // Only the "<species>_idle" look shows "متاح" instead of "تجهيز" when open.
            val first = look.id == "${sp.name}_idle"
            val co = if (opened) Pet.accentFor(sp, i)
            else Color(0xFF9AA0AA)
            Column(Modifier.fillMaxWidth().clip(L.shape(10.dp))
                .background(co.copy(alpha = if (opened) .16f else .06f))
                .then(if (opened) Modifier.clickable {
                  PetLooks.choose(sp, look.id); Pet.nameReason = null
                  Toast.makeText(ctx, "هذا شكل ${Pet.nameOf(sp)} الآن", Toast.LENGTH_SHORT).show()
                } else Modifier).padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
              // The bitmap is built once per look id, not on every recomposition.
              val bmp = remember(look.id) { Pet.lookBitmap(look, sp) }
              if (bmp != null)
                androidx.compose.foundation.Image(bmp, contentDescription = null,
                  modifier = Modifier.size(62.dp),
                  colorFilter = if (opened) null else androidx.compose.ui.graphics.ColorFilter.tint(
                    Color(0xFF9AA0AA),
                    androidx.compose.ui.graphics.BlendMode.SrcAtop))
              Text("${look.emoji} ${look.label}", color = co, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
              when {
                worn -> Text("مُجهَّز الآن ✓", color = co, fontSize = 10.sp)
                opened -> Text(if (first) "متاح" else "تجهيز", color = P.ink, fontSize = 10.sp)
                else -> Text("🔒 ${look.earnedNote}", color = P.mute, fontSize = 9.sp,
                  textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                  modifier = Modifier.padding(horizontal = 3.dp))
              }
            }
          }
        }
      }
      Panel(pad = 12.dp) {
        Title("الاسم")
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically) {
          // The field resets when the species changes. Blank text stays in the field only and is
          // never saved, so the stored name is never blank.
          var name by remember(sp) { mutableStateOf(Pet.nameOf(sp)) }
          OutlinedTextField(value = name, onValueChange = { name = it; if (it.isNotBlank()) Pet.setName(sp, it) },
            modifier = Modifier.weight(1f), label = { Text("اسم ${Pet.nameOf(sp)}") }, singleLine = true)
          // The user's own name is saved on every keystroke, blank included.
          var me by remember { mutableStateOf(Pet.userName) }
          OutlinedTextField(value = me, onValueChange = { me = it; Pet.userName = it },
            modifier = Modifier.weight(1f), label = { Text("اسمي") }, singleLine = true)
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Action("معاينة وحالات", Modifier.weight(1f), primary = false) { Nav.morePage = "petpreview"; Nav.go("more") }
        Action("الحزم والحركة", Modifier.weight(1f), primary = false) { Nav.morePage = "petpacks"; Nav.go("more") }
      }
      Sub("رسوم PrivaRia Pet Studio أصلية لنا، وغيرها من LottieFiles (رخصة Lottie Simple License).", size = 11.sp)
    }
    // ── الإعدادات: يرافقك فوق التطبيقات (اختياري، يحتاج إذن «الظهور فوق التطبيقات») ──
    if (tab == "settings") {
    Panel(pad = 14.dp) { PetTalkSettings() }
    Panel(pad = 14.dp) { PetRemindersSettings() }
    Panel(pad = 14.dp) { PetBehaviorSettings() }
    Panel(pad = 14.dp) {
      Title("يرافقك فوق التطبيقات")
      Sub("صديق صغير على حافة الشاشة، تسحبه حيث تشاء، ولا يلمس ما تحته. كل مدة تختارها تظهر منه فقاعة قصيرة بذكر أو آية أو حديث ثم تختفي.", size = 12.sp)
      // This is read during composition. The resume counter makes it fresh after returning from
      // the permission screen.
      val can = Settings.canDrawOverlays(ctx)
      // يفتح شاشة إذن الظهور فوق التطبيقات لهذا التطبيق، ويتجاهل الفشل
      fun openOverlayPermission() {
        // startActivity can throw when no activity handles this settings action, and the failure
        // is dropped. NEW_TASK lets the launch work from a non-activity context.
        runCatching {
          ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
      }
      SettingRow("تشغيله", if (can) null else "يحتاج إذن «الظهور فوق التطبيقات»") {
        // Turning off always applies. Turning on without permission only opens the settings screen
        // and leaves floating off, so the user must toggle again after granting.
        Switch(Pet.floating, { m ->
          if (!m) Pet.floating = false
          else if (can) Pet.floating = true
          else openOverlayPermission()
        })
      }
      Sub("طريقة ظهوره", modifier = Modifier.padding(top = 8.dp))
      Wrap(spacing = 6.dp) {
        listOf("mini" to "مصغّر", "full" to "بحجمه", "quiet" to "ثابت هادئ").forEach { (mode, label) ->
          Choice(label, Pet.floatMode == mode) {
            // Mode, interval, size and alpha changes call refresh so a running overlay picks them
            // up.
            Pet.floatMode = mode; PetOverlay.refresh(ctx)
          }
        }
      }
      Sub(when (Pet.floatMode) {
        "mini" -> "أيقونة صغيرة ثابتة على الحافة، اضغطها فيكبر لحظات"
        "quiet" -> "ثابت بلا فقاعات ولا تجوّل ولا تنبيهات، ولا يتدخل في استخدامك"
        else -> "بحجمه، يتحرك ويتكلم حسب الإعدادات أدناه" }, size = 11.sp)
      // This appears when floating is on but the permission is missing, for example after it was
      // revoked.
      if (Pet.floating && !can)
        Text("اضغط هنا لمنح الإذن، ثم ارجع", color = P.danger, fontSize = 13.sp,
          modifier = Modifier.clip(L.shape(8.dp)).clickable { openOverlayPermission() }
            .padding(6.dp))
      if (Pet.floating && can) {
        // apply() runs once each time this branch enters composition, not on every recomposition.
        LaunchedEffect(Unit) { PetOverlay.apply(ctx) }
      }
      Sub("يذكّرك كل", modifier = Modifier.padding(top = 8.dp))
      Wrap(spacing = 6.dp) {
        // A value of 0 seconds is the "off" choice for reminders.
        listOf(0 to "متوقف", 30 to "٣٠ ث", 60 to "دقيقة", 300 to "٥ دق", 900 to "١٥ دق").forEach { (sec, label) ->
          Choice(label, Pet.floatEverySec == sec) {
            Pet.floatEverySec = sec; PetOverlay.refresh(ctx)
          }
        }
      }
      Sub("بماذا؟", modifier = Modifier.padding(top = 8.dp))
      Wrap(spacing = 6.dp) {
        listOf("ayah" to "قرآن", "hadith" to "حديث", "dhikr" to "ذكر", "mix" to "الكل").forEach { (k, label) ->
          Choice(label, Pet.content == k) {
            Pet.content = k
          }
        }
      }
      Sub("الحجم", modifier = Modifier.padding(top = 8.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf(48 to "صغير", 64 to "متوسط", 84 to "كبير").forEach { (s, l) ->
          val z = Pet.floatSize == s
          Choice(l, z) { Pet.floatSize = s; PetOverlay.refresh(ctx) }
        }
      }
      Sub("الشفافية", modifier = Modifier.padding(top = 8.dp))
      // The slider keeps a local value while dragging. The stored alpha and the overlay refresh
      // happen only when the drag ends, within 0.35..1.
      var alpha by remember { mutableFloatStateOf(Pet.floatAlpha) }
      Slider(alpha, { alpha = it }, valueRange = 0.35f..1f,
        onValueChangeFinished = { Pet.floatAlpha = alpha; PetOverlay.refresh(ctx) })
      SettingRow("يتحرك دائمًا", "متوقف: صورة ثابتة تتحرك فقط حين يتكلم (أوفر للبطارية)") {
        Switch(Pet.floatMove, { Pet.floatMove = it })
      }
      SettingRow("يتجوّل على حافة الشاشة", "يمشي قليلًا صعودًا ونزولًا كل نصف دقيقة تقريبًا ثم يستريح") {
        Switch(Pet.wander, { Pet.wander = it })
      }
      SettingRow("ضغطتان = تسبيحة", "تُحسب مع سبحتك: 33 سبحان الله، 33 الحمد لله، 34 الله أكبر") {
        Switch(Pet.floatTasbih, { Pet.floatTasbih = it })
      }
      SettingRow("ينبّهك قبل الصلاة", "كلمة قبل كل صلاة بعشر دقائق") {
        Switch(Pet.prayerNudge, { Pet.prayerNudge = it })
      }
      SettingRow("ساعات الهدوء", if (Pet.quietFrom < 0) "متوقفة"
        else "لا فقاعات من ${Alerts.timeText(Pet.quietFrom)} إلى ${Alerts.timeText(Pet.quietTo)}") {
        // A negative quietFrom means quiet hours are off; turning them on starts at 11 pm.
        Switch(Pet.quietFrom >= 0, { Pet.quietFrom = if (it) 23 * 60 else -1 })
      }
      Sub("اضغط عليه ليقول شيئًا، وضغطتين ليسبّح، ومطولًا لفتح التطبيق، واسحبه إلى ✕ لإخفائه. ينام بعد العشاء. لا يتكلم أثناء المكالمات. ومن إشعاره: «إخفاء ساعة» أو «إيقاف».", size = 11.sp)
      if (Pet.floating && can) {
        // The test bubble is offered only when the overlay is on and allowed.
        Action("أرني فقاعة الآن", Modifier.fillMaxWidth().padding(top = 8.dp), primary = false) {
          PetOverlay.poke(ctx)
        }
      }
    }
    }
  }
}
