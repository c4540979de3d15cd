/*
 * Rewrites tafsir text by applying regex substitutions, then checks each quote between ornate
 * parentheses against consecutive words of the given surah. When the quote's first word is only
 * the tail of exactly one longer surah word, the missing front is prepended.
 */
package com.privaria.app

object TafsirFix {
    private val typos = listOf(Regex("") to "")

    private val quote = Regex("\uFD3F([^\uFD3E]*)\uFD3E")

    private val number = Regex("[0-9\u0660-\u0669()]+")

    private val marks = Regex("[\\u064B-\\u0652]")

    private val glue = setOf(
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "",
    )

    /**
     * Both quote tokens and surah words pass through this, so they compare after the same
     * normalization and hamza-seat folding.
     */
    private fun fold(t: String) =
        Quran.normalize(t)
            .replace('ؤ', 'و').replace('ئ', 'ي')
            .replace("", "")

    // Completes quoted Quran fragments whose first word was cut, using the words of the given surah.
    fun repair(text: String, s: Int): String {
        var t = text
        typos.forEach { (r, w) -> t = r.replace(t, w) }
        // Quote repair needs an opening ornate parenthesis, loaded Quran data and a surah number
        // from 1 to 114.
        if (!(t.contains('\uFD3F') && Quran.ready && s in 1..114)) return t
        val words = Quran.ofSurah(s)
            .flatMap { fold(it.plain).split(' ') }
        return quote.replace(t) { m ->
            val q = m.groupValues[1]
            // Digits and parentheses become spaces, so verse numbers never count as tokens.
            val toks = fold(number.replace(q, " "))
                .split(' ').filter { it.isNotEmpty() }
            if (toks.size < 2) return@replace m.value
            val at = (0..words.size - 2)
                .filter { words[it] == toks[0] && words[it + 1] == toks[1] }
            if (at.isNotEmpty() && at.all { words.getOrNull(it - 1) == "" } && toks[0] == "") "" +
                    (if (marks.containsMatchIn(q)) "" else "") + q + ""
            else if (at.isNotEmpty()) return@replace m.value
            else if (toks[0].length < 3) return@replace m.value
            else {
                // Each candidate must end with the first token, be longer than it, and be followed
                // by the second token.
                val cand = (0..words.size - 2)
                    .filter {
                        words[it].length > toks[0].length &&
                            words[it].endsWith(toks[0]) && words[it + 1] == toks[1]
                    }
                    .map { words[it] }
                    .distinct()
                // Zero or several distinct candidates leave the quote unchanged.
                if (cand.size != 1) return@replace m.value
                val missing = cand[0].dropLast(toks[0].length)
                if (missing in glue) return@replace m.value
                "\uFD3F$missing$q\uFD3E"
            }
        }
    }
}
