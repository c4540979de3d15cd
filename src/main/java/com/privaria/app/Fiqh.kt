package com.privaria.app

object Fiqh {

    /** نوع الدليل. */
    enum class Kind { QURAN, HADITH, ATHAR, IJMA }
    data class Ev(
        val kind: Kind, val text: String, val by: String = "", val src: String = "",
        val s: Int = 0, val a: Int = 0, val key: String = ""       // key: مفتاح هويّة للإجماع (يُشتقّ تلقائيًا إن لم يُحدَّد)
    )

    // كل المواضيع؛ تُسنَد عند تهيئة الكائن.
    val topics: List<Topic> = emptyList()

    // ── منشئات مختصرة ──
    private fun h(text: String, by: String, src: String, key: String = "") = Ev(Kind.HADITH, text, by, src, key = key)
    private fun q(text: String, surah: Int, ayah: Int) = Ev(Kind.QURAN, text, s = surah, a = ayah)
    private fun a(text: String, by: String, src: String) = Ev(Kind.ATHAR, text, by, src)
    private fun j(text: String) = Ev(Kind.IJMA, text)
    private fun item(t: String, ev: Array<Ev>, mz: Mz? = null) = Item(t, ev.toList(), mz)
    private fun side(quote: String, use: List<Int>, evidences: List<Ev>, wajh: String) =
        Side(quote, use, evidences, wajh)

    /** يُعيد أي موضوع بمعرّفه. */
    fun byId(id: String): Topic? = topics.firstOrNull { it.id == id }

    /** بحث عربي عام في الأبواب والفروع والنصوص في كل المواضيع. */
    data class Hit(val topic: Topic, val sec: Sec, val item: Item)
    fun search(q: String): List<Hit> {
        val words = Quran.normalize(q).split(' ').filter { it.length >= 2 }
        if (words.isEmpty()) return emptyList()
        val all = topics.flatMap { t -> t.secs.flatMap { s -> s.items.map { Hit(t, s, it) } } }
        return all.filter { h ->
            val blob = Quran.normalize(
                "${h.sec.title} ${h.item.text} ${h.item.ev.joinToString(" ") { it.text }} " +
                (h.item.mz?.sides?.joinToString(" ") { it.q } ?: ""))
            words.all { it in blob }
        }.take(60)
    }

    /**
     * مفتاح هويّة لدليل الإجماع: الصريح إن حُدِّد (key)، وإلا يُشتقّ من أوّل كلماته ذات المعنى.
     */
    fun keyOf(e: Ev): String {
        if (e.key.isNotBlank()) return e.key
        val stop = setOf("","","","","","","","","","","","","","","","")
        return Quran.normalize(e.text).replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
            .split(' ').filter { it.length >= 2 && it !in stop }.take(4).joinToString(" ")
    }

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
