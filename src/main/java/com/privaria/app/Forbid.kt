package com.privaria.app

import java.time.LocalDate
import java.time.LocalTime

/** Times in which voluntary prayer is forbidden, with their proofs. */
object Forbid {
    val proofs = listOf(
        DayInfo.G("«لا صلاة بعد الصبح حتى ترتفع الشمس، ولا صلاة بعد العصر حتى تغيب الشمس».",
            "البخاري ومسلم"),
        DayInfo.G("عن عقبة بن عامر: «ثلاث ساعات كان رسول الله ﷺ ينهانا أن نصلي فيهن… حين تطلع الشمس بازغة حتى ترتفع، وحين يقوم قائم الظهيرة حتى تميل الشمس، وحين تضيّف الشمس للغروب حتى تغرب».",
            "مسلم"),
        DayInfo.G("ويُقضى الفرض الفائت في أي وقت: «من نام عن صلاة أو نسيها فليصلها إذا ذكرها».",
            "البخاري ومسلم"),
        DayInfo.G("واختلف العلماء في ذوات الأسباب كتحية المسجد وسنة الوضوء في هذه الأوقات.", ""),
    )

    /** Current forbidden window with the minute it ends, or null when there is none. */
    fun now(): Pair<String, Int>? {
        // Without a stored location no window is reported.
        if (!Store.hasLocation) return null
        // m is minutes since midnight, so 14:30 gives 870; the prayer times are compared in the
        // same unit.
        val t = Store.times(); val m = LocalTime.now().let { it.hour * 60 + it.minute }
        val fajr = t.getValue(Prayer.FAJR); val sun = t.getValue(Prayer.SUNRISE)
        val zen = t.getValue(Prayer.DHUHR); val asr = t.getValue(Prayer.ASR)
        val mag = t.getValue(Prayer.MAGHRIB)
        // Fajr and Asr count as prayed once marked, or 25 minutes after their time.
        val fajrDone = Data.prayed(LocalDate.now(), Prayer.FAJR) || m >= fajr + 25
        val asrPrayable = Data.prayed(LocalDate.now(), Prayer.ASR) || m >= asr + 25
        // Order matters: the sunrise window comes before the after-Fajr one. Both end 15 minutes
        // after sunrise.
        return when {
            sun <= m && m < sun + 15 -> "طلوع الشمس حتى ترتفع" to sun + 15
            fajr <= m && m < sun && fajrDone -> "بعد صلاة الفجر حتى ترتفع الشمس" to sun + 15
            // From ten minutes before Dhuhr until Dhuhr.
            zen - 10 <= m && m < zen -> "قيام الشمس في وسط السماء حتى تزول" to zen
            asr <= m && m < mag && asrPrayable -> "بعد صلاة العصر حتى تغرب الشمس" to mag
            else -> null
        }
    }
}
