/*
 * Checks a pack catalog's ECDSA signature and turns its JSON into download entries. verify and
 * parse are independent, so parse accepts bytes whether or not they were verified.
 */
package com.privaria.app.pets

import org.json.JSONException
import org.json.JSONObject
import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object Catalog {
    // Allowed download hosts: https only.
    val hosts = setOf("github.com", "objects.githubusercontent.com", "raw.githubusercontent.com", "cdn.jsdelivr.net")

    data class Entry(val id: String, val version: Int, val title: String, val url: String, val sha256: String, val size: Long, val schema: Int)

    /**
     * Any failure, such as bad Base64, a non-EC key or a malformed signature, yields false instead
     * of throwing.
     */
    fun verify(catalog: ByteArray, signatureB64: String, publicKeyB64: String): Boolean = runCatching {
        val kf = KeyFactory.getInstance("EC")
        val pub = kf.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64.trim())))
        Signature.getInstance("SHA256withECDSA").apply { initVerify(pub); update(catalog) }
            .verify(Base64.getDecoder().decode(signatureB64.trim()))
    }.getOrDefault(false)

    @Throws(JSONException::class)
    fun parse(catalog: ByteArray): List<Entry> {
        val root = JSONObject(String(catalog, Charsets.UTF_8))
        val arr = root.getJSONArray("packs")
        val out = mutableListOf<Entry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A missing id, version, url or sha256 throws JSONException; title falls back to the
            // id, size to 0 and schema to 1.
            out += Entry(
                id = o.getString("id"), version = o.getInt("version"),
                title = o.optString("title", o.getString("id")),
                url = o.getString("url"), sha256 = o.getString("sha256").lowercase(),
                size = o.optLong("size"), schema = o.optInt("schema", 1),
            )
        }
        return out.filter { e ->
            val u = runCatching { URI(e.url) }.getOrNull() ?: return@filter false
            u.scheme == "https" && hosts.contains(u.host) && e.schema <= 1
        }
    }
}
