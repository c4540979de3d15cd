/*
 * Launches the app's launcher activity under Robolectric the way the system would, runs the main
 * looper for a while, then prints the texts in each window's Compose semantics tree and draws all
 * windows into one PNG. The StandIn server is started first and its address is published as the
 * privaria.standin system property before launch, and launch extras are read from the start.extras
 * property. Windows are found by reflection on WindowManagerGlobal, falling back to the activity's
 * decor view. The same window list drives both the text dump and the picture.
 */
package com.privaria.app

import StandIn
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The README's start (not part of the test suite): launches the app's launcher activity as Android would,
 * with `-Dstart.extras="k=v,…"` (ints and true/false typed), against the stand-in server; prints the texts
 * on the screen and writes a picture to `-Dstart.png` (default target/start.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {
    /**
     * Order matters: the clock is paused before launch, the server's address is set before the
     * activity starts, and windows are read only after the looper has run.
     */
    @Test fun start() {
        // Frames come only as the clock moves, so endless animations cannot hold the main looper.
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The URL below is built from the port the server reports, not from the argument passed to
        // start.
        val server = StandIn.start(0)
        System.setProperty("privaria.standin", "http://127.0.0.1:${server.address.port}")
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // Pieces without '=' are dropped, including the single empty piece from an unset property;
        // the rest split at the first '=' only. Example: "page=3,dark=true,q=a=b" gives the Int 3,
        // the Boolean true and the String "a=b".
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            when {
                // The Int check comes first, so "1" always becomes an Int; only exact lowercase
                // "true" or "false" become Booleans, so "True" stays a String.
                v.toIntOrNull() != null -> launch.putExtra(k, v.toInt())
                v == "true" || v == "false" -> launch.putExtra(k, v.toBoolean())
                else -> launch.putExtra(k, v)
            }
        }
        // With no extras put, launch.extras is null and an empty string is printed after the class
        // name.
        println("== ${launch.component!!.shortClassName} ${launch.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start, resume and visible before get()
        // returns it.
        val act = Robolectric.buildActivity(cls, launch).setup().get()
        // Sixty rounds of 50 ms looper time plus 25 ms real sleep give about three simulated
        // seconds to the UI and about 1.5 real seconds to work off the main thread.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }

        // If the reflective lookup fails or finds nothing, only the activity's own window is used.
        val roots = windows().ifEmpty { listOf(act.window.decorView) }
        // Only Compose roots are dumped; texts held by plain Views are not printed.
        roots.forEach { r -> composeRoots(r).forEach { texts(it.semanticsOwner.unmergedRootSemanticsNode, 0) } }

        val d = act.window.decorView
        // The picture has the activity window's size; every other window is placed inside that
        // area.
        val bmp = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        roots.forEach { r ->   // each window where its gravity puts it, dimming what lies behind a dialog
            val lp = r.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            // The dim is painted over what is already drawn, so it darkens only the windows
            // earlier in the list. A dimAmount of 0.5 gives alpha 127.
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) c.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            // Gravity.apply places a rect of the window's size inside the full picture, shifted by
            // lp.x and lp.y; a view without WindowManager.LayoutParams is placed by default
            // params.
            val at = Rect().also { Gravity.apply(lp.gravity, r.width, r.height, Rect(0, 0, d.width, d.height), lp.x, lp.y, it) }
            // save and restore keep one window's translation from carrying over to the next.
            c.save(); c.translate(at.left.toFloat(), at.top.toFloat()); r.draw(c); c.restore()
        }
        // Parent directories are made first so the stream can open; a bare file name has no parent
        // and nothing is created.
        val png = File(System.getProperty("start.png") ?: "target/start.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value 100 has no effect.
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${png.absolutePath}")
        server.stop(0)
    }

    /** Every window's root view (activity, dialogs, sheets), in stacking order. */
    @Suppress("UNCHECKED_CAST", "PrivateApi")
    private fun windows(): List<View> = runCatching {
        // WindowManagerGlobal is hidden, so its mViews list of root views is read by reflection;
        // any failure yields an empty list, and toList returns a copy rather than the live list.
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }
        (views.get(g.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }.getOrDefault(emptyList())

    /**
     * Depth-first search for views implementing RootForTest. It stops at a match, so a root nested
     * inside another is not listed again; a non-group view with no match gives an empty list.
     */
    private fun composeRoots(v: View): List<RootForTest> =
        if (v is RootForTest) listOf(v)
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()

    /**
     * Prints one line per node that has text, indented two spaces for each text-bearing ancestor,
     * capped at 12 levels (24 spaces).
     */
    private fun texts(n: SemanticsNode, depth: Int) {
        val cfg = n.config
        // Text is preferred over EditableText, and EditableText over ContentDescription. Multiple
        // entries are joined with spaces, and descriptions are bracketed, e.g. "[Back]".
        val t = cfg.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: cfg.getOrNull(SemanticsProperties.EditableText)?.text
            ?: cfg.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        if (!t.isNullOrBlank()) println("  ".repeat(minOf(depth, 12)) + t)
        // Nodes without text add no depth, so indentation follows only the nodes that print.
        n.children.forEach { texts(it, if (t.isNullOrBlank()) depth else depth + 1) }
    }
}
