package com.privaria.app

/** An item placed in the room, with its position, scale and image path. */
data class RoomItem(
    val id: String,
    val name: String,
    val level: Int,
    val only: List<String>?,
    val x: Float,
    val y: Float,
    val scale: Float,
    val size: Float,
    val path: String,
) {
    /**
     * Unknown ids fall back to a star; "curtain" and "window" share one icon.
     */
    val icon: String get() = when (id) {
        "floor" -> "🟫"; "table" -> "📚"; "bed" -> "🛏"; "plant" -> "🪴"
        "lamp" -> "🏮"; "toy" -> "🧶"; "curtain" -> "🪟"; "print" -> "🖼"
        "window" -> "🪟"; "cushion" -> "🛋"; "mobile" -> "✨"; "garden" -> "🌷"; else -> "⭐"
    }
}
