/*
 * Maps a section name and an IconStyle to an ImageVector, and caches each result under a
 * "section/style" key so every pair is built or looked up once. Most sections resolve to a
 * Material icon family, and GLYPH and NONE fall back to the filled variant. The "pet" and
 * "library" sections are drawn by hand by paw and book on a 24-unit viewport. Any unknown section
 * gets the menu icon.
 */
package com.privaria.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.sharp.Favorite
import androidx.compose.material.icons.sharp.Notifications
import androidx.compose.material.icons.sharp.Star
import androidx.compose.material.icons.sharp.CheckCircle
import androidx.compose.material.icons.sharp.Menu
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Icon registry: every app section has an icon in each style (outlined, rounded, sharp, filled).
 * Built icons are cached per section and style.
 */
object AppIcons {
    /**
     * Keyed like "prayer/ROUNDED". Entries are never removed, so the map holds at most one vector
     * per section and style pair that has been requested.
     */
    private val cache = HashMap<String, ImageVector>()

    /** 🐾 a paw print: a large pad with four claw pads on top. */
    private fun paw(outlined: Boolean): ImageVector {
        val b = ImageVector.Builder("paw", 24.dp, 24.dp, 24f, 24f)
        // Exactly one of stroke and fill is set: outlined paws are stroked only, and the others
        // are filled only.
        val stroke = if (outlined) SolidColor(Color.Black) else null
        val fill = if (outlined) null else SolidColor(Color.Black)
        val p = PathBuilder()
        // Draws an ellipse as two half-arcs from its left edge to its right edge and back. For
        // example, circle(5, 10.5, 2, 2.5) spans x 3 to 7 and y 8 to 13.
        fun circle(cx: Float, cy: Float, rx: Float, ry: Float) {
            p.moveTo(cx - rx, cy); p.arcToRelative(rx, ry, 0f, true, true, 2 * rx, 0f)
            p.arcToRelative(rx, ry, 0f, true, true, -2 * rx, 0f); p.close()
        }
        // The four toes mirror each other about x = 12: the outer pair sits at 5 and 19 and the
        // inner pair at 9 and 15.
        circle(5f, 10.5f, 2f, 2.5f); circle(9f, 6f, 2.1f, 2.6f)
        circle(15f, 6f, 2.1f, 2.6f); circle(19f, 10.5f, 2f, 2.5f)
        // The main pad starts at top centre (12, 11.5), sweeps down the left side to the bottom
        // centre (12, 19.4), and returns up the mirrored right side.
        p.moveTo(12f, 11.5f)
        p.curveTo(8.6f, 11.5f, 6.2f, 15.6f, 6.6f, 18.2f)
        p.curveTo(7.0f, 20.4f, 9.6f, 20.2f, 12f, 19.4f)
        p.curveTo(14.4f, 20.2f, 17.0f, 20.4f, 17.4f, 18.2f)
        p.curveTo(17.8f, 15.6f, 15.4f, 11.5f, 12f, 11.5f); p.close()
        // The 1.6 stroke width only shows when stroke is non-null, which is the outlined case.
        b.addPath(p.nodes, PathFillType.NonZero, "", fill,
            strokeLineWidth = 1.6f, stroke = stroke)
        return b.build()
    }

    /** 📖 An open book. Outlined = stroked spine + page edges; Filled = two solid pages. */
    private fun book(outlined: Boolean, rounded: Boolean): ImageVector {
        val b = ImageVector.Builder("book", 24.dp, 24.dp, 24f, 24f)
        if (outlined) {
            val s = SolidColor(Color.Black)
            // The join style only matters on this stroked branch; the filled branch never reads
            // rounded.
            val j = if (rounded) StrokeJoin.Round else StrokeJoin.Miter
            val p = PathBuilder().apply {
                // One closed outline runs from the top of the spine around the left page, across
                // the bottom, and back around the right page.
                moveTo(12f, 6.5f)
                curveTo(10.0f, 5.0f, 6.5f, 4.6f, 3f, 5.2f)
                lineTo(3f, 18.6f)
                curveTo(6.5f, 18f, 10.0f, 18.4f, 12f, 19.8f)
                curveTo(14.0f, 18.4f, 17.5f, 18f, 21f, 18.6f)
                lineTo(21f, 5.2f)
                curveTo(17.5f, 4.6f, 14.0f, 5.0f, 12f, 6.5f); close()
                // A separate open subpath draws the spine down the middle of the outline.
                moveTo(12f, 6.5f); lineTo(12f, 19.8f) // spine
            }
            // Arguments are fill null, fill alpha 1, and stroke s, so the book is drawn as lines
            // only.
            b.addPath(p.nodes, PathFillType.NonZero, "", null, 1f, s, strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = j)
        } else {
            val p = PathBuilder().apply {
                // The two pages are separate closed shapes with a gap between x 11.2 and 12.8,
                // which stands in for the spine.
                moveTo(11.2f, 6f)
                curveTo(9.2f, 4.6f, 6f, 4.2f, 2.5f, 4.8f); lineTo(2.5f, 19f)
                curveTo(6f, 18.4f, 9.2f, 18.8f, 11.2f, 20.2f); close()
                moveTo(12.8f, 6f)
                curveTo(14.8f, 4.6f, 18f, 4.2f, 21.5f, 4.8f); lineTo(21.5f, 19f)
                curveTo(18f, 18.4f, 14.8f, 18.8f, 12.8f, 20.2f); close()
            }
            b.addPath(p.nodes, PathFillType.NonZero, "", SolidColor(Color.Black))
        }
        return b.build()
    }

    fun of(section: String, style: IconStyle): ImageVector {
        val key = "$section/$style"
        // The when block runs only on a cache miss.
        return cache.getOrPut(key) {
            when (section) {
                "adhkar" -> when (style) {
                    IconStyle.OUTLINED -> Icons.Outlined.FavoriteBorder
                    IconStyle.FILLED, IconStyle.GLYPH, IconStyle.NONE -> Icons.Filled.Favorite
                    IconStyle.ROUNDED -> Icons.Rounded.Favorite
                    IconStyle.SHARP -> Icons.Sharp.Favorite
                }
                // Prayer times = notification bell.
                "prayer" -> when (style) {
                    IconStyle.OUTLINED -> Icons.Outlined.Notifications
                    IconStyle.FILLED, IconStyle.GLYPH, IconStyle.NONE -> Icons.Filled.Notifications
                    IconStyle.ROUNDED -> Icons.Rounded.Notifications
                    IconStyle.SHARP -> Icons.Sharp.Notifications
                }
                "pet" -> paw(style == IconStyle.OUTLINED) // 🐾
                "kids" -> when (style) {
                    IconStyle.OUTLINED -> Icons.Outlined.Star
                    IconStyle.FILLED, IconStyle.GLYPH, IconStyle.NONE -> Icons.Filled.Star
                    IconStyle.ROUNDED -> Icons.Rounded.Star
                    IconStyle.SHARP -> Icons.Sharp.Star
                }
                "daily" -> when (style) {
                    IconStyle.OUTLINED -> Icons.Outlined.CheckCircle
                    IconStyle.FILLED, IconStyle.GLYPH, IconStyle.NONE -> Icons.Filled.CheckCircle
                    IconStyle.ROUNDED -> Icons.Rounded.CheckCircle
                    IconStyle.SHARP -> Icons.Sharp.CheckCircle
                }
                "library" -> book(style == IconStyle.OUTLINED, style == IconStyle.ROUNDED) // 📖 عام
                // Any other section = Material menu icon ☰.
                else -> when (style) {
                    IconStyle.OUTLINED -> Icons.Outlined.Menu
                    IconStyle.FILLED, IconStyle.GLYPH, IconStyle.NONE -> Icons.Filled.Menu
                    IconStyle.ROUNDED -> Icons.Rounded.Menu
                    IconStyle.SHARP -> Icons.Sharp.Menu
                }
            }
        }
    }
}
