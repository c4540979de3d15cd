package com.privaria.app

// يحوّل رقم الشريحة إلى مفتاح عنصرها في القائمة
class HadithHomeItemsKey(private val key: (@ParameterName(name = "it") Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Looks up items[index]. An out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
