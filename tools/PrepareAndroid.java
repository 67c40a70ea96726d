import java.io.IOException;
import java.io.InputStream;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with `java PrepareAndroid.java ...`.
 *
 * 1. Unzips every AAR that maven-dependency-plugin copied (main and test scope) into its own folder.
 * 2. Puts each AAR's classes.jar and libs/*.jar on the class path by unzipping them into
 *    target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor).
 * 3. Runs aapt (v1) once over the app's res and every main AAR's res, with every AAR's package as an
 *    extra package: R.java for the app and for each library, plus the resource apk Robolectric loads.
 *
 * 4. Moves the app's own R.java to --app-gen (a source root) and compiles every library's R.java into target/classes,
 *    so that the javac run of the project sees one copy of each R (the project keeps decompiled androidx R copies).
 *
 * Options: --aars DIR --test-aars DIR --work DIR --classes DIR --test-classes DIR --manifest FILE
 *          --res DIR [--assets DIR] --framework APK --gen DIR --app-gen DIR --apk FILE [--aapt EXE]
 */
public class PrepareAndroid {
    private static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        Path work = Paths.get(req(o, "--work"));
        Path classes = Paths.get(req(o, "--classes"));
        Path testClasses = Paths.get(req(o, "--test-classes"));

        List<String> resArgs = new ArrayList<>();
        List<String> assetArgs = new ArrayList<>();
        Path appAssets = o.containsKey("--assets") ? Paths.get(o.get("--assets")) : null;
        if (appAssets != null && Files.isDirectory(appAssets)) assetArgs.addAll(List.of("-A", appAssets.toString()));
        List<String> packages = new ArrayList<>();
        for (Path aar : aars(Paths.get(req(o, "--aars")))) {
            Path dir = unzipAar(aar, work);
            putClasses(dir, classes);
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.isRegularFile(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) sanitizeValues(res);
            Path assets = dir.resolve("assets");
            if (Files.isDirectory(assets) && hasFiles(assets)) assetArgs.addAll(List.of("-A", assets.toString()));
            if (Files.isDirectory(res) && hasFiles(res)) {
                resArgs.add("-S");
                resArgs.add(res.toString());
            }
        }
        for (Path aar : aars(Paths.get(req(o, "--test-aars")))) {
            putClasses(unzipAar(aar, work.resolveSibling(work.getFileName() + "-test")), testClasses);
        }

        Path gen = Paths.get(req(o, "--gen"));
        Path apk = Paths.get(req(o, "--apk"));
        Files.createDirectories(gen);
        Files.createDirectories(apk.toAbsolutePath().getParent());
        List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("--aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay",
                "-M", req(o, "--manifest"),
                "-S", req(o, "--res")));
        cmd.addAll(resArgs);
        cmd.addAll(assetArgs);
        cmd.addAll(List.of("-I", req(o, "--framework")));
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Files.writeString(work.resolveSibling("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("aapt failed (exit " + rc + "): " + String.join(" ", cmd));
            System.exit(rc);
        }
        Matcher app = PACKAGE.matcher(Files.readString(Paths.get(req(o, "--manifest"))));
        if (!app.find()) throw new IllegalStateException("no package in the manifest");
        String appR = app.group(1).replace('.', '/') + "/R.java";
        Path appGen = Paths.get(req(o, "--app-gen"));
        Files.createDirectories(appGen.resolve(appR).getParent());
        Files.move(gen.resolve(appR), appGen.resolve(appR), StandardCopyOption.REPLACE_EXISTING);
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-proc:none", "-d", classes.toString()));
        try (Stream<Path> s = Files.walk(gen)) {
            s.filter(f -> f.getFileName().toString().equals("R.java")).forEach(f -> javac.add(f.toString()));
        }
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            System.exit(1);
        }
    }

    private static final Pattern ID_TAG = Pattern.compile("<id(\\s)");
    private static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
    private static final Pattern FORMAT = Pattern.compile("\\s+format\\s*=\\s*\"[^\"]*\"");

    /**
     * AARs are built with aapt2, whose values syntax aapt v1 partly rejects. Rewrite, in res/values*\/*.xml:
     * - {@code <id name="x"/>} to {@code <item type="id" name="x"/>} (aapt v1: "Found tag id where item is expected");
     * - drop format="..." from {@code <attr name="android:..."/>} inside declare-styleable (aapt v1: "Attribute
     *   android:translationX has already been defined").
     */
    private static void sanitizeValues(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String in = Files.readString(f);
            String out = ID_TAG.matcher(in).replaceAll("<item type=\"id\"$1").replace("</id>", "</item>");
            Matcher m = ATTR_TAG.matcher(out);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String tag = m.group();
                if (tag.contains("name=\"android:")) tag = FORMAT.matcher(tag).replaceAll("");
                m.appendReplacement(sb, Matcher.quoteReplacement(tag));
            }
            m.appendTail(sb);
            out = sb.toString();
            if (!out.equals(in)) Files.writeString(f, out);
        }
    }

    private static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null) throw new IllegalArgumentException("missing " + k);
        return v;
    }

    private static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    private static Path unzipAar(Path aar, Path work) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve(name);
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            unzip(in, dir, n -> true);
        }
        return dir;
    }

    private static void putClasses(Path aarDir, Path dest) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                unzip(in, dest, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
            }
        }
    }

    private static void unzip(ZipInputStream in, Path dest, java.util.function.Predicate<String> keep)
            throws IOException {
        Path root = dest.toAbsolutePath().normalize();
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (!keep.test(e.getName())) continue;
            Path out = root.resolve(e.getName()).normalize();
            if (!out.startsWith(root)) throw new IOException("bad zip entry " + e.getName());
            if (e.isDirectory()) {
                Files.createDirectories(out);
            } else {
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
