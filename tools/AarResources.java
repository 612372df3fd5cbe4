/*
 * Builds binary Android resources for tests from a directory of AAR libraries. It extracts each
 * AAR's res/ tree into a work directory, rewriting XML so that android: attributes absent from the
 * framework's public attr list are removed, then runs one aapt package over the optional app res
 * dir and every extracted dir. The generated R sources are compiled with the system Java compiler
 * into the test class dir, and a properties file pointing at the manifest and resources.ap_ is
 * written there. The framework attr set must be read before extraction because sanitizing each XML
 * entry depends on it.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Packages the resources of every AAR (plus a test AndroidManifest.xml) with Debian's aapt against
 * /usr/share/android-framework-res/framework-res.apk, compiles the generated R classes (one per AAR
 * package, same ids) into the test class dir, and writes com/android/tools/test_config.properties
 * there so that Robolectric (binary resources, its default) loads the manifest and resources.ap_.
 * Usage: java AarResources.java AAR_DIR MANIFEST WORK_DIR CLASSES_DIR [APP_RES_DIR]
 * The app's own res/ (APP_RES_DIR) goes in front of the AAR ones, so the app's R exists before the main compile.
 */
public class AarResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Arguments a[0] to a[3] are required and a[4] is optional; fewer than four arguments fail at
     * the first missing index.
     */
    public static void main(String[] a) throws Exception {
        Path aarDir = Paths.get(a[0]), manifest = Paths.get(a[1]).toAbsolutePath(), work = Paths.get(a[2]).toAbsolutePath(),
             testClasses = Paths.get(a[3]).toAbsolutePath();
        String appPackage = pkgOf(Files.readString(manifest));
        Path resRoot = work.resolve("aar-res"), gen = work.resolve("gen");
        // Clears everything left in the work dir by an earlier run, so the extracted trees, gen
        // sources and resources.ap_ all come from this run.
        deleteTree(work);
        Files.createDirectories(resRoot); Files.createDirectories(gen);
        Set<String> frameworkAttrs = frameworkAttrs(work);
        List<Path> aars;
        // Sorting gives the same AAR order, and so the same -S order, on every run.
        try (var s = Files.walk(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        List<String> resDirs = new ArrayList<>();
        // The app res dir is added before any AAR dir, so it comes first among the -S arguments.
        if (a.length > 4 && Files.isDirectory(Paths.get(a[4]))) resDirs.add(Paths.get(a[4]).toAbsolutePath().toString());
        Set<String> packages = new TreeSet<>();
        int dropped = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean hasRes = false;
            try (ZipFile zf = new ZipFile(aar.toFile())) {
                ZipEntry m = zf.getEntry("AndroidManifest.xml");
                String pkg = m == null ? null : pkgOf(new String(zf.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
                ZipEntry rtxt = zf.getEntry("R.txt");
                // A library counts as having symbols only if R.txt exists and its size is not
                // zero; an unknown size (-1) also counts.
                boolean hasSymbols = rtxt != null && rtxt.getSize() != 0;
                for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                    ZipEntry e = en.nextElement();
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    // For example, entry res/values/values.xml of core.aar lands at
                    // WORK_DIR/aar-res/core/res/values/values.xml.
                    Path t = resRoot.resolve(name).resolve(e.getName()).normalize();
                    Files.createDirectories(t.getParent());
                    byte[] b = zf.getInputStream(e).readAllBytes();
                    if (e.getName().endsWith(".xml")) {
                        String[] r = sanitize(new String(b, StandardCharsets.UTF_8), frameworkAttrs);
                        dropped += Integer.parseInt(r[1]);
                        b = r[0].getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(t, b);
                    hasRes = true;
                }
                if (hasRes) resDirs.add(resRoot.resolve(name).resolve("res").toString());
                // Only libraries with a package, symbols and a package other than the app's get
                // their own R class; the TreeSet drops duplicates and keeps them sorted.
                if (pkg != null && hasSymbols && !pkg.equals(appPackage)) packages.add(pkg);
            }
        }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest.toString(), "-I", FRAMEWORK, "-F", work.resolve("resources.ap_").toString(),
            "-J", gen.toString()));
        // aapt takes the extra packages as one colon-joined list and writes an R.java for each
        // with the same ids.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        System.out.println("AarResources: " + resDirs.size() + " res dirs, " + packages.size() + " R packages, "
            + dropped + " framework-unknown android:attr uses dropped");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // Output is capped at 20000 characters so a long aapt log does not flood the console.
        if (!out.isBlank()) System.out.println(out.length() > 20000 ? out.substring(0, 20000) : out);
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        // compile R.java files into the test class dir
        List<String> rs;
        try (var s = Files.walk(gen)) { rs = s.filter(x -> x.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()); }
        List<String> jc = new ArrayList<>(List.of("-nowarn", "-d", testClasses.toString()));
        jc.addAll(rs);
        // Null streams make the compiler print to the standard streams; a nonzero result aborts
        // before the config is written.
        int jrc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, jc.toArray(new String[0]));
        if (jrc != 0) throw new IllegalStateException("javac of R failed");
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
            + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
            + "android_custom_package=" + appPackage + "\n");
        System.out.println("AarResources: " + rs.size() + " R classes compiled; wrote " + cfg);
    }

    /**
     * Returns the first package="..." value found anywhere in the text, or null when there is
     * none.
     */
    static String pkgOf(String manifestXml) {
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifestXml);
        return m.find() ? m.group(1) : null;
    }

    /** public attrs of the framework this aapt links against (an Android 10 one) */
    static Set<String> frameworkAttrs(Path work) throws Exception {
        // Reads all of aapt's output before waitFor, so the process cannot block on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> s = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)").matcher("");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null;) if (m.reset(l).find()) s.add(m.group(1));
        }
        p.waitFor();
        return s;
    }

    /** drop uses of android: attributes that the Android 10 framework lacks (e.g. android:lStar) */
    static String[] sanitize(String xml, Set<String> known) {
        // A one-element array holds the count of removed uses.
        int[] n = {0};
        // aapt2-only shorthand that aapt (v1) rejects
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // Three passes run in order: style items, attr references and inline attributes. A match
        // whose name is known is put back as-is, quoted so that $ or \ in it stay literal; any
        // other match is removed and counted.
        Pattern item = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>[^<]*</item>)");
        Pattern attr = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
        Pattern xmlAttr = Pattern.compile("\\sandroid:([A-Za-z0-9_]+)=\"[^\"]*\"");
        for (Pattern p : List.of(item, attr, xmlAttr)) {
            Matcher m = p.matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                if (known.contains(m.group(1))) m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                else { m.appendReplacement(sb, ""); n[0]++; }
            }
            m.appendTail(sb);
            xml = sb.toString();
        }
        // The text and the removed count go back together as strings; main parses the count.
        return new String[]{xml, Integer.toString(n[0])};
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their parent directories; a failed delete is
        // ignored.
        try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
