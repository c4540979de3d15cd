package com.privaria.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** A symbol/emoji rendered as the vector icon when we have one (crisp at every
 *  size); falls back to coloured text otherwise. */
@Composable
fun Glyph(g: String, tint: Color = LocalContentColor.current, size: Dp = 22.dp, modifier: Modifier = Modifier) {
    // A null result means g has no vector icon.
    val res = Glyphs.of(g)
    if (res != null) {
        Icon(painterResource(res), contentDescription = null, modifier = modifier.size(size), tint = tint)
    } else {
        // The font size is 90% of the icon size, reusing the dp number as sp, so the default 22.dp
        // gives 19.8.sp.
        Text(g, fontSize = (size.value * 0.9f).sp, color = tint, modifier = modifier)
    }
}

/**
 * Drop-in for [Text] that renders mapped symbols as inline vector icons and
 * leaves all other text untouched. Styling params pass through.
 */
@Composable
fun GText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
) {
    // Convert the digits via Quran.numerals before rendering.
    val text = Quran.numerals(text)
    // With no mapped symbol, the plain Text path skips building parts and inline content.
    if (!Glyphs.has(text)) {
        Text(text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
            fontFamily = fontFamily, textAlign = textAlign, lineHeight = lineHeight, overflow = overflow,
            softWrap = softWrap, maxLines = maxLines)
        return
    }
    // Compute the parts once per text, not on every recomposition.
    val parts = remember(text) { Glyphs.parts(text) }
    // Split into text + inline vector icons, shown in one flowing Text.
    val inline = HashMap<String, InlineTextContent>()
    val annotated = buildAnnotatedString {
        parts.forEachIndexed { i, (str, res) ->
            if (res == null) append(str) else {
                // Ids come from the part index, so a symbol that repeats still gets its own
                // placeholder entry, and each id matches the key stored in inline below.
                val id = "g$i"
                // The original symbol is kept as the placeholder's alternate text.
                appendInlineContent(id, str)
                inline[id] = InlineTextContent(
                    Placeholder(1.25.em, 1.15.em, PlaceholderVerticalAlign.TextCenter)
                ) {
                    Box {
                        Icon(painterResource(res), contentDescription = null,
                            modifier = Modifier.size(if (fontSize.isSp) (fontSize.value * 1.15f).dp else 18.dp),
                            tint = color)
                    }
                }
            }
        }
    }
    Text(annotated, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
        fontFamily = fontFamily, textAlign = textAlign, lineHeight = lineHeight, overflow = overflow,
        softWrap = softWrap, maxLines = maxLines, inlineContent = inline)
}
