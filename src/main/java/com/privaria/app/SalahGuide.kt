package com.privaria.app

/** دليل الصلاة: أقسام، ولكل قسم خطوات مع الذكر والمصدر. The steps are the kids' wudu and salah steps. */
object SalahGuide {
    data class Step(val title: String, val text: String, val zikr: String = "", val src: String = "")
    data class Part(val name: String, val intro: String, val steps: List<Step>)

    val parts = listOf(
        Part("الوضوء", "خطوات الوضوء بالترتيب.", Kids.wudu.map { Step(it.title, it.text) }),
        Part("الصلاة", "خطوات الركعة بالترتيب.", Kids.salah.map { Step(it.title, it.text) }),
    )
}
