/*
 * Holds a fixed list of twelve color themes, nine dark and three light. Each theme gives four
 * colors, in the order background, surface, card and line. The first entry sets all four colors to
 * zero, and every other entry's colors begin with 0xFF.
 */
package com.privaria.app

/** ١٢ سمة للألوان: داكنة وفاتحة. */
object Backs {

    // bg · surface · card · line
    val list = listOf(
        //  اسم               ظلمة   bg           surface      card         line
        Back("الأصلية",       true,  0x00000000,  0x00000000,  0x00000000,  0x00000000), // بلا شاشة: تترك الخلفية تتكلم
        Back("أسود نقي",      true,  0xFF000000,  0xFF0A0A0A,  0xFF141414,  0xFF262626),
        Back("أسود فانتوم",   true,  0xFF0A0A0F,  0xFF121219,  0xFF1A1A24,  0xFF2B2B38),
        Back("أسود شديد",     true,  0xFF000000,  0xFF000000,  0xFF080808,  0xFF303030),
        Back("بنفسجي غامق",   true,  0xFF120A1F,  0xFF1B1030,  0xFF24163E,  0xFF3A2659),
        Back("كحلي غامق",     true,  0xFF0A1020,  0xFF111A30,  0xFF18233F,  0xFF263457),
        Back("أخضر غامق",     true,  0xFF07150F,  0xFF0D2018,  0xFF132A20,  0xFF1F4031),
        Back("عنابي غامق",    true,  0xFF19080D,  0xFF241017,  0xFF30161F,  0xFF4A2331),
        Back("فحمي",          true,  0xFF1C1E21,  0xFF25282C,  0xFF2E3237,  0xFF40454C),
        Back("أبيض",          false, 0xFFFFFFFF,  0xFFFFFFFF,  0xFFF2F2F2,  0xFFE0E0E0),
        Back("كريمي",         false, 0xFFF6EFDF,  0xFFFFF9EC,  0xFFEEE3CB,  0xFFDCCBA8),
        Back("رمادي فاتح",    false, 0xFFEEF0F2,  0xFFFFFFFF,  0xFFE3E6E9,  0xFFD2D6DA),
    )

    /**
     * The colors are Long because hex literals such as 0xFF000000 exceed the Int range, so Kotlin
     * types them as Long. The dark flag separates the nine dark themes from the three light ones.
     */
    data class Back(val name: String, val dark: Boolean,
                    val bg: Long, val surface: Long, val card: Long, val line: Long)
}
