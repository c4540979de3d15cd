package com.privaria.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetPerf
import com.privaria.app.pets.PetPreview
import com.privaria.app.pets.Place
import java.time.LocalDate

class MainActivity : ComponentActivity() {
    /** زرّا الصوت يُمرَّران إلى Nav.volumeTap ما دام مضبوطاً. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val tap = Nav.volumeTap
        if (tap != null && (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (event?.repeatCount == 0) tap()
            return true    // ابتلاع: لا يتغيّر الصوت
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        AutoBackup.onLaunch(this)
        runCatching { Journal.start() }
        warmStates()
        Data.mergeOldKhatma()   // ترحيل الختمة القديمة
        PetOverlay.start(this)
        enableEdgeToEdge()
        // عند الفتح من جديد يبدأ التطبيق على التبويب الرئيسي.
        if (savedInstanceState == null) Nav.tab = Nav.home
        intent?.getStringExtra("tab")?.let { openTab(it) }   // فتح على تبويب (الختمة/التسابيح/التركيز)
        openPlace(intent)
        AppUpdate.setOnFound { Store.bump() }   // عند العثور على تحديث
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
            Quran.load(applicationContext)
            Tafsir.cleanup(applicationContext)
        }.start()
        setContent { AppTheme { Root() } }
    }

    /** يفتح المكان المطلوب من الإشعار أو الودجت حسب ما في الـIntent. */
    private fun openPlace(i: Intent?) {
        if (i?.getBooleanExtra("", false) == true) {
            TasbihDarkActivity.open(this)
        }
        i?.getStringExtra("read")?.split(*charArrayOf())?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { Nav.reading = it[0] to it[1] }
        // فتح المصحف على سورة/آية بعينها
        i?.getStringExtra("quran")?.split(*charArrayOf())?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { Nav.openQuran(it[0], it[1]) }
        // بحث في الأحاديث داخل تبويب المكتبة
        i?.getStringExtra("hsearch")?.let {
            Nav.hadithQuery = it; Nav.tab = "library"
        }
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
        i?.getStringExtra("page")?.let {
            Nav.morePage = it; Nav.go("more")
        }
        // تثبيت حزمة محلية في خيط خلفيّ ثم إظهار النتيجة
        i?.getStringExtra("petinstall")?.let { slug ->
            Thread {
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
        i?.getIntExtra("adhkarsec", -1)?.takeIf { it >= 0 }?.let { Nav.adhkar = it; Nav.go("adhkar") }
        // فتح ملخّص يوم بعينه
        i?.getStringExtra("day")?.let { day ->
            runCatching { LocalDate.parse(day) }.getOrNull()?.let { Nav.daySheet = it }
        }
        // فتح لوحة صلاة بعينها
        i?.getStringExtra("psheet")?.let {
            runCatching { Prayer.valueOf(it) }.getOrNull()?.let {
                Nav.prayerSheet = it; Nav.tab = "prayer"
            }
        }
        i?.getStringExtra("quran")?.split(*charArrayOf())?.mapNotNull { it.toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { Nav.openQuran(it[0], it[1]) }
        // فتح حديث بعينه من كتابه
        i?.getStringExtra("hadith")?.split(*charArrayOf())?.takeIf { it.size == 2 }
            ?.let { Nav.openHadith(it[0], it[1].toIntOrNull() ?: 0) }
    }

    /** يُترجم اسم التبويب القادم من الإشعار/المجموع إلى موضعه الصحيح. */
    private fun openTab(t: String) {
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
        PetOverlay.appVisible(this, true)
        // إظهار الطفل في أماكنه من جديد
        listOf(Place.APP, Place.KIDS, Place.GRID, Place.PREVIEW)
            .forEach { PetPerf.setVisible(it, true) }
        super.onResume()
        Alerts.reschedule(this)      // إعادة جدولة التنبيهات
        Alerts.focusNotification(this)
        TasbihWidget.update(this)   // تحديث ودجت التسبيح
        AppUpdate.check(this)        // فحص وجود إصدار جديد
    }
}
