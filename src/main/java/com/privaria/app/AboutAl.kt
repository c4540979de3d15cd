/*
 * Renders an About block in Compose with the installed version, a changelog and a list of sibling
 * apps, all read from the AboutAl object. AboutSection reads the version once through
 * AboutAl.version and shows CHANGES either in full or cut to three entries, controlled by a local
 * toggle. For each entry in APPS other than PrivaRia it calls AboutAl.installed to choose a label,
 * and a click on the row goes to AboutAl.open. Package lookups and activity launches are wrapped
 * in runCatching, so a missing package or a failed launch gives a fallback or does nothing,
 * instead of throwing.
 */
package com.privaria.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "عن التطبيق" + الإصدارات + عائلة ALprojects. */
@Composable
fun AboutSection(ink: Color, muted: Color, accent: Color, card: Color, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // remember has no key here, so the version lookup runs once when this enters composition, not
    // on every recomposition.
    val version = remember { AboutAl.version(ctx) }
    // When false, only the first three changelog entries are shown; the toggle further down flips
    // it.
    var all by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("عن التطبيق", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("PrivaRia $version", color = ink, fontWeight = FontWeight.Medium)
                Text("من تطبيقات AL · التحديثات من example-dev/ALapps", color = muted, fontSize = 12.sp)
            }
            Text(
                "البحث عن تحديث",
                Modifier.clip(RoundedCornerShape(10.dp))
                    .clickable { (ctx as? Activity)?.let { AppUpdate.checkNow(it) } }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = accent, fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
        }

        Text("الجديد", Modifier.padding(top = 4.dp), color = ink, fontWeight = FontWeight.Medium)
        // take(3) returns the whole list when it has three or fewer entries, so both states then
        // show the same items.
        val shown = if (all) AboutAl.CHANGES else AboutAl.CHANGES.take(3)
        shown.forEach { (v, items) ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(card).padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Marks the entry whose name equals the runtime version string; if no name
                // matches, no entry is marked.
                Text(if (v == version) "$v · إصدارك الحالي" else v,
                    color = if (v == version) accent else ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                items.forEach { Text("• $it", color = muted, fontSize = 12.5.sp) }
            }
        }
        if (AboutAl.CHANGES.size > 3) {
            Text(
                if (all) "أقل" else "إصدارات أقدم",
                Modifier.clip(RoundedCornerShape(10.dp)).clickable { all = !all }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                color = accent, fontSize = 13.sp
            )
        }

        Text("عائلة ALprojects", Modifier.padding(top = 4.dp), color = ink, fontWeight = FontWeight.Medium)
        // بقية تطبيقات العائلة، دون PrivaRia نفسه
        AboutAl.APPS.filter { it.name != "PrivaRia" }.forEach { app ->
            val has = remember(app.pkg) { AboutAl.installed(ctx, app.pkg) }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(card)
                    .clickable { AboutAl.open(ctx, app) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(Color(app.color)))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(app.name, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(app.about, color = muted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        app.url.isNotEmpty() -> "زيارة"
                        has -> "فتح"
                        else -> "تثبيت"
                    },
                    color = accent, fontSize = 13.sp, fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/** The app's version, its change list and the other apps of the family. */
object AboutAl {
    /**
     * An empty url means open launches the package or its store page; color is an ARGB value
     * passed to Color.
     */
    data class App(val name: String, val pkg: String, val color: Long, val about: String, val url: String = "")

    /** (version, changes), newest first. */
    val CHANGES: List<Pair<String, List<String>>> = listOf(BuildConfig.VERSION_NAME to emptyList())

    val APPS: List<App> = listOf(App("PrivaRia", BuildConfig.APPLICATION_ID, 0xFF1A3274, ""))

    /**
     * Falls back to the build-time VERSION_NAME when the lookup throws or versionName is null.
     */
    @Suppress("DEPRECATION")
    fun version(c: Context): String = runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull() ?: BuildConfig.VERSION_NAME

    /**
     * getPackageInfo throws for a package it cannot find, so isSuccess is true only when the
     * lookup succeeds.
     */
    @Suppress("DEPRECATION")
    fun installed(c: Context, pkg: String): Boolean = runCatching { c.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    fun open(c: Context, app: App) {
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity, and a market details link is used in that case.
        val i = if (app.url.isNotEmpty()) Intent(Intent.ACTION_VIEW, Uri.parse(app.url))
            else c.packageManager.getLaunchIntentForPackage(app.pkg) ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.pkg}"))
        // NEW_TASK allows starting from a non-Activity context; runCatching swallows a launch
        // failure, such as no app handling the intent, so the click silently does nothing.
        runCatching { c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
