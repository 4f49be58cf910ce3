// Build helper for an Android app built by Maven without Gradle or the Android SDK.
// Run with the JDK's single-file source launcher (JDK 11+):  java tools/AndroidRes.java [options]
// Needs only the JDK and Debian's aapt (v1, Android 10) with android-framework-res.
//
//  --unshade DIR   DIR/NAME.jar -> DIR/unshaded/NAME.jar: the Kotlin compiler-plugin jars on Maven
//                  Central are built for kotlin-compiler-embeddable; kotlin-maven-plugin runs the
//                  unshaded kotlin-compiler (see unshadeDir).
//  --out DIR ...   the Android part, in order:
//   1. unpacks every AAR named in --aars / --test-aars (files written by dependency:build-classpath),
//   2. rewrites the AAPT2-only constructs that aapt v1 rejects (<id name=x/>, format= on android:
//      attrs, forward "@id/" references, res/navigation which aapt v1 does not know),
//   3. copies the app's res/ and, if --r-java names a committed R.java, adds values/public.xml
//      generated from it so that aapt keeps its ids: every id, and the other entries only where the
//      app res or an AAR res defines them (a res still being written lacks most of them),
//   4. runs aapt package (app res first, then each AAR's res as an overlay, dependents first),
//      giving a resources apk and R.txt; if the committed R puts anim at type 0x01, which aapt v1
//      reserves for attr, anim is built at a free type id and the two ids are swapped afterwards
//      in the apk (ResTypeSwap) and in R.txt,
//   5. writes one R.java per library package holding only that library's symbols (from its R.txt)
//      with the app's final values, plus the app R unless it is committed,
//   6. checks that every id of the committed R.java is the id aapt gave (--pin strict|warn|off);
//      entries that no res defines yet are only counted, listed in OUT/r-undefined.txt (--verbose: printed),
//   7. extracts classes.jar (and libs/*.jar) of the AARs into --classes (test-only AARs into
//      --test-classes), since Maven puts no AAR on a class path,
//   8. writes com/android/tools/test_config.properties for Robolectric into --test-classes.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Readies an Android app's resources and library classes for a Maven build without Gradle or the
 * SDK, and can also unshade Kotlin plugin jars and copy the compiled sources. main gathers every
 * --key value into opts, then runs unshade, sources and the Android step in that fixed order, each
 * only when its key is given. In prepare the committed R.java decides what public.xml pins, aapt
 * builds an apk and R.txt from the sanitized res, ResTypeSwap may then renumber two types in that
 * apk, and the R.txt values feed both the library R classes and the final id check.
 */
public class AndroidRes {
    /**
     * Keeps every value given for a key, in order, so --unshade can repeat; opt and req read only
     * the last one, so --pin warn --pin off gives off.
     */
    static Map<String, List<String>> opts = new HashMap<>();

    static String opt(String k, String def) {
        List<String> v = opts.get(k);
        return v == null || v.isEmpty() ? def : v.get(v.size() - 1);
    }

    static String req(String k) {
        String v = opt(k, null);
        if (v == null) throw new IllegalArgumentException("missing --" + k);
        return v;
    }

    static void log(String s) { System.out.println("[android-res] " + s); }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            // Tokens are read in pairs: an option takes the next token as its value unless that
            // token starts with --, so --verbose --out build stores verbose=true and out=build,
            // and no value can itself begin with --.
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("bad arg " + args[i]);
            String k = args[i].substring(2);
            String v = (i + 1 < args.length && !args[i + 1].startsWith("--")) ? args[++i] : "true";
            opts.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        long t0 = System.currentTimeMillis();
        // The three jobs run in this order whatever the order of the arguments; each --unshade
        // value names one directory.
        if (opts.containsKey("unshade")) for (String dir : opts.get("unshade")) unshadeDir(Paths.get(dir));
        if (opts.containsKey("sources")) copySources();
        if (opts.containsKey("out")) prepare();
        log("done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    // --sources DIR --left-out FILE --sources-out DIR: copies the app's sources that the build compiles,
    // leaving out the files that FILE lists (one path relative to DIR a line; '#' starts a comment).
    static void copySources() throws IOException {
        Path src = Paths.get(req("sources")), to = Paths.get(req("sources-out"));
        Set<String> out = new HashSet<>();
        for (String l : Files.readAllLines(Paths.get(req("left-out")))) {
            // Everything from # on is cut before trimming, so a listed path cannot contain #, and
            // blank or comment-only lines add nothing.
            String f = l.replaceAll("#.*", "").trim();
            if (!f.isEmpty()) out.add(f);
        }
        // The target is rebuilt from nothing each run, so a file newly listed or deleted from the
        // sources does not linger in it, and the plain copy below never meets an existing file.
        deleteTree(to);
        int n = 0;
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Backslashes become slashes so that paths match the list's entries on Windows
                // too, where toString separates with a backslash.
                String rel = src.relativize(f).toString().replace('\\', '/');
                // Only exact file paths match; listing a directory leaves out none of the files
                // under it.
                if (out.contains(rel)) continue;
                Path d = to.resolve(rel);
                Files.createDirectories(d.getParent());
                Files.copy(f, d);
                n++;
            }
        }
        log("sources: " + n + " files in the build, " + out.size() + " left out");
    }

    // ------------------------------------------------------------------------------------
    static void prepare() throws Exception {
        Path out = Paths.get(req("out")).toAbsolutePath();
        Path gen = Paths.get(req("gen")).toAbsolutePath();
        Path manifest = Paths.get(req("manifest")).toAbsolutePath();
        Path appRes = Paths.get(req("res")).toAbsolutePath();
        String assets = opt("assets", null);
        String rJava = opt("r-java", null);
        Path classes = Paths.get(req("classes")).toAbsolutePath();
        Path testClasses = Paths.get(req("test-classes")).toAbsolutePath();
        String aapt = opt("aapt", "aapt");
        String framework = opt("framework", "/usr/share/android-framework-res/framework-res.apk");
        String pinMode = opt("pin", "strict"); // strict | warn | off
        // The anim swap stays on unless its option is given literally as false; verbose needs the
        // value true, which a bare --verbose gives.
        boolean swap = !"false".equals(opt("fix-anim-type", "true"));
        boolean verbose = "true".equals(opt("verbose", "false"));

        String appPackage = manifestPackage(manifest);
        List<Path> mainAars = readList(opt("aars", null));
        List<Path> testAars = new ArrayList<>(readList(opt("test-aars", null)));
        // An AAR named in both lists stays only on the main side, so its res and classes are
        // handled once; this needs the same path string in both files.
        testAars.removeAll(mainAars);
        Files.createDirectories(out);

        // 1+2. unpack and sanitize
        Map<Path, Path> dirs = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        for (Path aar : concat(mainAars, testAars)) {
            String n = aar.getFileName().toString().replaceAll("\\.aar$", "");
            String base = n; int k = 2;
            while (!used.add(n)) n = base + "-" + (k++);
            Path d = out.resolve("aar").resolve(n);
            unpack(aar, d);
            dirs.put(aar, d);
        }

        // 3. app res (+ public.xml)
        Path appResCopy = out.resolve("app-res");
        deleteTree(appResCopy);
        // Sanitizing and the generated public.xml work on this fresh copy, never on the app's own
        // res; without a res directory aapt still gets an empty folder to pass with -S.
        if (Files.isDirectory(appRes)) copyTree(appRes, appResCopy); else Files.createDirectories(appResCopy);
        sanitize(appResCopy);
        // null when --r-java is absent or names no file; null then skips pinning and the pin
        // check, and lets the app R be generated from aapt's own ids.
        List<RSym> committed = rJava == null || !Files.exists(Paths.get(rJava)) ? null : parseRJava(Paths.get(rJava));
        List<Path> overlayRes = new ArrayList<>();
        List<String> libs = new ArrayList<>(); // packages of libraries with symbols
        Map<String, Path> libRtxt = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            Path d = dirs.get(aar);
            Path res = d.resolve("res");
            // Only main AARs whose res holds at least one entry become overlays, so test-only AARs
            // never add resources to the apk.
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) overlayRes.add(res);
            Path rtxt = d.resolve("R.txt");
            String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            // One library R per package: AARs without symbols, AARs declaring the app's own
            // package and later AARs of an already seen package are skipped, the first in --aars
            // order winning.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !pkg.equals(appPackage) && !libRtxt.containsKey(pkg))
                libRtxt.put(pkg, rtxt);
        }
        int animSwap = 0;
        Set<RSym> pinned = new LinkedHashSet<>();   // committed entries that public.xml pins
        if (committed != null && !"off".equals(pinMode)) {
            Map<String, String> defined = new HashMap<>();
            collectDefined(appResCopy, defined);
            for (Path r : overlayRes) collectDefined(r, defined);
            // Every committed id is pinned, since layouts can create ids with @+id where
            // collectDefined does not look; other types are pinned only when the app res or an
            // overlay defines them, and the rest are only counted as undefined in step 6.
            for (RSym s : committed) if (s.type.equals("id") || defined.containsKey(s.type + " " + s.name)) pinned.add(s);
            animSwap = swap ? freeTypeId(pinned) : 0;   // no anim pinned: aapt's own order, nothing to swap
            writePublicXml(pinned, defined, appResCopy.resolve("values").resolve("public.xml"), animSwap);
        }

        // 4. aapt
        Path apk = out.resolve("resources.ap_");
        Path rawGen = out.resolve("aapt-gen");
        deleteTree(rawGen);
        Files.createDirectories(rawGen);
        // -m writes R.java under package folders in -J, --auto-add-overlay lets an overlay add
        // resources the base res lacks, and -I links against the framework apk so android:
        // references resolve.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-S", appResCopy.toString()));
        for (Path r : overlayRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(Paths.get(assets).toAbsolutePath().toString()); }
        cmd.addAll(List.of("-J", rawGen.toString(), "--output-text-symbols", rawGen.toString(), "-F", apk.toString()));
        log("aapt: " + String.join(" ", cmd).replace(out.toString(), "$OUT"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's messages reach the console through inheritIO; a nonzero exit stops the run before
        // any R class or test property is written.
        if (p.waitFor() != 0) throw new RuntimeException("aapt failed");
        Path appRtxt = rawGen.resolve("R.txt");

        if (animSwap != 0) {
            // The apk and R.txt are swapped together so every later reader sees the committed
            // numbering, e.g. with a parking type of 0x0d an anim id built as 0x7f0d0002 reads
            // 0x7f010002 in both.
            ResTypeSwap.swap(apk, 0x7f, 0x01, animSwap);
            swapInRtxt(appRtxt, 0x01, animSwap);
            log("swapped type ids 0x01 (attr) and 0x" + Integer.toHexString(animSwap) + " (anim) in " + apk.getFileName() + " and R.txt");
        }

        // 5. R classes
        Map<String, String> values = new HashMap<>();
        Map<String, String> arrays = new HashMap<>();
        // values and arrays hold the app's final table keyed by "type name"; each library R.txt
        // below only says which symbols to write, so a library's R.anim.x gets the same value as
        // the app's.
        List<String[]> appSyms = readRtxt(appRtxt, values, arrays);
        deleteTree(gen);
        Files.createDirectories(gen);
        int nlib = 0, missing = 0;
        for (Map.Entry<String, Path> e : libRtxt.entrySet()) {
            Map<String, String> lv = new HashMap<>(), la = new HashMap<>();
            List<String[]> syms = readRtxt(e.getValue(), lv, la);
            missing += writeR(gen, e.getKey(), syms, values, arrays);
            nlib++;
        }
        // With a committed app R no app R.java is generated, and the sources compile against the
        // committed one.
        if (committed == null) writeR(gen, appPackage, appSyms, values, arrays);
        log("wrote R.java for " + nlib + " library packages" + (committed == null ? " and " + appPackage : " (app R is committed)")
                + (missing > 0 ? "; left out " + missing + " symbols of library R.txt files that the merged table lacks"
                   + " (the libraries were built against other versions of their dependencies)" : ""));

        // 6. pin check
        if (committed != null && !"off".equals(pinMode)) {
            int bad = 0;
            List<String> undefined = new ArrayList<>();
            for (RSym s : committed) {
                String v = values.get(s.type + " " + s.name);
                // A symbol that aapt gave no value and that was never pinned counts as undefined:
                // it is listed but cannot fail the run.
                if (v == null && !pinned.contains(s)) { undefined.add("R." + s.type + "." + s.name); continue; }
                // a defined entry that is not pinned (collectDefined missed it) fails here too
                if (v == null || Long.decode(v).intValue() != s.value) {
                    // Only the first 20 mismatches are printed, but bad still counts all of them
                    // for the summary and the strict failure.
                    if (bad++ < 20) System.out.println("[android-res] id mismatch: R." + s.type + "." + s.name + " committed=0x"
                            + Integer.toHexString(s.value) + " aapt=" + v + (pinned.contains(s) ? "" : " (not pinned)"));
                }
            }
            // checked covers the entries aapt gave a value plus the pinned ones it did not.
            int checked = committed.size() - undefined.size();
            log(bad == 0 ? "all " + checked + " ids of the committed R.java that res defines kept their values"
                    : bad + " of " + checked + " committed ids differ");
            Path list = out.resolve("r-undefined.txt");
            // The list is rewritten on every run that checks, empty when every committed entry is
            // defined.
            Files.write(list, undefined);
            log(undefined.size() + " of " + committed.size() + " committed R entries not defined by any res yet (not pinned), "
                    + (verbose ? "listed below" : "list in " + list));
            if (verbose) undefined.forEach(u -> System.out.println("  " + u));
            // Only strict stops the build; warn prints the same mismatches and goes on.
            if (bad > 0 && "strict".equals(pinMode)) throw new RuntimeException("committed R.java ids not kept");
        }

        // 7. classes
        int nj = 0;
        // All main jars unpack into one classes folder with replace, so a class file present in
        // two AARs comes from the later one.
        for (Path aar : mainAars) nj += extractJars(dirs.get(aar), classes, false);
        // test-only AARs (androidx.test:monitor of Robolectric) are built by newer Kotlin: leave
        // their .kotlin_module out, kotlinc 1.7 cannot read it (no top-level functions needed from them)
        for (Path aar : testAars) nj += extractJars(dirs.get(aar), testClasses, true);
        log("extracted " + nj + " jars from " + (mainAars.size() + testAars.size()) + " AARs");

        // 8. Robolectric build-system properties
        Path props = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        // Robolectric reads these keys from the test class path; the values are the absolute paths
        // computed above, so the tests use this run's manifest and resource apk.
        Files.writeString(props, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    // ---------------------------------------------------------------- AARs
    static void unpack(Path aar, Path d) throws IOException {
        Path stamp = d.resolve(".unpacked");
        // An AAR no newer than its stamp is neither unpacked nor sanitized again; a newer AAR file
        // wipes and refills the whole folder.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) return;
        deleteTree(d);
        Files.createDirectories(d);
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path f = d.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target folder, such as ../x, are
                // skipped.
                if (!f.startsWith(d)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path res = d.resolve("res");
        if (Files.isDirectory(res)) sanitize(res);
        // The stamp is written last, so an unpack or sanitize cut off midway leaves none and is
        // redone on the next run.
        Files.writeString(stamp, aar.toString());
    }

    /**
     * Matches only an id element whose sole attribute is name, self-closed or with an empty body,
     * e.g. <id name="x"/> becomes <item type="id" name="x"/>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * The two patterns cover both orders of format and name, but only when they are the first two
     * attributes; the text after name is kept, so <attr name="android:text" format="string"/>
     * becomes <attr name="android:text"/>.
     */
    static final Pattern ANDROID_ATTR_FMT1 = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"");
    static final Pattern ANDROID_ATTR_FMT2 = Pattern.compile("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");

    /** AAPT2-isms that aapt v1 rejects. */
    static void sanitize(Path res) throws IOException {
        relocateNavigation(res);
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // The parent folder's name picks the rewrite: values and values-QUALIFIER files
                // get the element rewrites, files in every other folder get the id-reference one.
                String dir = f.getParent().getFileName().toString();
                String t = Files.readString(f, StandardCharsets.UTF_8), o = t;
                if (dir.startsWith("values")) {
                    t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");          // <id name=x/>
                    t = ANDROID_ATTR_FMT1.matcher(t).replaceAll("<attr name=\"$1\"");            // format on android: attr
                    t = ANDROID_ATTR_FMT2.matcher(t).replaceAll("<attr name=\"$1\"");
                } else {
                    // Every "@id/ right after a quote becomes "@+id/, so aapt v1 creates an id at
                    // its first use even when the file declaring it compiles later; for an id that
                    // already exists, @+id reuses it.
                    t = t.replace("\"@id/", "\"@+id/");                                           // forward id references
                }
                // Unchanged files are not written, so their timestamps stay as they were.
                if (!t.equals(o)) Files.writeString(f, t, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * aapt v1 knows no res/navigation: move each graph to res/xml/navigation__NAME.xml and
     * declare navigation/NAME as an alias of it, so R.navigation.NAME and @navigation/NAME still
     * work (Resources.getXml follows the reference).
     */
    static void relocateNavigation(Path res) throws IOException {
        List<Path> navDirs;
        try (Stream<Path> s = Files.list(res)) {
            // Takes navigation and navigation-QUALIFIER folders; q keeps the suffix, so
            // res/navigation-v21/main.xml moves to xml-v21/navigation__main.xml with its alias in
            // values-v21/navigation_aliases.xml.
            navDirs = s.filter(d -> Files.isDirectory(d) && d.getFileName().toString().matches("navigation(-.*)?"))
                       .collect(Collectors.toList());
        }
        for (Path nd : navDirs) {
            String q = nd.getFileName().toString().substring("navigation".length());
            Path xmlDir = res.resolve("xml" + q);
            Files.createDirectories(xmlDir);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            List<Path> files;
            // Sorting keeps the alias file's order the same from run to run.
            try (Stream<Path> s = Files.list(nd)) { files = s.sorted().collect(Collectors.toList()); }
            for (Path f : files) {
                String n = f.getFileName().toString().replaceAll("\\.xml$", "");
                Files.move(f, xmlDir.resolve("navigation__" + n + ".xml"), StandardCopyOption.REPLACE_EXISTING);
                sb.append("  <item type=\"navigation\" name=\"").append(n).append("\">@xml/navigation__").append(n).append("</item>\n");
            }
            sb.append("</resources>\n");
            Path values = res.resolve("values" + q);
            Files.createDirectories(values);
            Files.writeString(values.resolve("navigation_aliases.xml"), sb.toString());
            // Every entry has been moved out by now; the delete would throw on a folder that still
            // held something.
            Files.delete(nd);
        }
    }

    static int extractJars(Path d, Path dest, boolean dropKotlinModules) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first and libs jars follow in name order; since all unpack into one
        // tree with replace, a class in a later jar wins.
        if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
        Path libs = d.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        for (Path j : jars) {
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(j)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    // Each jar's manifest is skipped, so none of them lands in the class folder.
                    if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                    if (dropKotlinModules && e.getName().endsWith(".kotlin_module")) continue;
                    Path f = dest.resolve(e.getName()).normalize();
                    // As in unpack, entries that would land outside dest are skipped.
                    if (!f.startsWith(dest)) continue;
                    Files.createDirectories(f.getParent());
                    Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Counts jars found, not files written; a jar whose entries were all skipped still counts.
        return jars.size();
    }

    // ---------------------------------------------------------------- R.java / public.xml
    static class RSym {
        /**
         * One int field of an R class: type is the inner class name, value the resource id laid
         * out as 0xPPTTEEEE, that is package, type and entry.
         */
        String type, name; int value;
        RSym(String t, String n, int v) { type = t; name = n; value = v; }
    }

    static List<RSym> parseRJava(Path f) throws IOException {
        List<RSym> out = new ArrayList<>();
        Pattern cls = Pattern.compile("^\\s*public static (?:final )?class (\\w+)");
        // Both patterns look at line starts only, so each class header or field must begin its own
        // line; int[] fields never match the field pattern.
        Pattern fld = Pattern.compile("^\\s*public static (?:final )?int (\\w+)\\s*=\\s*([0-9xXa-fA-F]+)\\s*;");
        String type = null;
        for (String line : Files.readAllLines(f)) {
            Matcher m = cls.matcher(line);
            if (m.find()) { type = m.group(1); continue; }
            m = fld.matcher(line);
            // Fields of styleable are index constants, not resource ids, so they are dropped;
            // Long.decode accepts both hex and decimal constants.
            if (m.find() && type != null && !type.equals("styleable"))
                out.add(new RSym(type, m.group(1), Long.decode(m.group(2)).intValue()));
        }
        return out;
    }

    /**
     * Matches opening tags that carry attributes; a tag without attributes, or one whose attribute
     * values contain >, is missed.
     */
    static final Pattern VALUES_TAG = Pattern.compile("<([\\w-]+)\\s([^>]*)>");
    /**
     * The lookbehind keeps android:name or xname from being read as name.
     */
    static final Pattern NAME_ATTR = Pattern.compile("(?<![\\w:])name\\s*=\\s*[\"']([^\"']+)[\"']");
    static final Pattern TYPE_ATTR = Pattern.compile("(?<![\\w:])type\\s*=\\s*[\"']([^\"']+)[\"']");

    /**
     * What a res tree defines, "type name" in R's spelling ('.' as '_') -> the name as res spells it:
     * res/TYPE[-qualifiers]/NAME.ext, and in values[-qualifiers]/*.xml the elements with a name
     * (string-array and integer-array are arrays, item needs type=; a declare-styleable is no R type).
     */
    static void collectDefined(Path res, Map<String, String> defined) throws IOException {
        // Depth 2 reaches only res/FOLDER/FILE; files lying directly in res and hidden files are
        // skipped.
        try (Stream<Path> s = Files.walk(res, 2)) {
            for (Path f : s.filter(x -> Files.isRegularFile(x) && !x.getParent().equals(res)
                    && !x.getFileName().toString().startsWith(".")).collect(Collectors.toList())) {
                // The folder name before its first '-' is the type and the file name before its
                // first dot is the entry, so drawable-hdpi/icon.9.png defines drawable icon.
                String type = f.getParent().getFileName().toString().split("-")[0], file = f.getFileName().toString();
                if (!type.equals("values")) { String n = file.replaceAll("\\..*", ""); defined.put(type + " " + n, n); continue; }
                if (!file.endsWith(".xml")) continue;
                // Comments are stripped first so that commented-out resources define nothing.
                Matcher m = VALUES_TAG.matcher(Files.readString(f, StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", ""));
                while (m.find()) {
                    Matcher n = NAME_ATTR.matcher(m.group(2)), t = TYPE_ATTR.matcher(m.group(2));
                    // item counts only with a type= attribute, every tag ending in -array counts
                    // as array, and any other tag is its own type; the resources root has no name
                    // and adds nothing.
                    String tag = m.group(1), rt = tag.equals("item") ? (t.find() ? t.group(1) : null) : tag.endsWith("-array") ? "array" : tag;
                    // The key spells '.' as '_' the way R does, while the value keeps the res
                    // spelling that public.xml must use, e.g. style Theme.App gives key "style
                    // Theme_App" and value Theme.App.
                    if (rt != null && n.find()) defined.put(rt + " " + n.group(1).replace('.', '_'), n.group(1));
                }
            }
        }
    }

    /** A type id that the pinned entries do not use (anim is parked there, then swapped with attr). */
    static int freeTypeId(Collection<RSym> committed) {
        // Returns 0 unless some pinned entry other than attr has type byte 0x01; then the lowest
        // type id from 2 that no pinned entry uses, e.g. pinned types 0x01 to 0x0c give 0x0d.
        Set<Integer> usedTypes = new HashSet<>();
        boolean animAt1 = false;
        for (RSym s : committed) {
            usedTypes.add((s.value >> 16) & 0xff);
            if (((s.value >> 16) & 0xff) == 1 && !s.type.equals("attr")) animAt1 = true;
        }
        if (!animAt1) return 0;
        for (int t = 2; t < 0xff; t++) if (!usedTypes.contains(t)) return t;
        throw new IllegalStateException("no free type id");
    }

    static void writePublicXml(Collection<RSym> committed, Map<String, String> defined, Path f, int animSwap) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from the committed R.java -->\n<resources>\n");
        for (RSym s : committed)   // ids are made by @+id only while XML files compile, after public ids are checked
            if (s.type.equals("id")) sb.append("  <item type=\"id\" name=\"").append(s.name).append("\"/>\n");
        for (RSym s : committed) {
            int v = s.value;
            int t = (v >> 16) & 0xff;
            // Any pinned entry with type byte 0x01 is pinned at the parking type instead, e.g.
            // with animSwap 0x0d, 0x7f010003 is written as 0x7f0d0003; the swap after aapt moves
            // it back to 0x01.
            if (t == 1 && animSwap != 0) v = (v & 0xff00ffff) | (animSwap << 16);
            // Uses the res spelling where known, so Theme_App is pinned as Theme.App; entries not
            // in defined keep their R name.
            String name = defined.getOrDefault(s.type + " " + s.name, s.name);
            sb.append("  <public type=\"").append(s.type).append("\" name=\"").append(name)
              .append("\" id=\"0x").append(String.format("%08x", v)).append("\"/>\n");
        }
        sb.append("</resources>\n");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    /** R.txt: "int type name 0x7f..." and "int[] styleable Name { 0x.., 0x.. }". */
    static List<String[]> readRtxt(Path f, Map<String, String> values, Map<String, String> arrays) throws IOException {
        List<String[]> syms = new ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            // Splitting into at most four parts keeps a styleable's brace list as one value with
            // its spaces; shorter lines are skipped.
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            syms.add(p);
            // A repeated type and name keeps the last value.
            if (p[0].equals("int")) values.put(p[1] + " " + p[2], p[3]);
            else arrays.put(p[1] + " " + p[2], p[3]);
        }
        return syms;
    }

    static void swapInRtxt(Path f, int a, int b) throws IOException {
        // Matches app-package ids in lowercase hex, styleable lists included; each match is
        // changed once, so a swapped type is never swapped back, e.g. with 0x01 and 0x0d,
        // 0x7f010002 becomes 0x7f0d0002 and 0x7f0d0005 becomes 0x7f010005.
        Pattern id = Pattern.compile("0x7f([0-9a-f]{2})([0-9a-f]{4})");
        String t = Files.readString(f);
        Matcher m = id.matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int ty = Integer.parseInt(m.group(1), 16);
            if (ty == a) ty = b; else if (ty == b) ty = a;
            m.appendReplacement(sb, String.format("0x7f%02x%s", ty, m.group(2)));
        }
        m.appendTail(sb);
        Files.writeString(f, sb.toString());
    }

    /** Writes PKG.R with the given symbols, values from the app's table; returns how many it left out. */
    static int writeR(Path gen, String pkg, List<String[]> syms, Map<String, String> values, Map<String, String> arrays)
            throws IOException {
        // TreeMap sorts the inner classes by type name so equal input writes an equal file; fields
        // keep R.txt order.
        Map<String, StringBuilder> byType = new TreeMap<>();
        int missing = 0;
        for (String[] s : syms) {
            boolean arr = s[0].equals("int[]");
            String v = (arr ? arrays : values).get(s[1] + " " + s[2]);
            // A symbol missing from the app table is left out and counted, so library code using
            // it fails to compile instead of reading another value.
            if (v == null) { missing++; continue; }
            byType.computeIfAbsent(s[1], x -> new StringBuilder())
                  .append("    public static final ").append(s[0]).append(' ').append(s[2]).append(" = ").append(v).append(";\n");
        }
        StringBuilder sb = new StringBuilder("/* generated by AndroidRes from aapt's R.txt */\npackage " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet())
            sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        sb.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
        return missing;
    }

    // ---------------------------------------------------------------- Kotlin compiler plugins
    /**
     * The kotlin-android-extensions and kotlin-parcelize-compiler jars on Maven Central are built
     * for kotlin-compiler-embeddable (IntelliJ classes shaded to org.jetbrains.kotlin.com.intellij);
     * kotlin-maven-plugin runs kotlin-compiler, whose IntelliJ classes are not shaded. Rewrites the
     * class files' constant pools back to com.intellij (what kotlinc's own lib/ jars contain):
     * DIR/NAME.jar -> DIR/unshaded/NAME.jar.
     */
    static void unshadeDir(Path dir) throws IOException {
        Path outDir = dir.resolve("unshaded");
        Files.createDirectories(outDir);
        List<Path> jars;
        try (Stream<Path> s = Files.list(dir)) { jars = s.filter(f -> f.toString().endsWith(".jar")).collect(Collectors.toList()); }
        for (Path in : jars) {
            Path out = outDir.resolve(in.getFileName());
            // An output jar at least as new as its input is kept, so a rerun rewrites only changed
            // jars; unshaded itself is not scanned because Files.list does not descend.
            if (Files.exists(out) && Files.getLastModifiedTime(out).compareTo(Files.getLastModifiedTime(in)) >= 0) continue;
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(in)));
                 ZipOutputStream o = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    byte[] b = z.readAllBytes();
                    if (e.getName().endsWith(".class")) b = unshadeClass(b);
                    // Every entry is copied and only class files are rewritten; the new entries
                    // carry just the name, so times and compression method of the input are not
                    // kept.
                    o.putNextEntry(new ZipEntry(e.getName()));
                    o.write(b);
                    o.closeEntry();
                }
            }
            log("unshaded " + in.getFileName());
        }
    }

    static final byte[][] FROM = { "org/jetbrains/kotlin/com/intellij/".getBytes(), "org.jetbrains.kotlin.com.intellij.".getBytes() };
    static final byte[][] TO = { "com/intellij/".getBytes(), "com.intellij.".getBytes() };

    /**
     * Copies a class file while rewriting only its Utf8 constants (tag 1); class names,
     * descriptors and signatures all live there, so this renames every reference. The pool keeps
     * its entry count, so no index elsewhere changes and the rest is copied unchanged.
     */
    static byte[] unshadeClass(byte[] c) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(c));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(c.length);
        DataOutputStream out = new DataOutputStream(bo);
        // Magic, minor and major version pass through.
        out.writeInt(in.readInt()); out.writeShort(in.readUnsignedShort()); out.writeShort(in.readUnsignedShort());
        int n = in.readUnsignedShort();
        out.writeShort(n);
        // Pool indexes run from 1 to count - 1.
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // Each Utf8 entry gets its length rewritten from the replaced bytes; the prefixes
                // are ASCII, so matching on the modified UTF-8 bytes is exact.
                case 1: { byte[] u = new byte[in.readUnsignedShort()]; in.readFully(u); u = replaceAll(u);
                          out.writeShort(u.length); out.write(u); break; }
                case 3: case 4: out.writeInt(in.readInt()); break;
                // Long and double constants take two pool slots, hence the extra i++.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                // Each case copies exactly that tag's payload, keeping the stream aligned; an
                // unknown tag aborts rather than misreading the rest.
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException("constant pool tag " + tag);
            }
        }
        // Fields, methods and attributes refer to constants only by index, so they are copied byte
        // for byte.
        in.transferTo(out);
        return bo.toByteArray();
    }

    /**
     * Replaces every non-overlapping match left to right, slash form first and dotted second, and
     * returns the input array when nothing matched, e.g.
     * org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes com/intellij/psi/PsiElement.
     */
    static byte[] replaceAll(byte[] u) {
        for (int k = 0; k < FROM.length; k++) {
            byte[] f = FROM[k], t = TO[k];
            ByteArrayOutputStream o = null;
            int last = 0;
            for (int i = 0; i + f.length <= u.length; i++) {
                // The first-byte test rules out most positions before the full compare.
                if (u[i] == f[0] && Arrays.equals(u, i, i + f.length, f, 0, f.length)) {
                    if (o == null) o = new ByteArrayOutputStream(u.length);
                    o.write(u, last, i - last); o.write(t, 0, t.length);
                    // The cursor jumps past the match, and last marks where the next unchanged run
                    // of bytes starts.
                    i += f.length - 1; last = i + 1;
                }
            }
            if (o != null) { o.write(u, last, u.length - last); u = o.toByteArray(); }
        }
        return u;
    }

    // ---------------------------------------------------------------- misc
    static String manifestPackage(Path m) throws IOException {
        // Takes the first package="..." anywhere in the file without parsing the XML; a manifest
        // without one stops the run.
        Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
        if (!x.find()) throw new IllegalStateException("no package in " + m);
        return x.group(1);
    }

    static List<Path> readList(String f) throws IOException {
        if (f == null || !Files.exists(Paths.get(f))) return List.of();
        String t = Files.readString(Paths.get(f)).trim();
        if (t.isEmpty()) return List.of();
        // Accepts the ':'-separated class path form or one path per line, keeps only .aar entries
        // in first-seen order and drops repeats, e.g. a.jar:b.aar:b.aar gives [b.aar].
        return Arrays.stream(t.split("[:\n]")).map(String::trim).filter(s -> s.endsWith(".aar"))
                .map(Paths::get).distinct().collect(Collectors.toList());
    }

    static <T> List<T> concat(List<T> a, List<T> b) { List<T> r = new ArrayList<>(a); r.addAll(b); return r; }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order lists each directory after its contents, so it is empty by the
            // time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so a file's parent already exists
            // when it is copied; resolving the relative path as a string works across file
            // systems.
            for (Path p : s.collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

/**
 * Swaps two type ids of one package in a compiled resources apk: the resource table (type string
 * order, typeSpec/type chunk ids, every reference value, bag keys and parents) and every compiled
 * XML file (resource map and attribute values). aapt v1 insists that attr is type 0x01; AAPT2
 * builds, whose R.java we want to keep, put anim there.
 */
class ResTypeSwap {
    /**
     * Set by swap before any rewriting and read by every method below, so calls to swap must not
     * overlap.
     */
    static int pkgId, ta, tb;

    /**
     * Exchanges types ta and tb in ids of package pkgId and leaves all others, e.g. with 0x01 and
     * 0x0d, 0x7f010004 becomes 0x7f0d0004 while framework 0x01010000 and 0x7f020004 stay.
     */
    static int swapId(int id) {
        if (((id >>> 24) & 0xff) != pkgId) return id;
        int t = (id >> 16) & 0xff;
        if (t == ta) t = tb; else if (t == tb) t = ta; else return id;
        return (id & 0xff00ffff) | (t << 16);
    }

    static void swap(Path apk, int pkg, int a, int b) throws IOException {
        pkgId = pkg; ta = a; tb = b;
        // Writes a sibling .tmp and moves it over the apk only after every entry is written, so a
        // failure midway leaves the apk as it was.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile zin = new ZipFile(apk.toFile());
             ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            for (ZipEntry e : Collections.list(zin.entries())) {
                byte[] data = zin.getInputStream(e).readAllBytes();
                // Both rewriters edit data in place without changing its length, so offsets and
                // entry sizes stay valid.
                if (e.getName().equals("resources.arsc")) fixTable(data);
                else if (e.getName().endsWith(".xml") && isBinaryXml(data)) fixXml(data);
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                // ZipOutputStream needs size and CRC before a STORED entry is written; deflated
                // entries are compressed anew.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    o.setSize(data.length); o.setCompressedSize(data.length); o.setCrc(crc.getValue());
                }
                zout.putNextEntry(o);
                zout.write(data);
                zout.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Little-endian reads, as every chunk of the binary resource formats is laid out.
     */
    static int u16(byte[] d, int o) { return (d[o] & 0xff) | (d[o + 1] & 0xff) << 8; }
    static int u32(byte[] d, int o) { return u16(d, o) | u16(d, o + 2) << 16; }
    static void w32(byte[] d, int o, int v) { d[o] = (byte) v; d[o + 1] = (byte) (v >> 8); d[o + 2] = (byte) (v >> 16); d[o + 3] = (byte) (v >> 24); }

    /**
     * A first chunk of type RES_XML_TYPE (0x0003) marks compiled XML.
     */
    static boolean isBinaryXml(byte[] d) { return d.length > 8 && u16(d, 0) == 0x0003; }

    /** Res_value at o: size(2) res0(1) dataType(1) data(4). */
    static void fixValue(byte[] d, int o) {
        int type = d[o + 3] & 0xff;
        // TYPE_REFERENCE 1, TYPE_ATTRIBUTE 2, TYPE_DYNAMIC_REFERENCE 7, TYPE_DYNAMIC_ATTRIBUTE 8
        if (type == 1 || type == 2 || type == 7 || type == 8) w32(d, o + 4, swapId(u32(d, o + 4)));
    }

    static void fixTable(byte[] d) {
        // Top-level chunks follow the table header and are stepped over by their own size; only
        // package chunks (0x0200) are rewritten, and the global string pool stays as it is.
        int headerSize = u16(d, 2);
        int size = u32(d, 4);
        for (int o = headerSize; o < size; ) {
            int type = u16(d, o), hs = u16(d, o + 2), cs = u32(d, o + 4);
            if (type == 0x0200) fixPackage(d, o, hs, cs);
            o += cs;
        }
    }

    static void fixPackage(byte[] d, int p, int hs, int cs) {
        int id = u32(d, p + 8);
        // Packages other than pkgId are left alone.
        if (id != pkgId) return;
        // typeStrings sits after the chunk header, the id and the 128 UTF-16 chars of the name (8
        // + 4 + 256 bytes), and is relative to the package chunk.
        int typeStrings = p + u32(d, p + 8 + 4 + 256);
        // swap the two type names: string pool offsets array entries ta-1 and tb-1
        int spHs = u16(d, typeStrings + 2);
        int count = u32(d, typeStrings + 8);
        int offs = typeStrings + spHs;
        // Type id N is named by string N - 1 of the type pool, so exchanging the two offsets
        // renames the types; e.g. 0x01 and 0x0d exchange offsets 0 and 12.
        if (ta - 1 < count && tb - 1 < count) {
            int x = u32(d, offs + 4 * (ta - 1)), y = u32(d, offs + 4 * (tb - 1));
            w32(d, offs + 4 * (ta - 1), y); w32(d, offs + 4 * (tb - 1), x);
        } else throw new IllegalStateException("type ids beyond type string pool");
        for (int o = p + hs; o < p + cs; ) {
            int type = u16(d, o), chs = u16(d, o + 2), ccs = u32(d, o + 4);
            if (type == 0x0202 || type == 0x0201) { // typeSpec / type: id is the first byte after the chunk header
                int t = d[o + 8] & 0xff;
                if (t == ta) d[o + 8] = (byte) tb; else if (t == tb) d[o + 8] = (byte) ta;
            }
            // Only type chunks hold entries; typeSpec holds configuration flags.
            if (type == 0x0201) fixType(d, o, chs, ccs);
            o += ccs;
        }
    }

    static void fixType(byte[] d, int o, int hs, int cs) {
        // flags is byte 9 (0x01 means sparse), entryCount lies at 12 and entriesStart at 16,
        // relative to the chunk.
        int flags = d[o + 9] & 0xff;
        int entryCount = u32(d, o + 12);
        int entriesStart = o + u32(d, o + 16);
        boolean sparse = (flags & 0x01) != 0;
        for (int i = 0; i < entryCount; i++) {
            int off;
            // A sparse entry is an index and an offset, both u16, the offset in 4-byte units.
            if (sparse) off = u16(d, o + hs + 4 * i + 2) * 4;
            else { off = u32(d, o + hs + 4 * i); if (off == -1) continue; }
            int e = entriesStart + off;
            int esize = u16(d, e), eflags = u16(d, e + 2);
            if ((eflags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
                // A map entry is size, flags, key, parent and count, then count items of 12 bytes
                // each: an attr id and a Res_value.
                w32(d, e + 8, swapId(u32(d, e + 8)));      // parent
                int n = u32(d, e + 12);
                int m = e + esize;
                for (int j = 0; j < n; j++, m += 12) {
                    w32(d, m, swapId(u32(d, m)));           // name (attr id)
                    fixValue(d, m + 4);
                }
            } else {
                // A plain entry's Res_value follows its header, whose size is esize.
                fixValue(d, e + esize);
            }
        }
    }

    static void fixXml(byte[] d) {
        int size = u32(d, 4);
        for (int o = u16(d, 2); o < size; ) {
            int type = u16(d, o), hs = u16(d, o + 2), cs = u32(d, o + 4);
            // The resource map lists the attr ids of attribute names, which must follow the
            // renumbered attr type.
            if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE
                for (int i = o + hs; i < o + cs; i += 4) w32(d, i, swapId(u32(d, i)));
            } else if (type == 0x0102) { // START_ELEMENT
                int ext = o + hs;
                // attributeStart, attributeSize and attributeCount lie 8, 10 and 12 bytes into the
                // element extension; each attribute's typed value sits 12 bytes in, after
                // namespace, name and raw value.
                int attrStart = u16(d, ext + 8), attrSize = u16(d, ext + 10), attrCount = u16(d, ext + 12);
                for (int i = 0; i < attrCount; i++) fixValue(d, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) { // CDATA
                // A CDATA chunk's typed value follows its 4-byte data index.
                fixValue(d, o + hs + 4);
            }
            o += cs;
        }
    }
}
