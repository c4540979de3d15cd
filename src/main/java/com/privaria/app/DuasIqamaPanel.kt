package com.privaria.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Another version of DuasPage's reminder panel (Data.duas* settings, a minutes period); stays out of the build.
@Composable
private fun DuasIqamaPanel(ctx: Context) {
        Panel(pad = 14.dp) {
            Title("التذكير في أوقات الإجابة")
            // عند أي تغيير في الثلاثة يُعاد جدولة تنبيهات الإجابة.
            val re = { Alerts.reschedule(ctx) }
            SettingRow("الثلث الأخير من الليل", "«ينزل ربنا… فيقول: من يدعوني فأستجيب له» (البخاري ومسلم)") {
                // Data is written before re() runs, so rescheduling reads the new switch state.
                Switch(Data.duasLastThird, { Data.duasLastThird = it; re() })
            }
            SettingRow("آخر ساعة يوم الجمعة", "قبل المغرب بـ 45 دقيقة (أبو داود والنسائي)") {
                Switch(Data.duasFriday, { Data.duasFriday = it; re() })
            }
            Sub("بين الأذان والإقامة (الترمذي وأبو داود): لصلاة", Modifier.padding(top = 8.dp))
            Wrap(Modifier.padding(top = 6.dp), 6.dp) {
                // These are the only selectable values. A chip shows as selected only when its
                // value equals the stored period exactly.
                for (p in listOf(0, 15, 30, 60)) {
                    Chip("$p", Data.duasIqamaPeriod == p) {
                        Data.duasIqamaPeriod = p; re()
                    }
                }
            }
        }
}
