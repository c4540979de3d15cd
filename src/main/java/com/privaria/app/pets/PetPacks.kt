package com.privaria.app.pets

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Facade de packs de mascota. Expone el [Registry] fusionado (core + builtin + instalados),
 * abre ficheros de assets (core) o de almacenamiento (instalados) con un mismo
 * [open], e instala packs desde el catálogo con su doble verificación.
 *
 * Estado: el registro cacheado se anula en cada instalación, borrado o rollback.
 */
object PetPacks {

    const val CATALOG_URL =
        "https://raw.githubusercontent.com/example-user/example-app/main/petpacks/catalog.json"

    /** Clave pública ECDSA P-256 (Base64 X.509) del catálogo, embebida en la app.
     *  Mientras esté vacía no hay packs remotos verificables: el catálogo vuelve vacío. */
    const val PUBLIC_KEY: String =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwaQgsRTbSmMYApOiu1V2YtkjfJ35nJoDRoHHbQr1flKROaNL8f5Z4JOzxGaU3mmC7E19+6JGsHYD0BfVPLmSvw=="

    private var ctx: Context? = null
    /**
     * Only the first call takes effect. The application context is kept, not the caller's.
     */
    fun init(c: Context) { if (ctx == null) ctx = c.applicationContext }

    @Volatile private var storeInstance: PackStore? = null

    /** Almacén de packs instalados; null mientras no haya contexto. */
    private fun store(): PackStore? =
        storeInstance ?: synchronized(this) {
            // Double-checked under the lock. This stays null, and is retried on each call, until
            // init has stored a context.
            storeInstance ?: ctx?.let { PackStore(File(it.filesDir, "petpacks")).also { s -> storeInstance = s } }
        }

    @Volatile private var cache: Registry? = null

    /** Se incrementa en cada instalación/desinstalación/rollback. */
    @Volatile var revision: Int = 0
        private set

    /** Packs auditados embebidos en los assets junto al core. */
    val BUILTIN: List<String> = listOf(
        "originals/pack.json",
        "legendary/pack.json",
        "studio/pack.json"
    )

    /** Registro fusionado, construido una vez y cacheado hasta el siguiente cambio. */
    fun registry(): Registry =
        cache ?: synchronized(this) { cache ?: build().also { cache = it } }

    /** Invalida el registro cacheado y avanza [revision]. */
    private fun changed() { synchronized(this) { cache = null; revision++ } }

    /** Lee un fichero de `assets/pets/`; sin contexto recurre a la ruta de fuentes. */
    private fun asset(p: String): String =
        ctx?.assets?.open("pets/$p")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: File("src/main/assets/pets/$p").readText() // tests/JVM

    private fun build(): Registry {
        // levels.json fija el nivel de desbloqueo de skins y especies; si falta o no se
        // puede leer, las tablas quedan vacías y se conservan los niveles de cada pack.
        fun table(key: String) = runCatching {
            val o = JSONObject(asset("levels.json")).getJSONObject(key)
            o.keys().asSequence().associateWith { o.getInt(it) }
        }.getOrDefault(emptyMap())
        val skinLevels = table("skins")
        val speciesLevels = table("species")
        // Unlike the embedded packs, a broken core pack.json is not caught, so registry() throws.
        val core = leveled(speciesLevels, skinLevels, PackParser.parse(asset("pack.json")))
        // Los packs embebidos ganan a los instalados con el mismo id. Cada uno se carga
        // por separado: uno roto no tumba el resto.
        val builtin = BUILTIN.mapNotNull {
            // An unreadable embedded pack is left out and the rest still load.
            runCatching { leveled(speciesLevels, skinLevels, PackParser.parse(asset(it))) }.getOrNull()
        }
        // Skin ids of core and embedded packs. An installed pack that reuses any of them is
        // dropped whole, so it cannot take over a skin's owner in packOf.
        val known = (listOf(core) + builtin).flatMap { it.skins() }.map { it.id }.toSet()
        val instalados = runCatching { store()?.installed() }.getOrNull().orEmpty().filter {
            // Only schema 1 or lower is accepted.
            it.id != "core" && it.schema <= 1 &&
                builtin.none { b -> b.id == it.id } && // los embebidos auditados ganan
                it.skins().none { s -> s.id in known } // sin colisión de ids de skin
        }
        return Registry(core, instalados, builtin)
    }

    /** Aplica a especies y skins los niveles de `levels.json`; un id ausente conserva
     *  el desbloqueo que trae el pack. */
    private fun leveled(
        speciesLevels: Map<String, Int>,
        skinLevels: Map<String, Int>,
        p: Pack
    ): Pack = p.copy(
        species = p.species.map { s ->
            s.copy(
                unlock = speciesLevels[s.id]?.let { s.unlock.copy(level = it) } ?: s.unlock,
                skins = s.skins.map { k ->
                    skinLevels[k.id]?.let { k.copy(unlock = k.unlock.copy(level = it)) } ?: k
                }
            )
        }
    )

    /** Abre un recurso: de assets para el core, del almacén para los packs instalados. */
    fun open(skinId: String, path: String): InputStream? {
        val pack = registry().packOf(skinId)
        // Assets errors become null, the same as a missing file.
        return if (pack == "core") runCatching { ctx?.assets?.open("pets/$path") }.getOrNull()
        else store()?.file(pack, path)?.let { FileInputStream(it) }
    }

    /** Fichero de un recurso en el almacén; null para skins del core. */
    fun file(skinId: String, path: String): File? =
        registry().packOf(skinId).let { if (it == "core") null else store()?.file(it, path) }

    /** ¿La skin viene del **core** (o `builtin`, mismo alcance que ese)?
     *  Un id desconocido cuenta como core. */
    fun isCore(skinId: String): Boolean = registry().packOf(skinId) == "core"

    /**
     * installed holds the store's active version, or null if the pack is not installed or there is
     * no store.
     */
    data class Available(val entry: Catalog.Entry, val installed: Int?)

    /** Descarga y verifica el catálogo. null si red o firma fallan (no corrompe nada). */
    fun fetchCatalog(): List<Available>? = try {
        /**
         * A blank key yields an empty list, not null, so "no remote packs" differs from a failed
         * fetch.
         */
        if (PUBLIC_KEY.isBlank()) emptyList()
        else {
            val json = download(CATALOG_URL) ?: return null
            val sig = download("${CATALOG_URL}.sig")?.toString(Charsets.UTF_8) ?: return null
            if (!Catalog.verify(json, sig, PUBLIC_KEY)) null // no verificable ⇒ no se muestra
            else {
                val st = store()
                Catalog.parse(json).map { Available(it, st?.activeVersion(it.id)) }
            }
        }
    } catch (_: Throwable) { null }

    /** Instala un pack del catálogo verificando el SHA-256 del zip. */
    fun install(e: Catalog.Entry): Result<Pack> = runCatching {
        val st = store() ?: error("no storage")
        val zip = download(e.url) ?: error("download failed")
        val pk = st.install(zip.inputStream(), e.sha256, e.id)
        // Runs only if st.install returns, so a failed install keeps the cached registry and
        // revision.
        changed()
        pk
    }

    /**
     * Treats a null result (no store) as false. Invalidates only on true.
     */
    fun rollback(id: String): Boolean = store()?.rollback(id).also { if (it == true) changed() } ?: false
    fun remove(id: String): Boolean = store()?.remove(id).also { if (it == true) changed() } ?: false

    fun installedPacks(): List<Pack> = registry().packs

    /** Bytes que ocupa un pack entero en el almacén (suma del árbol); 0 si no hay
     *  almacén o el pack no existe. */
    fun sizeOf(id: String): Long {
        val store = store() ?: return 0
        val dir = store.dir(id) ?: return 0
        // Sums only regular files. Directories add nothing.
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /** Instala un pack que el usuario puso en la carpeta local (incoming/), SIN red.
     *  Acepta SOLO [name] (minúsculas/dígitos/.-_) literal, nunca una ruta. El fichero
     *  se borra una vez instalado. */
    fun installLocal(name: String): Result<Pack> = runCatching {
        val context = ctx ?: error("no context")
        // 1 to 64 chars of lowercase, digits, '.', '-' or '_'. No '/' is allowed, so the name
        // cannot point outside incoming/.
        if (!Regex("^[a-z0-9._-]{1,64}\$").matches(name)) error("bad name")
        val file = File(File(context.filesDir, "incoming"), "$name.zip")
            .takeIf { it.exists() } ?: error("no such file")
        val bytes = file.readBytes()
        val store = store() ?: error("no storage")
        // Sin catálogo, el hash de referencia es el del propio fichero local.
        val pk = store.install(bytes.inputStream(), PackStoreHash.of(bytes))
        changed()
        // Runs only after a successful install and invalidation. Its result is ignored.
        file.delete() // consumido
        pk
    }.onFailure { Log.w("PetPacks", "local install of $name refused: ${it.message}") }

    /** GET HTTPS restringido a los hosts del catálogo; null si el host no está permitido
     *  o la respuesta no es 200. */
    private fun download(url: String): ByteArray? {
        val u = URL(url)
        // Only https URLs to hosts in Catalog.hosts are fetched.
        if (u.protocol != "https" || u.host !in Catalog.hosts) return null
        val con = (com.privaria.app.Net.url(url).openConnection() as HttpURLConnection).apply {
            // Timeouts in milliseconds: 15 s to connect, 30 s per read.
            connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "PrivaRia")
        }
        try {
            // Any status other than 200 gives null. The finally block still disconnects.
            if (con.responseCode != 200) return null
            return con.inputStream.use { it.readBytes() }
        } finally { con.disconnect() }
    }

    /** Registro: core + packs embebidos + instalados. */
    class Registry(val core: Pack, val packs: List<Pack>, val builtin: List<Pack> = emptyList()) {
        /**
         * Order is core, then embedded, then installed, which sets which owner toMap keeps.
         */
        private val all: List<Pack> = listOf(core) + builtin + packs
        /** Especies del core y de los packs embebidos, cada una con las skins de todos los
         *  packs que la amplían. */
        val species: List<SpeciesDef> = (core.species + builtin.flatMap { it.species }
            .filter { b -> core.species.none { it.id == b.id } } // sin colisión de id
            .distinctBy { it.id })
            .map { s ->
                // Si el core ya posee esa especie, las skins de cada pack se AÑADEN.
                s.copy(skins = (core.species.find { it.id == s.id }?.skins ?: emptyList()) +
                    (builtin + packs).flatMap { p -> p.species.filter { it.id == s.id }.flatMap { it.skins } })
            }
        /**
         * Only species from core and embedded packs are listed. A species found only in an
         * installed pack gets no entry, so skins() returns empty for it; installed skins appear
         * only under species that already exist.
         */
        private val bySpecies = species.associateBy { it.id }
        /**
         * toMap keeps the last pair for a repeated skin id. Skins of embedded packs map to "core",
         * so open() and file() read them from assets, not from the store.
         */
        private val owner = all.flatMap { p -> p.skins().map { it.id to (if (p in builtin) "core" else p.id) } }.toMap()
        val licenses: Map<String, License> = all.flatMap { it.licenses.values }.associateBy { it.id }

        fun species(id: String): SpeciesDef? = bySpecies[id]
        fun skins(speciesId: String): List<Skin> = bySpecies[speciesId]?.skins ?: emptyList()
        /**
         * Linear scan over all species, returning the first match.
         */
        fun skin(id: String): Skin? = species.flatMap { it.skins }.firstOrNull { it.id == id }
        /** id del paquete de origen ("core" para el núcleo). */
        fun packOf(skinId: String): String = owner[skinId] ?: "core"
    }
}
