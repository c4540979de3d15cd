package com.privaria.app

// مفتاح افتراضي فارغ لعناصر القائمة
object HadithHomeItemsNullKey : (@ParameterName(name = "it") Any?) -> Nothing? {
    /**
     * Always returns null, so the list uses its default position-based keys.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
