package com.privaria.app.pets

/** تعديل توضيبي لكل حيوان. */
data class Fit(
    val zoom: Float = 1f,      // تكبير/تصغير الأصل
    val lift: Float = 0f,      // إزاحة عمودية
    val darkLines: Boolean = false, // أصل خطوطه داكنة
)
