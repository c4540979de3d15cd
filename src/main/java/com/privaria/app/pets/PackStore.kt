package com.privaria.app.pets

/**
 * Where packs live on the phone, and the rules for putting them there.
 *
 * Layout: `<root>/<pack-id>/active` holds the version folder currently
 * shown (`<root>/<pack-id>/<version>/pack.json`). Switching version is
 * a pointer write, and the previously active version is kept on disk,
 * which is what rollback needs.
 *
 * Installing validates the whole pack before it touches the active
 * pointer: a failed install leaves the previous version exactly as it was.
 */
class PackStore(private val root: java.io.File) {

    private val staging = java.io.File(root, ".staging")
    private val allowed = AssetValidator.allowedExt

    init {
        root.mkdirs()
        staging.deleteRecursively() // no leftovers from a crash
    }

    /** Every pack currently active (built-in and downloaded). */
    fun installed(): List<Pack> =
        root.listFiles().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }
            .mapNotNull { active(it.name) }

    fun activeVersion(id: String): Int? =
        java.io.File(java.io.File(root, id), "active").takeIf { it.exists() }
            ?.readText()?.trim()?.toIntOrNull()

    /**
     * With no active version this points at folder "-1", which never exists.
     */
    fun dir(id: String, version: Int = activeVersion(id) ?: -1): java.io.File =
        java.io.File(java.io.File(root, id), version.toString())

    fun active(id: String): Pack? {
        val v = activeVersion(id) ?: return null
        // Any read or parse failure gives null, so installed() skips broken packs.
        return runCatching { PackParser.parse(java.io.File(dir(id, v), "pack.json").readText()) }
            .getOrNull()
    }

    /** Resolve a pack file path to a real file, refusing anything that
     *  escapes the pack directory. Returns null if absent or unsafe. */
    fun file(id: String, path: String): java.io.File? {
        val f = java.io.File(dir(id), path)
        if (!f.exists()) return null
        val base = dir(id).canonicalPath
        // canonicalPath resolves ".." and symlinks before the containment check.
        return f.takeIf { it.canonicalPath.startsWith(base) }
    }

    // ---- install ---------------------------------------------------------

    /**
     * Validate and activate a downloaded pack.
     *
     * @param zip    the zip stream (not closed here)
     * @param sha256 hash the catalog advertised
     * @param expectId if non-null, the manifest's id must match
     *
     * @throws InstallException describing the first problem found
     */
    fun install(zip: java.io.InputStream, sha256: String, expectId: String? = null): Pack {
        // nanoTime gives each call its own folder under staging, which init wipes.
        val work = java.io.File(staging, "dl-${System.nanoTime()}").also { it.mkdirs() }
        try {
            // Read the archive, then check its size and that it is the
            // artifact the catalog describes.
            val bytes = zip.readBytes()
            // Size is checked before hashing or extracting anything.
            if (bytes.size > 42943040) throw InstallException("pack too large")
            if (AssetValidator.sha256(bytes) != sha256.lowercase()) {
                throw InstallException("download does not match the catalog (hash)")
            }
            extract(bytes, work)

            val manifestFile = java.io.File(work, "pack.json").takeIf { it.exists() }
                ?: throw InstallException("no pack.json")
            val pack = try { PackParser.parse(manifestFile.readText()) }
            catch (e: PackFormatException) { throw InstallException("manifest: ${e.message}") }

            if (pack.builtin) throw InstallException("a downloaded pack cannot claim to be built in")
            if (expectId != null && pack.id != expectId) {
                throw InstallException("pack id ${pack.id} != $expectId")
            }

            // Files on disk must be exactly the files declared — nothing
            // undeclared smuggled along, nothing declared missing later.
            if (pack.files.isEmpty()) throw InstallException("manifest lists no file hashes")
            // Relative paths with '/' separators, so they compare directly with manifest keys.
            val onDisk = work.walkTopDown().filter { it.isFile && it.name != "pack.json" }
                .map { it.relativeTo(work).invariantSeparatorsPath }.toSet()
            (onDisk - pack.files.keys).firstOrNull()?.let {
                throw InstallException("unlisted file $it")
            }
            val issues = AssetValidator.validate(
                pack, { p -> java.io.File(work, p).takeIf { it.exists() }?.readBytes() },
                checkHashes = true,
            )
            if (issues.isNotEmpty()) {
                throw InstallException(issues.joinToString("; ") { "${it.path}: ${it.problem}" })
            }
            (pack.files.keys - onDisk).firstOrNull()?.let {
                throw InstallException("missing file $it")
            }

            // Only newer versions take over.
            val current = activeVersion(pack.id)
            // Equal versions are refused too, so the destination folder below can never be the one
            // currently active.
            if (current != null && pack.version <= current) {
                throw InstallException("version ${pack.version} is not newer than installed $current")
            }

            // Commit: move the folder in, then flip the pointer.
            val dest = dir(pack.id, pack.version)
            dest.parentFile!!.mkdirs()
            // Clears a stale folder of the same version number; by the check above it is never the
            // active one.
            dest.deleteRecursively()
            if (!work.renameTo(dest)) { // rename failed: copy, then drop the staging copy
                work.copyRecursively(dest, overwrite = true); work.deleteRecursively()
            }
            // The pointer moves only after the version folder is complete, so readers never see an
            // active version without its files.
            setActive(pack.id, pack.version)
            // Keep the new active and its immediate predecessor (the one
            // rollback targets); reclaim every other version.
            java.io.File(root, pack.id).listFiles().orEmpty()
                .filter { f ->
                    f.isDirectory && f.name.toIntOrNull()?.let { v ->
                        v != pack.version && (current == null || v != current)
                    } == true
                }
                .forEach { it.deleteRecursively() }
            return pack
        } finally {
            // After a successful rename this folder no longer exists; on any failure it removes
            // the partial extraction.
            work.deleteRecursively()
        }
    }

    /** Step back to the highest on-disk version below the active one. The
     *  rolled-back version's files are dropped after the pointer moves.
     *  Returns whether anything changed. */
    fun rollback(id: String): Boolean {
        val cur = activeVersion(id) ?: return false
        val prev = java.io.File(root, id).listFiles().orEmpty()
            .mapNotNull { it.name.toIntOrNull() }
            .filter { it < cur }
            .maxOrNull() ?: return false
        // A predecessor without pack.json is not a rollback target, and the pointer stays put.
        java.io.File(dir(id, prev), "pack.json").takeIf { it.exists() } ?: return false
        setActive(id, prev)
        // Example: folders 2 and 4, active 4: the pointer becomes 2, then folder 4 is deleted.
        dir(id, cur).deleteRecursively()
        return true
    }

    /** Uninstall: drop every file of a pack. */
    fun remove(id: String): Boolean {
        val pack = java.io.File(root, id)
        // False if the folder is absent or deletion stops partway.
        return pack.exists() && pack.deleteRecursively()
    }

    private fun setActive(id: String, v: Int) {
        // Write to a temp file, then rename it over the pointer.
        val active = java.io.File(java.io.File(root, id), "active")
        val tmp = java.io.File(active.parentFile, "active.tmp")
        tmp.writeText(v.toString())
        if (!tmp.renameTo(active)) { // renaming over an existing file can fail: delete, then retry
            active.delete(); if (!tmp.renameTo(active)) throw InstallException("cannot switch version")
        }
    }

    // ---- zip extraction (defence in depth: path-safe, size-bounded) ------

    private fun extract(zip: ByteArray, into: java.io.File) {
        var entries = 0
        var written = 0L
        // The trailing separator stops a sibling such as "dl-1x" from passing the prefix check for
        // "dl-1".
        val base = into.canonicalPath + java.io.File.separator
        java.util.zip.ZipInputStream(zip.inputStream()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                if (e.isDirectory) continue
                val name = e.name.replace('\\', '/')
                // Name checks come first; the canonical-path check below is the second guard.
                if (name.startsWith("/") || ".." in name || name.contains(':')) {
                    throw InstallException("unsafe path $name")
                }
                // Validate the extension before creating anything, so a
                // rejected pack leaves no stray directory tree behind.
                val ext = name.substringAfterLast('.', "").lowercase()
                // Only pack.json is exempt; a name without a dot has an empty extension.
                if (name != "pack.json" && ext !in allowed) {
                    throw InstallException("file type not allowed: $name")
                }
                // Counts file entries only; directory entries are skipped above.
                if (++entries > 2000) throw InstallException("too many files")
                val out = java.io.File(into, name)
                if (!out.canonicalPath.startsWith(base)) throw InstallException("unsafe path $name")
                out.parentFile!!.mkdirs()
                out.outputStream().use { os ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = zis.read(buf)
                        if (n < 0) break
                        written += n
                        // Counts uncompressed bytes across all entries, so an archive that
                        // inflates past the cap stops mid-stream.
                        if (written > 41943040L) throw InstallException("pack too large")
                        os.write(buf, 0, n)
                    }
                }
            }
        }
    }

    class InstallException(msg: String) : Exception(msg)
}
