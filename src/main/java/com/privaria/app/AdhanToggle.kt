package com.privaria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** مفتاح رنّ الأذان لكل صلاة. عند إيقاف الرنين الرئيسي يظهر بدله رابط يُغلق الصفحة
 *  ويفتح الإعدادات لإعادة تشغيله. */
@Composable
fun AdhanToggle(adhanOn: Boolean, p: Prayer, close: () -> Unit, openSettings: () -> Unit) {
    // The switch is the inverse of skip: on means the adhan rings, and turning it off sets skip to
    // true.
    if (adhanOn) Switch(checked = !Adhan.skip(p), onCheckedChange = { Adhan.setSkip(p, !it) })
    else Text("تشغيل ›", color = P.accent, fontSize = 13.sp,
        modifier = Modifier.clip(L.shape(8.dp)).clickable { close(); openSettings() }.padding(6.dp))
}
