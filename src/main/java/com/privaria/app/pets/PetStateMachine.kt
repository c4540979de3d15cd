package com.privaria.app.pets

/**
 * PetStateMachine — انتقال حالة الرفيق الهادئ.
 *
 * يحتفظ بحالة قاعدة، ويَسمح بحالة مؤقّتة بأولوية لمدة محدّدة ثم يَعود للقاعدة عند انتهائها.
 *
 * منطقٌ صِرف لا تَبَعيّة (لا Android/no Context) → قابل للاختبار الوحدوي كاملاً.
 */
class PetStateMachine(base: PetState = PetState.IDLE) {

    private var base: PetState = base
    var state: PetState = base
        private set
    private var priority = 0
    private var until = 0L        // 0 = دائم (للقاعدة)

    /** ثبّت تعيين القاعدة (تبديلٌ فوري إن لم تكن ثمّة حالة مؤقّتة نشطة). */
    fun setBase(s: PetState, now: Long) {
        base = s
        if (now >= until) state = s
    }

    /**
     * اطلب حالةً لمدةٍ [durationMs] بأولويةٍ أعلى أو مساوية. تَحترم حالةً مؤقّتة أعلى نشطة.
     * عند النفاد يَعود إلى القاعدة (يُنفَّذ في [tick]). يُعيد true عند القبول.
     */
    fun request(s: PetState, now: Long, durationMs: Long = 0L, prio: Int = 1): Boolean {
        // Equal or higher priority replaces an active temporary state; once it lapses, any
        // priority is accepted.
        if (now < until && prio < priority) return false
        state = s
        priority = prio
        until = if (durationMs > 0) now + durationMs else 0L
        // Lets tick keep this state instead of reverting.
        if (durationMs <= 0L) base = s // طلبٌ دائم يُصبح قاعدة
        return true
    }

    /** نفّذ العودة إلى القاعدة بعد انتهاء الحالة المؤقّتة. يُعيد الحالة الحالية. */
    fun tick(now: Long): PetState {
        // Zero means no expiry, so only a positive deadline that has passed reverts to base and
        // clears priority.
        if (until in 1..now) { state = base; until = 0L; priority = 0 }
        return state
    }
}
