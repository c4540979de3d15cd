/*
 * Lists the prayer-time calculation methods, each with an Arabic display name, a Fajr angle, an
 * Isha angle and an Isha minutes value that defaults to zero.
 */
package com.privaria.app

/** طريقة حساب مواقيت الصلاة: زوايا الفجر/العشاء لكل جهة. */
enum class Method(val ar: String, val fajr: Double, val isha: Double, val ishaMinutes: Int = 0) {
    MAKKAH("أم القرى (مكة المكرمة)", 18.5, 0.0, 90),
    EGYPT("الهيئة المصرية العامة للمساحة", 19.5, 17.5),
    MWL("رابطة العالم الإسلامي", 18.0, 17.0),
    KARACHI("جامعة العلوم الإسلامية، كراتشي", 18.0, 18.0),
    ISNA("أمريكا الشمالية (ISNA)", 15.0, 15.0),
    DUBAI("", 18.2, 18.2),
    QATAR("", 18.0, 0.0, 90),
    KUWAIT("", 18.0, 17.5),
    TURKEY("رئاسة الشؤون الدينية التركية", 18.0, 17.0),   // Diyanet
    JORDAN("", 18.0, 18.0)
}
