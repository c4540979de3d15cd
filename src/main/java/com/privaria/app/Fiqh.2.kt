package com.privaria.app

/**
 * Only a namespace for the topic data types. It holds no state of its own.
 */
object Fiqh {

    /** نوع الدليل */
    enum class Kind { QURAN, HADITH, ATHAR, IJMA }

    /** بند واحد داخل قسم: قول/حكم + أدلته + (اختياري) جدول موازنة */
    data class Item(
        val text: String,
        val ev: List<Ev> = emptyList(),
        val mz: Mz? = null
    )

    /** رأي مذهبي داخل موازنة */
    data class Side(
        val q: String,
        val use: List<Int> = emptyList(),
        val ev: List<Ev> = emptyList(),
        val wajh: String = ""
    )

    /** الموازنة المذهبية مع الترجيح */
    data class Mz(
        val hanafi: Side,
        val maliki: Side,
        val shafii: Side,
        val hanbali: Side,
        val rajih: String = ""
    ) {
        /**
         * Computed on every access, so it always reflects the current four sides in the fixed
         * order hanafi, maliki, shafii, hanbali. Anything indexing by position relies on this
         * order.
         */
        val sides get() = listOf(hanafi, maliki, shafii, hanbali)
    }

    /** قسم داخل الموضوع */
    data class Sec(val title: String, val items: List<Item>)

    /** موضوع كامل */
    data class Topic(
        val id: String,
        val icon: String,
        val title: String,
        val intro: String,
        val secs: List<Sec>,
        val links: List<Pair<String, String>> = emptyList()
    )

}
