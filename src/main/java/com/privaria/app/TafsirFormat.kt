package com.privaria.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Formats tafsir text: Qur'an quotes in the [quran] color, references in
 * the [ref] color, and footnote markers `[[text]]` as tappable numbered
 * links that hand their text to `onNote`.
 */
object TafsirFormat {
    /**
     * Footnotes are tried first so `[[x]]` is never read as a bracketed reference. DOT_MATCHES_ALL
     * lets a footnote span lines; the other forms exclude newlines.
     */
    private val token = Regex(
        "\\[\\[(.+?)\\]\\]|\uFD3F[^\uFD3E]*\uFD3E|\\{[^\\{\\}\\[\\]\\n]{1,800}\\}|\\([^\\(\\)\\[\\]\\n]{6,500}\\)|\\[[^\\[\\]\\n]{2,40}?:\\s*[\u0660-\u06690-9\\-\u2013\u060C ]+\\]",
        RegexOption.DOT_MATCHES_ALL,
    )

    // A parenthetical with Arabic words + heavy tashkīl = an Arabic quote.
    private fun voweled(t: String): Boolean {
        val letters = t.count { it.code in 0x0621..0x064A }
        val marks = t.count { it.code in 0x064B..0x0652 }
        // At least 4 letters, with marks numbering at least 60% of them: 10 letters need 6 marks.
        return letters >= 4 && marks * 10 >= letters * 6
    }

    private fun num(n: Int): String =
        Quran.digits(n)

    fun build(
        raw: String,
        quran: Color,
        ref: Color,
        note: Color,
        onNote: (String) -> Unit,
    ): AnnotatedString = buildAnnotatedString {
        var at = 0
        var n = 0
        for (m in token.findAll(raw)) {
            // Matches never overlap, so the text between them is copied unchanged.
            append(raw.substring(at, m.range.first))
            val t = m.value
            when {
                t.startsWith("[[") -> {
                    // Only footnotes advance the count, so they are numbered 1, 2, 3 in order and
                    // each link gets a distinct tag.
                    n++
                    val body = m.groupValues[1].trim()
                    val link = LinkAnnotation.Clickable(
                        tag = "note$n",
                        styles = TextLinkStyles(
                            SpanStyle(color = note, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        ),
                        linkInteractionListener = { onNote(body) },
                    )
                    // The footnote text is not shown inline; it is passed only to onNote when
                    // tapped.
                    withLink(link) { append("(${num(n)})") }
                }
                // Qur'an already in ornate brackets
                t.startsWith("\uFD3F") ->
                    withStyle(SpanStyle(color = quran, fontWeight = FontWeight.SemiBold)) { append(t) }
                // Braces: without letters a reference, otherwise a quote shown in ornate brackets
                t.startsWith("{") -> {
                    // Drops the braces; the ornate brackets are added back below for quotes.
                    val inner = t.substring(1, t.length - 1).trim()
                    if (inner.none { it.isLetter() }) {
                        // verse references like {1:3}
                        withStyle(SpanStyle(color = ref)) { append(t) }
                    } else {
                        withStyle(SpanStyle(color = quran, fontWeight = FontWeight.SemiBold)) {
                            append("\uFD3F$inner\uFD3E")
                        }
                    }
                }
                // A heavily voweled Arabic parenthetical is a quotation; other
                // parentheticals stay plain.
                t.startsWith("(") && voweled(t) ->
                    withStyle(SpanStyle(color = quran, fontWeight = FontWeight.SemiBold)) { append(t) }
                t.startsWith("(") -> append(t)
                else -> withStyle(SpanStyle(color = ref)) { append(t) }
            }
            // range.last is inclusive, so copying resumes just after the match.
            at = m.range.last + 1
        }
        // The tail after the last match, or all of raw when nothing matched.
        append(raw.substring(at))
    }
}
