import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin): Maven cannot use AARs, so this unpacks them.
 *
 * main TARGET SRC_MAIN FRAMEWORK_RES: unpacks every AAR in TARGET/aars (classes into TARGET/classes, res, R.txt
 * and manifest into TARGET/aar-work), rewrites their res for aapt v1, runs aapt once over the app's and the
 * libraries' res (TARGET/app.ap_, the app's R.java, TARGET/R.txt) and writes an R class for each library package.
 *
 * test TARGET: unpacks the classes of every AAR in TARGET/test-aars into TARGET/test-classes.
 */
public class AarPrep {

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[1]);
        if (args[0].equals("test")) {
            unpackAll(target.resolve("test-aars"), target.resolve("test-classes"), target.resolve("aar-work-test"));
            return;
        }
        Path srcMain = Paths.get(args[2]);
        Path framework = Paths.get(args[3]);
        List<Path> libs = unpackAll(target.resolve("aars"), target.resolve("classes"), target.resolve("aar-work"));
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        runAapt(target, srcMain, framework, libs, gen);
        writeLibraryRs(target.resolve("R.txt"), libs, gen, appPackage(srcMain.resolve("AndroidManifest.xml")));
    }

    static List<Path> unpackAll(Path aarDir, Path classesOut, Path work) throws IOException {
        List<Path> libs = new ArrayList<>();
        if (!Files.isDirectory(aarDir)) return libs;
        Files.createDirectories(classesOut);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve(name);
            libs.add(dir);
            Path stamp = dir.resolve(".stamp");
            if (Files.exists(stamp) && Files.exists(classesOut.resolve(".aar-" + name))) continue;
            deleteTree(dir);
            Files.createDirectories(dir);
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zin.readAllBytes(), classesOut);
                    } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path out = dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            rewriteRes(dir.resolve("res"));
            Files.writeString(stamp, "");
            Files.writeString(classesOut.resolve(".aar-" + name), "");
        }
        return libs;
    }

    static void unpackJar(byte[] jar, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path p = out.resolve(e.getName());
                Files.createDirectories(p.getParent());
                Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Pattern HIGH_API = Pattern.compile(".*-v(\\d+)$");
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s[^>]*name=\"android:[^\"]+\"[^>]*>");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\">([^<]*%)</dimen>");

    /** The rewrites aapt v1 needs on res written for aapt2. */
    static void rewriteRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> folders;
        try (Stream<Path> s = Files.list(res)) {
            folders = s.toList();
        }
        for (Path folder : folders) {
            Matcher m = HIGH_API.matcher(folder.getFileName().toString());
            if (m.matches() && Integer.parseInt(m.group(1)) >= 30) {
                deleteTree(folder);
                continue;
            }
            boolean values = folder.getFileName().toString().startsWith("values");
            List<Path> files;
            try (Stream<Path> s = Files.list(folder)) {
                files = s.filter(p -> p.toString().endsWith(".xml")).toList();
            }
            for (Path f : files) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                String out;
                if (values) {
                    out = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    out = replaceEach(ANDROID_ATTR, out, tag -> tag.replaceAll("\\s+format=\"[^\"]*\"", ""));
                    out = FRACTION_DIMEN.matcher(out)
                            .replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                } else {
                    out = text.replace("\"@id/", "\"@+id/");
                }
                if (!out.equals(text)) Files.writeString(f, out, StandardCharsets.UTF_8);
            }
        }
    }

    interface Edit {
        String apply(String s);
    }

    static String replaceEach(Pattern p, String text, Edit edit) {
        Matcher m = p.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(edit.apply(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    static void runAapt(Path target, Path srcMain, Path framework, List<Path> libs, Path gen) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", srcMain.resolve("AndroidManifest.xml").toString(),
                "-I", framework.toString(),
                "-F", target.resolve("app.ap_").toString(),
                "-J", gen.toString(),
                "--output-text-symbols", target.toString()));
        if (Files.isDirectory(srcMain.resolve("res"))) cmd.addAll(List.of("-S", srcMain.resolve("res").toString()));
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) cmd.addAll(List.of("-S", lib.resolve("res").toString()));
        }
        if (Files.isDirectory(srcMain.resolve("assets"))) cmd.addAll(List.of("-A", srcMain.resolve("assets").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    static String appPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** An R per library package, with only the symbols its R.txt names and the app's final values. */
    static void writeLibraryRs(Path appRTxt, List<Path> libs, Path gen, String appPackage) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + " " + f[3]);
        }
        Map<String, Map<String, Map<String, String>>> byPackage = new TreeMap<>();
        for (Path lib : libs) {
            String pkg = appPackage(lib.resolve("AndroidManifest.xml"));
            if (pkg == null || pkg.equals(appPackage) || !Files.exists(lib.resolve("R.txt"))) continue;
            Map<String, Map<String, String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.resolve("R.txt"))) {
                String[] f = line.split(" ", 4);
                if (f.length < 3) continue;
                String v = values.get(f[1] + " " + f[2]);
                if (v != null) types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], v);
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> sym : type.getValue().entrySet()) {
                    String[] tv = sym.getValue().split(" ", 2);
                    sb.append("    public static ").append(tv[0]).append(' ').append(sym.getKey())
                            .append(" = ").append(tv[1]).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }
}
