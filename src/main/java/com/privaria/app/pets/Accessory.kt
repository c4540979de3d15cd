package com.privaria.app.pets

/**
 * قطعة إضافية للحيوان الأليف (شارة، معطف، نظارة…).
 */
data class Accessory(
    /** معرّف القطعة. */
    val id: String,
    /** الاسم المعروض في الواجهة. */
    val name: String,
    /** الموضع الذي تُلبس فيه القطعة. */
    val slot: String,
    /** مصدر صورة القطعة. */
    val source: Source,
    val unlock: Unlock = Unlock(),
    /** معرّف الترخيص. */
    val license: String = "",
    /** اسم الصانع. */
    val by: String = "",
)
