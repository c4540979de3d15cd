package com.privaria.app

/**
 * Data class, so equality and hashing compare all four fields.
 */
data class Science(val id: String, val name: String, val icon: String, val about: String)

/** Sciences of the books home; each id is an IslamHouse category id (those the stories page names too). */
val sciences = listOf(
    Science("795", "السيرة النبوية", "🕋", "حياة النبي ﷺ من المولد إلى الوفاة"),
    Science("221823", "التراجم وسير الأعلام", "👤", "أئمة الإسلام والمصلحون"),
    Science("200217", "الرقائق والمواعظ", "💧", "ما يرقّق القلب ويذكّر بالآخرة"),
)
