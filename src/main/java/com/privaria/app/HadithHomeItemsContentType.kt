package com.privaria.app

// يحوّل رقم الشريحة إلى نوع محتوى عنصرها في القائمة
class HadithHomeItemsContentType(private val contentType: (@ParameterName(name = "it") Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Indexes items as the key lookup does. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
