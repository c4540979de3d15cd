/*
 * Offers the tap actions of an ayah sheet. AyahSheetActions covers marking, saving reading
 * progress, copying, sharing, image cards and notes, and AyahPlayActions covers recitation. Both
 * read the ayah from a shared MutableState when a choice is tapped, so they act on whichever ayah
 * it holds at that moment.
 */
package com.privaria.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Implements a composable function type, so an instance can be passed wherever sheet content is
 * expected.
 */
internal class AyahSheetActions(
    private val ayahState: MutableState<Quran.Ayah>,
    private val ctx: Context,
    private val ref: String,
    private val entry: Tafsir.Entry?,
    private val sel: String,
    private val noteForState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        /* إجراءات الآية */
        Choice(if (Quran.marked(ayahState.value.s, ayahState.value.a)) "★ مُعلَّمة" else "☆ علامة", Quran.marked(ayahState.value.s, ayahState.value.a)) { Quran.toggleMark(ayahState.value.s, ayahState.value.a) }
        // وصلت هنا — تُسجَّل الصفحة في تقدّم الختمة
        Choice("📍 وصلت هنا", false) {
            Data.khatmaPage = ayahState.value.page
            // Only the first tap, while the start date is empty, records it; later taps update the
            // page alone.
            if (Data.khatmaStarted.isEmpty()) Data.khatmaStarted = LocalDate.now().toString()
            Toast.makeText(ctx, "سُجّلت في ختمتك: الصفحة ${ayahState.value.page}", Toast.LENGTH_SHORT).show()
        }
        Choice("⧉ نسخ", false){ copy(ctx, "${ayahState.value.text}\n[$ref]") }
        Choice("↗ مشاركة", false){ share(ctx, "${ayahState.value.text}\n[$ref]") }
        Choice("🖼 صورة", false){ ShareCard.share(ctx, ref, ayahState.value.text, "", true) }
        // This choice exists only when the selected entry has non-blank text.
        entry?.text?.takeIf { it.isNotBlank() }?.let { t ->
            Choice("🖼 صورة مع التفسير", false) {
                /* صورة قصيرة ومقروءة: نُقلّم نص التفسير ونمرّر اسم الكتاب كمصدر */
                val clean = Regex("""\[\[.*?\]\]""", RegexOption.DOT_MATCHES_ALL)
                    .replace(t, "").trim().let { if (it.length > 700) it.take(700).substringBeforeLast(' ') + "…" else it }
                ShareCard.share(ctx, ref, ayahState.value.text, "", true, tafsir = clean, tafsirBook = Tafsir.book(sel).name)
            }
        }
        // The note length picks both the label and the highlight: zero gives the plain label.
        val noteN = VerseNotes.get(ayahState.value.s, ayahState.value.a).length
        Choice(if (noteN == 0) "📝 ملاحظة" else "📝 ملاحظتي", noteN > 0) {
            // Only raises the flag; whatever observes noteForState must show the editor.
            noteForState.value = true
        }
    }
}

/** The other half of the sheet: recitation from this ayah. */
class AyahPlayActions(private val ctx: Context, private val a: MutableState<Quran.Ayah>, private val inContext: (() -> Unit)?, private val close: () -> Unit) {
    @Composable operator fun invoke() {
        Choice("▶ هذه الآية", true) {
            Recitation.play(ctx, a.value.s, a.value.a, range = Recitation.Range.AYAH)
            // Without a context opener the sheet closes once playback starts.
            if (inContext == null) close()
        }
        Choice("⏩ من هنا: ${Recitation.rangeText()}", false) {
            Recitation.play(ctx, a.value.s, a.value.a)
            if (inContext == null) close()
        }
        Choice("🔁 حفظها ×5", false) {
            // The shared repeat count is set before play and is not reset here.
            Recitation.repeat = 5
            Recitation.play(ctx, a.value.s, a.value.a, range = Recitation.Range.AYAH)
            if (inContext == null) close()
        }
        inContext?.let { open ->
            Choice("📖 في سياقها", false) {
                close()
                open()
            }
        }
    }
}
