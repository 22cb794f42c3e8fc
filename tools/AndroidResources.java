// Build step run by Maven in generate-sources (`java tools/AndroidResources.java <target>`):
// unpacks each AAR's classes into the class output, compiles the app's and the libraries'
// resources with Debian's aapt into one resource apk for Robolectric, and writes each library's
// R class from aapt's symbols. The app's own R stays src/main/java/.../R.java (ids pinned by
// res/values/public.xml), so the R that aapt writes for the app package is not kept.

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Unpacks every listed AAR into its own work folder, gathers macro definitions from all library
 * resource trees, and rewrites copies of those trees before a single aapt run. That run takes the
 * app's res first, then each rewritten library tree. Each library's R source is then built from
 * its own R.txt, with values looked up in aapt's combined R.txt. Order matters: all macros must be
 * gathered before any tree is rewritten, and aapt must finish before its R.txt is read.
 */
public class AndroidResources {

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Captures a macro's name and its body. A body containing '<' does not match, so such a macro
     * is neither collected nor removed.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path work = target.resolve("aar");
        List<Path> libRes = new ArrayList<>();
        // Insertion order follows aars.txt. A second AAR with the same package replaces the first
        // one's R.txt, so each package gets at most one R.
        Map<String, Path> libSymbols = new LinkedHashMap<>(); // package -> R.txt
        for (String aar : list(target.resolve("aars.txt"))) {
            Path dir = unpack(Path.of(aar), work, target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
            Path rtxt = dir.resolve("R.txt");
            // A missing or empty R.txt means no R class is written for that library.
            if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0)
                libSymbols.put(packageOf(dir.resolve("AndroidManifest.xml")), rtxt);
        }
        // Test AARs contribute classes only; their resources and symbols are not used.
        for (String aar : list(target.resolve("test-aars.txt")))
            unpack(Path.of(aar), work, target.resolve("test-classes"));

        // aapt v1 reads an older resource syntax than the libraries ship: rewrite copies.
        Path fixed = target.resolve("aar-res");
        // All libraries share one macro namespace. When a name repeats, the file read last wins.
        Map<String, String> macros = new TreeMap<>();
        for (Path res : libRes) collectMacros(res, macros);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
                "-J", target.resolve("aapt").toString(), "--output-text-symbols", target.resolve("aapt").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        if (Files.isDirectory(Path.of("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        for (int i = 0; i < libRes.size(); i++) {
            // Numbered folders (aar-res/0, aar-res/1, …) follow libRes order, so trees from
            // different AARs never collide.
            Path out = fixed.resolve(String.valueOf(i));
            rewrite(libRes.get(i), out, macros);
            cmd.addAll(List.of("-S", out.toString()));
        }
        // aapt writes R.java and R.txt into the -J / --output-text-symbols folder, which must
        // already exist.
        Files.createDirectories(target.resolve("aapt"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any R source is written; aapt's messages already
        // went to the console through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> all = symbols(target.resolve("aapt/R.txt"));
        Path gen = target.resolve("generated-sources/r");
        for (Map.Entry<String, Path> lib : libSymbols.entrySet())
            writeR(lib.getKey(), lib.getValue(), all, gen);
    }

    /**
     * A missing or blank file gives an empty list. Entries split on the platform path separator,
     * e.g. "a.aar:b.aar" on Unix gives two paths.
     */
    static List<String> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String s = Files.readString(file).trim();
        return s.isEmpty() ? List.of() : List.of(s.split(File.pathSeparator));
    }

    /** Extracts the AAR once and copies classes.jar and libs/*.jar contents into classes. */
    static Path unpack(Path aar, Path work, Path classes) throws IOException {
        // The folder is named after the AAR file minus ".aar", so two AARs with the same file name
        // share one folder.
        Path dir = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        // The marker is created only after every entry is extracted, so an interrupted run
        // extracts the AAR again next time.
        if (Files.exists(dir.resolve(".done"))) return dir;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped. Directory entries are
                // skipped too, since parents are created for each file.
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // Only a top-level classes.jar and jars directly under libs/ are merged into the
                // class output.
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar"))
                    unzipJar(out, classes);
            }
        }
        Files.createFile(dir.resolve(".done"));
        return dir;
    }

    static void unzipJar(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF entries are not copied, so manifests and signature files from different
                // jars do not land in the class output.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(e.getName()).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                // The copy reads the current entry to its end. A later jar overwrites a same-named
                // class from an earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        // The first package attribute anywhere in the manifest is taken.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
    }

    static void rewrite(Path res, Path out, Map<String, String> macros) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String folder = f.getParent().getFileName().toString();
                // The API 29 framework lacks newer attributes and colours.
                Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                // The first "-vN" in the folder name decides. values-v30 and layout-v31 are
                // skipped, values-v21 is kept, and a folder without a version is kept.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                Path dst = out.resolve(res.relativize(f).toString());
                Files.createDirectories(dst.getParent());
                if (!f.toString().endsWith(".xml")) {
                    Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String s = Files.readString(f, StandardCharsets.UTF_8);
                // Definitions are removed first, then references are inlined. For example, with
                // macro foo = "bar", the text name="@macro/foo" becomes name="bar", and the
                // element text >@macro/foo< becomes >bar<. References in any other position are
                // left as they are.
                s = MACRO.matcher(s).replaceAll("");
                for (Map.Entry<String, String> m : macros.entrySet())
                    s = s.replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"")
                            .replace(">@macro/" + m.getKey() + "<", ">" + m.getValue() + "<");
                if (folder.startsWith("values")) {
                    // In values folders: <id name="x"/> becomes an id item; android:lStar becomes
                    // a local float attr named android_lStar; the format is dropped from android:
                    // attr declarations in either attribute order; and a dimen whose value ends in
                    // % becomes a dimen item.
                    s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                            .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                            .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                } else {
                    // Outside values, every @id reference becomes @+id, so aapt declares the id if
                    // nothing else does.
                    s = s.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(dst, s, StandardCharsets.UTF_8);
            }
        }
    }

    /** "type name" -> "javaType value" from an R.txt. */
    static Map<String, String> symbols(Path rtxt) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // "int id foo 0x7f0a0001" maps key "id foo" to value "int 0x7f0a0001". For styleable
            // arrays, the braced list stays whole in the fourth part. Lines with fewer than four
            // parts are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) m.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return m;
    }

    /** A library's R with just the symbols of its own R.txt, valued as the app apk has them. */
    static void writeR(String pkg, Path libRtxt, Map<String, String> all, Path gen) throws IOException {
        // The TreeMap sorts inner classes by type name. Fields keep the order of the library's
        // R.txt.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (Map.Entry<String, String> sym : symbols(libRtxt).entrySet()) {
            String[] key = sym.getKey().split(" ");
            // If the combined table lacks the symbol, the library's own value is used.
            String[] value = all.getOrDefault(sym.getKey(), sym.getValue()).split(" ", 2);
            // "{ 0x1, 0x2 }" becomes "new int[] { 0x1, 0x2 }".
            String javaValue = value[1].startsWith("{") ? "new int[] " + value[1] : value[1];
            // The fields are static but not final, so they are not compile-time constants and are
            // not inlined into callers.
            types.computeIfAbsent(key[0], k -> new StringBuilder()).append("        public static ")
                    .append(value[0]).append(' ').append(key[1]).append(" = ").append(javaValue).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("    public static final class ").append(t.getKey()).append(" {\n")
                    .append(t.getValue()).append("    }\n");
        // For example, package "a.b" is written to gen/a/b/R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.append("}\n"));
    }
}
