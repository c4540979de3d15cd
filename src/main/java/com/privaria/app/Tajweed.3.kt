package com.privaria.app

// Nested data types for tajweed examples, lessons, quiz questions and units.
object Tajweed {

    // ===== Data model =====
    data class Ex(
        val word: String,
        val s: Int,
        val a: Int,
        val note: String = ""
    )

    /**
     * Letters, examples and src default to empty, so a lesson can hold only text.
     */
    data class Lesson(
        val id: String,
        val title: String,
        val text: String,
        val letters: String = "",
        val examples: List<Ex> = emptyList(),
        val src: String = ""
    )

    /**
     * Inside Tajweed this name hides kotlin.Unit, so code here that needs Kotlin's Unit must write
     * kotlin.Unit.
     */
    data class Unit(
        val id: String,
        val icon: String,
        val title: String,
        val intro: String,
        val lessons: List<Lesson>,
        val quiz: Boolean = false
    )

    data class Question(
        val ex: Ex,
        val answer: String,
        val options: List<String>
    )

}
