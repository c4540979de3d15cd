/*
 * Turns a pack JSON document into a Pack model and throws PackFormatException at the first
 * structural or path problem it checks for. parse drives the work: it checks schema, id and
 * version, builds the license map, then species with their stages and skins, then accessories,
 * season and the file map. The source, unlock and season helpers build the nested blocks, and
 * checkPath runs on every file a source names. Licenses are built before species because skin
 * validation looks them up. Between calls the object keeps only its two compiled regexes.
 */
package com.privaria.app.pets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses + validates a pack document. Throws [PackFormatException] with a crisp reason on
 * anything malformed/unsafe.
 *
 * Unknown fields are ignored; unknown pet states and motions are skipped rather than treated
 * as errors.
 */
object PackParser {

    /**
     * Pack and skin ids start with a lowercase letter or digit, followed by up to 63 of lowercase,
     * digits, dot, underscore or hyphen, so 1 to 64 characters in all.
     */
    private val idRe = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")
    /**
     * Species ids start with an uppercase letter, followed by up to 31 uppercase letters, digits
     * or underscores; "CAT_2" passes and "cat" fails.
     */
    private val speciesRe = Regex("^[A-Z][A-Z0-9_]{0,31}$")

    /** Rejects unsafe paths and checks the extension against the [SourceKind]'s allowed ones. */
    fun checkPath(p: String, kind: SourceKind) {
        // Box-relative, flat, typed — anything else is a path escape attempt.
        if (p.isBlank() || p.startsWith("/") || p.startsWith("\\")
            || p.contains("..") || p.contains(':') || p.contains('\\')
        ) throw PackFormatException("unsafe path '$p'")
        // The extension is the text after the last dot, lowercased, or empty if there is no dot;
        // "pets/cat.PNG" gives "png", which must then appear in kind.ext.
        val ext = p.substringAfterLast('.', "").lowercase()
        if (ext !in kind.ext) throw PackFormatException("'$p' is not a ${kind.name} file")
    }

    fun parse(text: String): Pack {
        // Any parser failure is rewrapped, so a non-JSON document surfaces as PackFormatException.
        val o = try { JSONObject(text) } catch (e: Exception) { throw PackFormatException("not JSON: ${e.message}") }
        // A missing schema reads as -1 and is reported as missing; only schema 1 gets past the
        // next two checks.
        val schema = o.optInt("schema", -1)
        if (schema < 1) throw PackFormatException("missing schema")
        if (schema > 1) throw PackFormatException("schema $schema is newer than this app (1)")
        val id = o.optString("id")
        if (!idRe.matches(id)) throw PackFormatException("bad pack id '$id'")
        // A missing version defaults to 0 and is rejected.
        val version = o.optInt("version", 0)
        if (version < 1) throw PackFormatException("bad version")

        // Licenses FIRST — skins are checked against them.
        val licenses = o.optJSONArray("licenses").objs().associate {
            // A license without an id throws JSONException from getString rather than
            // PackFormatException; with duplicate ids, associate keeps the last one. commercial
            // defaults to true and attribution to false.
            val lid = it.getString("id")
            lid to License(
                id = lid,
                name = it.optString("name"),
                url = it.optString("url"),
                attribution = it.optBoolean("attribution"),
                commercial = it.optBoolean("commercial", true),
            )
        }

        val species = o.optJSONArray("species").objs().map { s ->
            val sid = s.getString("id")
            // The species id is checked before anything else in the block; ar falls back to this
            // id.
            if (!speciesRe.matches(sid)) throw PackFormatException("bad species id '$sid'")
            SpeciesDef(
                id = sid,
                ar = s.optString("ar", sid),
                about = s.optString("about"),
                defaultName = s.optString("defaultName"),
                unlock = unlock(s.optJSONObject("unlock")),
                // A species with no personality block gets default traits — not an error.
                personality = s.optJSONObject("personality")?.let { p ->
                    Personality(
                        energy = p.readTrait("energy"),
                        sleepy = p.readTrait("sleepy"),
                        playful = p.readTrait("playful"),
                        chatty = p.readTrait("chatty"),
                        curious = p.readTrait("curious"),
                    )
                } ?: Personality(),
                stages = s.optJSONArray("stages").objs().map {
                    // Stage values are read without range checks; fromLevel defaults to 1 and
                    // scale to 1.0.
                    Stage(
                        id = it.getString("id"),
                        name = it.optString("name"),
                        fromLevel = it.optInt("fromLevel", 1),
                        scale = it.optDouble("scale", 1.0).toFloat(),
                    )
                },
                skins = s.optJSONArray("skins").objs().map { k ->
                    val skid = k.getString("id")
                    if (!idRe.matches(skid)) throw PackFormatException("bad skin id '$skid'")
                    val lic = k.optString("license")
                    // A skin's license is rejected only when the skin names one and the pack
                    // declares at least one license; with no licenses array, any license name
                    // passes.
                    if (lic.isNotEmpty() && licenses.isNotEmpty() && lic !in licenses)
                        throw PackFormatException("skin $skid: unknown license '$lic'")
                    // One source per known pet state; unknown state keys are skipped.
                    val states = HashMap<PetState, Source>()
                    // Each recognized state's block goes through source, so one unsafe path under
                    // any state rejects the whole pack.
                    k.optJSONObject("states")?.let { st ->
                        st.keys().forEach { key ->
                            PetState.of(key)?.let { states[it] = source(st.getJSONObject(key)) }
                        }
                    }
                    // A skin needs at least one recognized state or a fallback block; a skin whose
                    // only state keys are unknown also fails here.
                    if (states.isEmpty() && k.optJSONObject("fallback") == null)
                        throw PackFormatException("skin $skid has no picture")
                    // Without a fit block the skin gets Fit() defaults; with one, zoom defaults to
                    // 1, lift to 0 and darkLines to false.
                    val f = k.optJSONObject("fit")
                    Skin(
                        id = skid,
                        species = sid,
                        name = k.optString("name", skid),
                        by = k.optString("by"),
                        license = lic,
                        page = k.optString("page"),
                        rarity = Rarity.of(k.optString("rarity")),
                        unlock = unlock(k.optJSONObject("unlock")),
                        fit = if (f == null) Fit() else Fit(
                            zoom = f.optDouble("zoom", 1.0).toFloat(),
                            lift = f.optDouble("lift", 0.0).toFloat(),
                            darkLines = f.optBoolean("darkLines"),
                        ),
                        states = states,
                        fallback = k.optJSONObject("fallback")?.let { source(it) },
                        season = k.optJSONObject("season")?.let { season(it) },
                        hidden = k.optBoolean("hidden"),
                    )
                },
            )
        }

        // Skin ids must be unique across the whole pack.
        val skinIds = species.flatMap { it.skins }.map { it.id }
        // groupBy finds repeated ids, and the first one is reported; ["a","b","a"] fails with 'a'.
        // Accessory ids are not part of this check.
        skinIds.groupBy { it }.filter { it.value.size > 1 }.keys.firstOrNull()
            ?.let { throw PackFormatException("duplicate skin id '$it'") }

        // title falls back to the pack id, and every value in the files map is lowercased while
        // keys keep their case.
        return Pack(
            id = id,
            version = version,
            schema = schema,
            title = o.optString("title", id),
            builtin = o.optBoolean("builtin"),
            licenses = licenses,
            species = species,
            accessories = o.optJSONArray("accessories").objs().map {
                // The accessory's source block is required, so getJSONObject throws if it is
                // absent; slot defaults to "head".
                Accessory(
                    id = it.getString("id"),
                    name = it.optString("name"),
                    slot = it.optString("slot", "head"),
                    source = source(it.getJSONObject("source")),
                    unlock = unlock(it.optJSONObject("unlock")),
                    license = it.optString("license"),
                    by = it.optString("by"),
                )
            },
            season = o.optJSONObject("season")?.let { season(it) },
            files = o.optJSONObject("files")?.let { f ->
                f.keys().asSequence().associateWith { k -> f.getString(k).lowercase() }
            } ?: emptyMap(),
        )
    }

    /** Parses and validates one source block. */
    fun source(s: JSONObject): Source {
        // The kind string is resolved first, because checkPath needs it to know which extensions
        // are allowed.
        val k = SourceKind.of(s.optString("kind"))
            ?: throw PackFormatException("unknown source kind '${s.optString("kind")}'")
        // fps is clamped to 1..60 (120 becomes 60), cols and rows to at least 1, and from and to
        // each to 0..1 on their own, so from can end up greater than to. motion matches a Motion
        // name ignoring case, and an empty or unknown name gives null.
        val src = Source(
            kind = k,
            path = s.optString("path"),
            paths = s.optJSONArray("paths")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            fps = s.optInt("fps", 12).coerceIn(1, 60),
            frames = s.optInt("frames", 0),
            cols = s.optInt("cols", 1).coerceAtLeast(1),
            rows = s.optInt("rows", 1).coerceAtLeast(1),
            from = s.optDouble("from", 0.0).toFloat().coerceIn(0f, 1f),
            to = s.optDouble("to", 1.0).toFloat().coerceIn(0f, 1f),
            speed = s.optDouble("speed", 1.0).toFloat(),
            loop = s.optBoolean("loop", true),
            motion = s.optString("motion").ifEmpty { null }
                ?.let { name -> Motion.entries.firstOrNull { it.name.equals(name, true) } },
            anim = s.optString("anim"),
        )
        // Every path the source needs is checked up front: one bad file rejects the pack.
        src.files().forEach { checkPath(it, k) }
        // FRAMES is the one kind that needs a list of paths.
        if (k == SourceKind.FRAMES && src.paths.isEmpty())
            // Paths have already been checked by this point, so an unsafe path is reported before
            // a missing paths list.
            throw PackFormatException("FRAMES without paths")
        return src
    }

    /**
     * A missing unlock block means level 1 with no badge; a level below 1 is raised to 1, and an
     * empty badge becomes null.
     */
    private fun unlock(u: JSONObject?) =
        if (u == null) Unlock() else Unlock(
            level = u.optInt("level", 1).coerceAtLeast(1),
            badge = u.optString("badge").ifEmpty { null },
        )

    /**
     * fromMonth is required; the other fields fall back, so {"fromMonth":12} yields month 12 day 1
     * through month 12 day 30. No month or day range is checked.
     */
    private fun season(s: JSONObject) = Season(
        fromMonth = s.getInt("fromMonth"),
        fromDay = s.optInt("fromDay", 1),
        toMonth = s.optInt("toMonth", s.getInt("fromMonth")),
        toDay = s.optInt("toDay", 30),
    )

    // Traits default to the middle: a species that omits one stays average, not frozen at an
    // axis extreme.
    private fun JSONObject.readTrait(k: String): Float =
        optDouble(k, 0.5).toFloat().coerceIn(0f, 1f)

    /**
     * A missing array yields an empty list; any element that is not an object makes getJSONObject
     * throw JSONException.
     */
    private fun JSONArray?.objs(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
}
