package com.privaria.app.pets

import java.security.MessageDigest
import org.json.JSONObject

/**
 * التحقّق من الحُزم:
 *  • لا يتجاوز ملف 3 MB، ولا الحُزمة 40 MB.
 *  • الإطار صالح (PNG / RIFF / dotLottie / structural Lottie / RIVE).
 *  • يطابق هاش SHA-256، ويوجد ترخيص صريح وصاحب عمل إن طلب الترخيص.
 *  • توجد حالة idle (أو احتياطي).
 */
object AssetValidator {

    const val MAX_FILE = 3 * 1024 * 1024
    const val MAX_PACK = 40 * 1024 * 1024

    /** أنواع الملفات المسموحة داخل الحُزمة. */
    val allowedExt: Set<String> = setOf("json", "lottie", "png", "webp", "riv", "txt", "md")

    /**
     * تفحص الحُزمة كاملة.
     *
     * [read] يُرجع محتوى الملف لمسارٍ ما (null لو مفقود).
     */
    fun validate(pack: Pack, read: (String) -> ByteArray?, checkHashes: Boolean = pack.files.isNotEmpty()): List<Issue> {
        val out = mutableListOf<Issue>()
        var total = 0L

        // ملفات RIG: تُفحص كـ JSON بمعزل عن Lottie.
        val rigs = pack.skins().flatMap { s ->
            s.states.values.filter { it.kind == SourceKind.RIG }.map { it.path }
        }.toSet()

        for (p in pack.referencedFiles()) {
            val b = read(p)
            // A missing file adds one issue and skips the size, format and hash checks.
            if (b == null) { out += Issue(p, "missing"); continue }
            total += b.size
            // Oversized files still get format and hash checks. The KB figure truncates, so
            // 3,500,000 bytes shows as 3417 KB.
            if (b.size > MAX_FILE) out += Issue(p, "larger than 3 MB (${b.size / 1024} KB)")
            val ext = p.substringAfterLast('.').lowercase()
            when (ext) {
                "png" -> if (!(b.size > 8 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte())) out += Issue(p, "not a PNG")
                "webp" -> if (!(b.size > 12 && String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP")) out += Issue(p, "not a WebP")
                "lottie" -> if (!(b.size > 4 && b[0] == 0x50.toByte() && b[1] == 0x4B.toByte())) out += Issue(p, "not a dotLottie (zip)")
                "riv" -> if (!(b.size > 4 && String(b, 0, 4) == "RIVE")) out += Issue(p, "not a Rive file")
                "json" -> {
                    // A .json path used by any RIG state is checked as a rig, never as Lottie.
                    val jerr = if (p in rigs) rigProblem(b) else lottieProblem(b)
                    if (jerr != null) out += Issue(p, jerr)
                }
            }
            // This defaults to on only when pack.files is non-empty. sha256 gives lowercase hex,
            // so listed hashes must be lowercase to match.
            if (checkHashes) {
                val want = pack.files[p]
                if (want == null) { out += Issue(p, "not listed in files"); continue }
                if (sha256(b) != want) out += Issue(p, "hash mismatch")
            }
        }
        // The total counts only referenced files that could be read.
        if (total > MAX_PACK) out += Issue(pack.id, "pack larger than 40 MB")

        for (s in pack.skins()) {
            if (StateResolver.resolve(s, PetState.IDLE) == null) out += Issue(s.id, "no idle picture and no fallback")
            // Built-in packs may omit a license, and a license id not found in pack.licenses
            // raises no issue.
            if (s.license.isEmpty() && !pack.builtin) out += Issue(s.id, "no license")
            if (s.license.isNotEmpty()) {
                val lic = pack.licenses[s.license]
                if (lic != null && lic.attribution && s.by.isBlank()) out += Issue(s.id, "license needs attribution but the author is empty")
            }
            // لا يوجد عارض Rive مفعّل: كل حالة Rive تُسجَّل مشكلة.
            for (src in s.states.values) {
                // Each Rive state adds its own issue, so one skin can report this several times.
                if (src.kind == SourceKind.RIVE) out += Issue(s.id, "Rive renderer not enabled")
            }
        }
        return out
    }

    /** يُرجع سبب فشل rig أو null لو سليم. */
    fun rigProblem(b: ByteArray): String? = try {
        val o = JSONObject(String(b))
        when {
            !o.has("art") -> "rig without art"
            !o.has("g") -> "rig without g"
            else -> {
                // مسار art يُفحص بسياسة مسارات PNG.
                val art = o.optString("art")
                try { PackParser.checkPath(art, SourceKind.PNG); null } catch (_: Throwable) { "rig art path not allowed" }
            }
        }
    } catch (_: Exception) { "not valid JSON" }

    /** يُرجع سبب فشل lottie أو null. يفحص الهيكل + لا روابط خارجية. */
    fun lottieProblem(b: ByteArray): String? = try {
        val o = JSONObject(String(b))
        when {
            !o.has("v") -> "no Lottie version"                      // حقل الإصدار
            o.optDouble("fr", 0.0) <= 0.0 -> "no frame rate"        // معدّل الإطارات
            o.optDouble("w", 0.0) <= 0.0 || o.optDouble("h", 0.0) <= 0.0 -> "no size"
            // The out point must be strictly after the in point, so op equal to ip is rejected.
            o.optDouble("op", 0.0) <= o.optDouble("ip", 0.0) -> "empty timeline"
            (o.optJSONArray("layers")?.length() ?: 0) == 0 -> "no layers"
            else -> {
                // لا روابط خارجية — الملف يجب أن يكون مكتفياً.
                val assets = o.optJSONArray("assets")
                val hasExternal = assets != null && (0 until assets.length()).any { i ->
                    val a = assets.getJSONObject(i)
                    // An asset is external when p is non-empty, is not a data: URI, and e is not
                    // 1.
                    a.has("p") && a.optString("p").let { it.isNotEmpty() && !it.startsWith("data:") } && a.optInt("e", 0) != 1
                }
                if (hasExternal) "image linked outside the file" else null
            }
        }
    } catch (_: Exception) { "not valid JSON" }

    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
