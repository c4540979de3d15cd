// STAND-IN, not a real service: one local server that answers for every outside host the app calls (update feed
// and release list, adhan voices, Quran verse APIs, tafsir, hadith JSON, hadeethenc, IslamHouse, recitation audio,
// pet-pack catalog), from the small files in stubs/data/ and from files it generates (silent MP3, PDF, APK, pack zip).
// A request for https://HOST/PATH?Q arrives as /HOST/PATH?Q (see Net.kt, property privaria.standin).
// Run from the project folder: java stubs/StandIn.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs a loopback HTTP server that reads the first path segment as a host name and the rest as
 * that host's path. It answers known hosts from the small files in stubs/data or from bytes it
 * builds: a silent MP3, a one-page PDF or a zip. Anything it does not match gets a 404. handle
 * reads the URI, answer picks a reply by host and path, and helpers such as page, zip and sha256
 * shape the bodies.
 */
public final class StandIn {
    static final Path DATA = Path.of("stubs", "data");
    static final String PACKS = "/example-user/example-app/main/petpacks/";

    /** Starts the server on 127.0.0.1:[port] (0 = a free port); the base URL is http://127.0.0.1:getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", StandIn::handle);
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8377);
        System.out.println("stand-in server: -Dprivaria.standin=http://127.0.0.1:" + s.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String p = x.getRequestURI().getPath();
            int cut = p.indexOf('/', 1);
            byte[] body = cut < 0 ? null : answer(p.substring(1, cut), p.substring(cut), query(x.getRequestURI().getRawQuery()));
            if (body == null) { x.sendResponseHeaders(404, -1); return; }
            x.getResponseHeaders().set("Content-Type", p.endsWith(".mp3") ? "audio/mpeg" : p.endsWith(".pdf") ? "application/pdf"
                : p.endsWith(".zip") || p.endsWith(".apk") ? "application/octet-stream" : "application/json; charset=utf-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    static byte[] answer(String host, String path, Map<String, String> q) throws Exception {
        Matcher m;
        // On the two CDN hosts, any path not matched below falls to the default branch, and so
        // does any host not listed. There, .mp3 and .pdf paths get generated silent audio or a
        // blank page instead of the real file or a 404.
        switch (host) {
            case "updates.example":
                return path.equals("/latest.json") ? utf(fill(text("update.json"))) : null;
            case "api.github.com":
                if (!path.equals("/repos/example-owner/example-repo/releases")) return null;
                // GitHub caps per_page at 100, but here any per_page value is taken as it is.
                return utf(fill("[" + String.join(",", page(lines("releases.jsonl"), q, "page", "per_page", 30)) + "]"));
            case "github.com":
                // GitHub answers a release download with a redirect to its file host, but here the
                // zip bytes come back directly with status 200.
                return path.matches("/example-owner/example-repo/releases/download/[^/]+/[^/]+\\.apk") ? apk() : null;
            case "files.example":
                if (!(m = match("/adhan-v1/adhan-([a-z-]+)\\.mp3", path)).matches()) return null;
                for (String l : lines("adhan.txt")) if (l.startsWith(m.group(1) + " ")) return mp3(Integer.parseInt(l.substring(l.indexOf(' ') + 1)));
                return null;
            case "api.quran.com":
                // The query is never read. The real quran.com endpoint filters by parameters such
                // as chapter_number, while here every verse in the source file comes back for any
                // request.
                if (!(m = match("/api/v4/quran/verses/([a-z_]+)", path)).matches()) return null;
                return utf(verses(m.group(1)));
            case "hadeethenc.com":
                return hadeethenc(path, q);
            case "api3.islamhouse.com":
                return islamhouse(path);
            case "cdn.jsdelivr.net":
            case "raw.githubusercontent.com":
                if ((m = match("/(?:gh/fawazahmed0/quran-api@1|fawazahmed0/quran-api/1)/editions/[a-z-]+\\.min\\.json", path)).matches())
                    return utf(editions());
                if ((m = match("/gh/spa5k/tafsir_api@main/tafsir/([^/]+)/(\\d+)\\.json", path)).matches()) return tafsir(m.group(1), m.group(2));
                if ((m = match("/gh/example-user/hadith-json@main/db/by_book/[a-z_0-9]+/([a-z_0-9]+)\\.json", path)).matches()) {
                    String f = "hadith-" + m.group(1) + ".json";
                    return Files.exists(DATA.resolve(f)) ? utf(text(f)) : null;
                }
                if (path.equals(PACKS + "catalog.json")) return catalog();
                // Not a signature of the catalog: no key is made for it, so the app refuses the catalog.
                if (path.equals(PACKS + "catalog.json.sig")) return utf(Base64.getEncoder().encodeToString(utf("stand-in: unsigned")));
                if (path.equals(PACKS + "standin.cats-1.zip")) return pack();
                // fall through: any other .mp3 on these hosts is recitation audio
            default:
                // Recitation audio per ayah (…/SSSAAA.mp3) and any other audio file: a short silent MP3.
                return path.endsWith(".mp3") ? mp3(4 * 417) : path.endsWith(".pdf") ? pdf() : null;
        }
    }

    // hadeethenc.com/api/v1: categories, lists by category with paging, one hadith by id.
    static byte[] hadeethenc(String path, Map<String, String> q) throws IOException {
        // Only the path and the id, category_id, page and per_page parameters are read here. The
        // language parameter that the real hadeethenc API takes has no effect.
        if (path.equals("/api/v1/categories/list/")) return utf("[" + String.join(",", lines("hadeethenc-categories.jsonl")) + "]");
        List<String> all = lines("hadeethenc-hadeeths.jsonl");
        if (path.equals("/api/v1/hadeeths/one/")) {
            for (String l : all) if (l.contains("\"id\":\"" + q.get("id") + "\"")) return utf(l);
            return null;
        }
        if (!path.equals("/api/v1/hadeeths/list/")) return null;
        List<String> in = new ArrayList<>();
        for (String l : all) if (l.contains("\"category_id\":\"" + q.get("category_id") + "\"")) in.add(l);
        int per = Integer.parseInt(q.getOrDefault("per_page", "20")), last = Math.max(1, (in.size() + per - 1) / per);
        return utf("{\"data\":[" + String.join(",", page(in, q, "page", "per_page", 20)) + "],\"meta\":{\"current_page\":\""
            + q.getOrDefault("page", "1") + "\",\"last_page\":" + last + ",\"total_items\":" + in.size() + ",\"per_page\":\"" + per + "\"}}");
    }

    // api3.islamhouse.com/v3/{key}: subcategories of a parent, books (all or by category) with paging.
    static byte[] islamhouse(String path) throws IOException {
        Matcher m = match("/v3/[^/]+/categories/viewcat/(\\d+)/ar/showall/json", path);
        List<String> out = new ArrayList<>();
        if (m.matches()) {
            for (String l : lines("islamhouse-categories.jsonl")) if (l.contains("\"parent\":\"" + m.group(1) + "\"")) out.add(l);
            return utf("[" + String.join(",", out) + "]");
        }
        m = match("/v3/[^/]+/main/(?:books|get-category-items/(\\d+)/books)/ar/ar/(\\d+)/(\\d+)/json", path);
        if (!m.matches()) return null;
        for (String l : lines("islamhouse-books.jsonl")) if (m.group(1) == null || l.contains("\"category\":\"" + m.group(1) + "\"")) out.add(l);
        int per = Integer.parseInt(m.group(3));
        Map<String, String> q = Map.of("page", m.group(2), "per", m.group(3));
        return utf("{\"data\":[" + String.join(",", page(out, q, "page", "per", per)) + "],\"links\":{\"current_page\":" + m.group(2)
            + ",\"pages_number\":" + Math.max(1, (out.size() + per - 1) / per) + "}}");
    }

    // quran.com verses by field: the build's quran.txt when there is one, else the few verses of data/quran.tsv.
    static String verses(String field) throws IOException {
        StringBuilder b = new StringBuilder("{\"verses\":[");
        for (String[] v : quran()) {
            String t = field.equals("uthmani_tajweed") ? v[5] + "<span class=end>" + v[1] + "</span>" : v[field.equals("imlaei") ? 6 : 5];
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"verse_key\":\"").append(v[0]).append(':').append(v[1])
                .append("\",\"text_").append(field).append("\":").append(str(t)).append('}');
        }
        return b.append("]}").toString();
    }

    // fawazahmed0 quran-api editions: the same text under every edition name.
    static String editions() throws IOException {
        StringBuilder b = new StringBuilder("{\"quran\":[");
        for (String[] v : quran())
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"chapter\":").append(v[0]).append(",\"verse\":").append(v[1])
                .append(",\"text\":").append(str(v[5])).append('}');
        return b.append("]}").toString();
    }

    static List<String[]> quran() throws IOException {
        Path f = Path.of("src", "main", "assets", "quran.txt");
        if (!Files.exists(f)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(Path.of("."), "target*")) {
            for (Path d : ds) if (Files.exists(d.resolve("assets/quran.txt"))) f = d.resolve("assets/quran.txt");
        }
        List<String[]> out = new ArrayList<>();
        for (String l : Files.exists(f) ? Files.readAllLines(f) : lines("quran.tsv")) if (!l.isBlank()) out.add(l.split("\t"));
        return out;
    }

    // spa5k tafsir_api: [{"ayah":n,"text":"…"}] for one book (slug) and surah, from data/tafsir.tsv (slug, surah, ayah, text);
    // for a book listed there, an ayah without a line carries its own plain text, so every surah answers.
    static byte[] tafsir(String slug, String s) throws IOException {
        Map<String, String> own = new java.util.LinkedHashMap<>();
        boolean known = false;
        for (String l : lines("tafsir.tsv")) {
            String[] p = l.split("\t");
            if (p[0].equals(slug)) { known = true; if (p[1].equals(s)) own.put(p[2], p[3]); }
        }
        if (known) for (String[] v : quran()) if (v[0].equals(s)) own.putIfAbsent(v[1], v[6]);
        List<String> out = new ArrayList<>();
        own.forEach((a, t) -> out.add("{\"surah\":" + s + ",\"ayah\":" + a + ",\"text\":" + str(t) + "}"));
        return out.isEmpty() ? null : utf("[" + String.join(",", out) + "]");
    }

    // Pet packs: a catalog of the one pack this server builds; entries point at allowed https hosts.
    static byte[] catalog() throws Exception {
        byte[] zip = pack();
        return utf("{\"packs\":[{\"id\":\"standin.cats\",\"version\":1,\"title\":\"stand-in\",\"url\":\"https://raw.githubusercontent.com"
            + PACKS + "standin.cats-1.zip\",\"sha256\":\"" + sha256(zip) + "\",\"size\":" + zip.length + ",\"schema\":1}]}");
    }

    static byte[] pack() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        String manifest = "{\"schema\":1,\"id\":\"standin.cats\",\"version\":1,\"title\":\"stand-in\",\"licenses\":[{\"id\":\"cc0\",\"name\":\"CC0\"}],"
            + "\"species\":[{\"id\":\"CAT\",\"skins\":[{\"id\":\"standin.cat\",\"license\":\"cc0\",\"states\":{\"idle\":{\"kind\":\"png\",\"path\":\"idle.png\"}}}]}],"
            + "\"files\":{\"idle.png\":\"" + sha256(png) + "\"}}";
        return zip(Map.of("pack.json", utf(manifest), "idle.png", png));
    }

    // The update file: a small zip named .apk (its content is not read before the installer).
    static byte[] apk() throws IOException { return zip(Map.of("AndroidManifest.xml", utf("stand-in"))); }

    static String fill(String s) throws Exception {
        byte[] a = apk();
        return s.replace("@SIZE@", String.valueOf(a.length)).replace("@SHA256@", sha256(a));
    }

    // size bytes of MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each, zero side info = silence).
    static byte[] mp3(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i + 417 <= size; i += 417) { b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xFB; b[i + 2] = (byte) 0x90; b[i + 3] = 0x64; }
        return b;
    }

    // A one-page PDF with a correct cross-reference table.
    static byte[] pdf() {
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < obj.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int at = b.length();
        return utf(b.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n").toString());
    }

    static List<String> page(List<String> all, Map<String, String> q, String pageKey, String perKey, int per) {
        int n = Integer.parseInt(q.getOrDefault(perKey, String.valueOf(per))), from = (Integer.parseInt(q.getOrDefault(pageKey, "1")) - 1) * n;
        return from < 0 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + n));
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String name : new java.util.TreeSet<>(files.keySet())) {
                ZipEntry e = new ZipEntry(name);
                e.setTime(0);
                z.putNextEntry(e);
                z.write(files.get(name));
            }
        }
        return out.toByteArray();
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Matcher match(String re, String s) { return Pattern.compile(re).matcher(s); }
    static byte[] utf(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static String text(String name) throws IOException { return String.join("\n", lines(name)); }

    static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        // Lines starting with # are the files' own comments.
        for (String l : Files.readAllLines(DATA.resolve(name))) if (!l.isBlank() && !l.startsWith("#")) out.add(l);
        return out;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
