/*
 * Lets the user pick a folder for automatic backups and offers to restore an earlier backup file.
 * Picking a folder first stores the tree in AutoBackup, then saves once with force on a background
 * thread and shows the result on the main looper. The restore dialog is composed only while
 * AutoBackup.offer is true, and both of its dismiss paths clear that flag.
 */
package com.privaria.app

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

/**
 * قسم الحفظ التلقائي: اختيار مجلد يُحفظ فيه ملف النسخة ويتجدد وحده، أو إيقاف ذلك.
 */
@Composable
fun AutoBackupSection() {
    val ctx = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // The tree is set before the save, so the forced save writes into the folder just
            // picked.
            AutoBackup.setTree(ctx, uri)
            // The save runs off the main thread, and a Toast must be shown from the main looper,
            // so the result message is posted back through a Handler.
            Thread {
                val ok = AutoBackup.save(ctx, force = true)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, if (ok) "حُفظت نسختك في «${AutoBackup.folder}»، وستتجدد وحدها" else "تعذّر الحفظ في هذا المجلد، اختر مجلدًا آخر", Toast.LENGTH_LONG).show()
                }
            }.start()
        }
    }
    // The section counts as on only when a folder name is recorded and the tree still resolves; a
    // name without a usable tree shows the off state.
    val on = AutoBackup.folder.isNotEmpty() && AutoBackup.tree(ctx) != null
    Title("الحفظ التلقائي")
    Sub("يحفظ Android تقدّمك (المستوى والنقاط والصدقة والصلوات والإعدادات) في نسخة Google الاحتياطية إن كانت مفعّلة في هاتفك، فيعود وحده إذا حذفت التطبيق ثم ثبّته.", size = 12.sp)
    Sub(if (on) "📁 ونسخة في مجلد «${AutoBackup.folder}» تتجدد وحدها كلما استعملت التطبيق: ${AutoBackup.lastText()}" else "ولزيادة الأمان اختر مجلدًا (مثل Documents) ليحفظ فيه التطبيق ملف «PrivaRia-backup.json» ويجدّده وحده. يبقى الملف إذا حذفت التطبيق، وعند تثبيته من جديد يعرض عليك استعادته.",
        size = 12.sp, color = if (on) P.ink else P.muted)
    // Passing null opens the folder picker with no starting location.
    Action(if (on) "تغيير المجلد" else "اختر مجلد الحفظ التلقائي", Modifier.fillMaxWidth(), primary = !on) { pick.launch(null) }
    // Setting the tree to null turns off saving to the folder.
    if (on) Action("إيقاف الحفظ في المجلد", Modifier.fillMaxWidth(), primary = false) { AutoBackup.setTree(ctx, null) }
}

/** يعرض استعادة نسخة من ملف يختاره المستخدم ما دام العرض قائمًا. */
@Composable
fun RestoreOffer() {
    // Nothing is composed while no offer is pending.
    if (!AutoBackup.offer) return
    val ctx = LocalContext.current
    val load = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val ok = AutoBackup.restore(ctx, uri)
            Toast.makeText(ctx, if (ok) "عاد تقدّمك كما كان" else "هذا الملف ليس نسخة من PrivaRia", Toast.LENGTH_LONG).show()
        }
    }
    AlertDialog(
        onDismissRequest = { AutoBackup.offer = false },
        confirmButton = { TextButton({ load.launch(arrayOf("application/json", "application/octet-stream", "*/*")) }) { Text("استعادة الآن") } },
        dismissButton = { TextButton({ AutoBackup.offer = false }) { Text("بدء من جديد") } },
        title = { Text("وجدنا نسختك") },
        text = { Text("ملف نسخة في مجلد الحفظ التلقائي. هل تريد استعادته (مستواك ونقاطك وصدقتك وصلواتك) على هذا الهاتف الجديد؟", color = P.muted) },
    )
}
