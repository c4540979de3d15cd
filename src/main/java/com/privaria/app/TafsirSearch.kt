/*
 * Searches the downloaded tafsir text for a query, ignoring diacritics and letter variants by
 * normalizing both the query and each line. For each book in Tafsir.books, run reads the numbered
 * .txt files under filesDir/tafsir/<id> in numeric order. Each match becomes a Hit, and the search
 * stops once limit hits are collected.
 */
package com.privaria.app

import android.content.Context
import java.io.File

/**
 * Offline search within the text of the downloaded tafsir volumes.
 * Diacritics and tatweel are removed and alef, tā' marbūṭa and alif
 * maqṣūra forms are normalized, so matching ignores tashkīl.
 */
object TafsirSearch {
    private fun norm(t: String): String =
        t.replace(Regex("[\\u064B-\\u0652\\u0670\\u0640]"), "")
            .replace('\u0623', '\u0627')
            .replace('\u0625', '\u0627')
            .replace('\u0622', '\u0627')
            .replace('\u0629', '\u0647')
            .replace('\u0649', '\u064A')

    data class Hit(val book: String, val s: Int, val a: Int, val snippet: String)

    fun run(c: Context, q: String, limit: Int = 200): List<Hit> {
        val nq = norm(q.trim())
        if (nq.length < 2) return emptyList()
        val out = ArrayList<Hit>()
        for (b in Tafsir.books) {
            val dir = File(c.filesDir, "tafsir/${b.id}")
            if (!dir.isDirectory) continue
            val files = (dir.listFiles() ?: emptyArray<File>())
                .filter { it.name.endsWith(".txt") }
                .sortedBy { it.nameWithoutExtension.toIntOrNull() ?: 0 }
            for (f in files) {
                // Files whose names are not numbers are skipped; the number becomes Hit.s.
                val s = f.nameWithoutExtension.toIntOrNull() ?: continue
                f.forEachLine { l ->
                    if (out.size >= limit) return@forEachLine
                    val p = l.split('\t', limit = 2)
                    // Each line is "<number>\t<text>"; lines with no tab, or whose text starts
                    // with "=", are ignored.
                    if (p.size < 2 || p[1].startsWith("=")) return@forEachLine
                    val text = p[1].replace("\\n", " ")
                    val n = norm(text)
                    val i = n.indexOf(nq)
                    if (i >= 0) {
                        // The snippet is cut from the normalized text: a match at 100 of length 4
                        // in 300 characters gives 40 until 194.
                        val snip = n.substring(
                            (i - 60).coerceAtLeast(0),
                            (i + nq.length + 90).coerceAtMost(n.length),
                        )
                        out.add(Hit(b.id, s, p[0].toIntOrNull() ?: 0, snip))
                    }
                }
                if (out.size >= limit) return out
            }
        }
        return out
    }
}
