/*
 * Reads the dependency listing in target/android/aars.txt and unpacks each listed AAR once under
 * target/android/aars. It then copies the AAR's jars into target/classes, or into
 * target/test-classes for test scope, and collects its manifest, package name and res folder. The
 * library manifests are merged into src/main/AndroidManifest.xml, and the library res folders are
 * rewritten into a form aapt v1 accepts. aapt then links all resources against the framework
 * package, writing resources.ap_, R.txt and the R sources. R.txt is only read after aapt exits,
 * and checkIds throws if any id in the hand-written R.java differs from it. All relative paths
 * assume the project root as working directory.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * The Android part of the Maven build, in place of the Android Gradle plugin. Run by exec-maven-plugin
 * as {@code java build/AndroidBuild.java target}, after maven-dependency-plugin listed the AARs:
 * unpacks each AAR's classes onto the class path of its scope, merges the library manifests into
 * the app's, links the resources with Debian's aapt (R classes for the libraries too) and checks
 * that the hand-written R.java matches the linked table.
 */
public class AndroidBuild {
    /**
     * Only resolves through getAttributeNS because parse builds namespace-aware documents.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Left out of --extra-packages, substituted for ${applicationId} in the merged manifest, and
     * used to find aapt's R.java for the app.
     */
    static final String PACKAGE = "br.com.brarimex.vehicle";
    /**
     * Passed to aapt as -I, so this framework package must exist on the build machine.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Library values that name android: attributes newer than the API 29 framework aapt links against. */
    static final Pattern TOO_NEW = Pattern.compile("android:(lStar|windowSplashScreen\\w*|fontVariationSettings|ttcIndex|windowLayoutInDisplayCutoutMode|dialogCornerRadius|fontProviderSystemFontFamily)");

    /**
     * name is group-artifact-version and names the unpack and sanitized-res directories; scope is
     * the Maven scope that picks the class output folder.
     */
    record Aar(String name, String scope, Path file) {}

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path android = target.resolve("android");
        Path unpacked = android.resolve("aars");
        List<Aar> aars = new ArrayList<>();
        // For a line such as "   androidx.core:core:aar:1.9.0:compile:/r/core-1.9.0.aar" the
        // groups give name androidx.core-core-1.9.0, scope compile and the path; non-AAR lines do
        // not match.
        Matcher m = Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:([^:]+):(\\w+):(.+\\.aar)").matcher("");
        for (String line : Files.readAllLines(android.resolve("aars.txt"))) {
            // Lines that do not match, such as headers or jar dependencies, are skipped.
            if (m.reset(line).find()) aars.add(new Aar(m.group(1) + "-" + m.group(2) + "-" + m.group(3), m.group(4), Paths.get(m.group(5))));
        }
        List<String> packages = new ArrayList<>();
        List<Document> manifests = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Aar aar : aars) {
            Path dir = unpacked.resolve(aar.name());
            // An existing unpack directory is reused as it is, so a rerun skips the unzip.
            if (!Files.exists(dir)) unzip(aar.file(), dir, null);
            // Only the scope "test" goes to test-classes; every other scope lands in classes.
            Path classes = target.resolve(aar.scope().equals("test") ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // Each jar's own MANIFEST.MF is left out; other entries overwrite same-named files
            // from earlier jars.
            for (Path jar : jars) unzip(jar, classes, "META-INF/MANIFEST.MF");
            // Every AAR must contain AndroidManifest.xml; parse throws otherwise.
            Document manifest = parse(dir.resolve("AndroidManifest.xml"));
            manifests.add(manifest);
            packages.add(manifest.getDocumentElement().getAttribute("package"));
            Path res = dir.resolve("res");
            // A res folder is only linked when it holds at least one regular file.
            if (Files.isDirectory(res) && !isEmpty(res)) resDirs.add(sanitize(res, android.resolve("res").resolve(aar.name())));
        }
        Path merged = android.resolve("AndroidManifest.xml");
        // The merged manifest is what aapt links with -M.
        mergeManifests(Paths.get("src/main/AndroidManifest.xml"), manifests, merged);

        Path gen = target.resolve("generated-sources/aapt");
        // Cleared first so R classes of libraries no longer listed do not stay behind.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes sources into package folders under -J; --auto-add-overlay lets the library -S
        // folders add resources rather than only override; --extra-packages makes an R class for
        // each library package, joined by ':'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", FRAMEWORK, "-F", android.resolve("resources.ap_").toString(),
                "-J", gen.toString(), "--output-text-symbols", android.toString(),
                "--extra-packages", packages.stream().distinct().filter(p -> !p.equals(PACKAGE)).collect(Collectors.joining(":")),
                "-S", "src/main/res"));
        // aapt gives the leftmost -S folder precedence, so src/main/res wins over the library
        // copies.
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        Files.createDirectories(android.resolve("assets"));
        // inheritIO sends aapt's output to the Maven log; a non-zero exit stops the build here.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's own R stays the hand-written src/main/java one; aapt's copy is kept only for comparison.
        Path appR = gen.resolve(PACKAGE.replace('.', '/')).resolve("R.java");
        // Taken out of the generated sources so two R classes with the same name are never
        // compiled.
        Files.move(appR, android.resolve("R.java"), StandardCopyOption.REPLACE_EXISTING);
        // Every Manifest.java aapt wrote, in any package folder, is deleted, so only R classes
        // remain generated.
        try (Stream<Path> s = Files.walk(gen)) { for (Path p : s.filter(p -> p.getFileName().toString().equals("Manifest.java")).toList()) Files.delete(p); }
        // Runs last because R.txt exists only after aapt succeeded.
        checkIds(Paths.get("src/main/java", PACKAGE.replace('.', '/'), "R.java"), android.resolve("R.txt"));
    }

    /** Every field of the hand-written R.java must carry the id the linked table gives its resource. */
    static void checkIds(Path handWritten, Path symbols) throws IOException {
        // R.txt lines look like "int string app_name 0x7f0b0001"; only four-part int lines are
        // kept, so int[] styleable lines are skipped. The key becomes "string.app_name".
        Map<String, String> linked = new HashMap<>();
        for (String line : Files.readAllLines(symbols)) {
            String[] parts = line.split(" ");
            if (parts.length == 4 && parts[0].equals("int")) linked.put(parts[1] + "." + parts[2], parts[3].toLowerCase());
        }
        List<String> drift = new ArrayList<>();
        String type = null;
        // Only hex int fields are checked; the nested class line sets the type used for the fields
        // below it.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (0x[0-9A-Fa-f]+);");
        for (String line : Files.readAllLines(handWritten)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // type stays the last class name seen until the next class line.
            if (c.find()) type = c.group(1);
            else if (f.find() && !f.group(2).toLowerCase().equals(linked.get(type + "." + f.group(1)))) {
                drift.add(type + "." + f.group(1) + " " + f.group(2) + " linked as " + linked.get(type + "." + f.group(1)));
            }
        }
        // All mismatches are collected first, so one run lists every drifted id.
        if (!drift.isEmpty()) throw new IllegalStateException("R.java ids drift from the linked resources:\n" + String.join("\n", drift));
    }

    static void mergeManifests(Path appManifest, List<Document> libraries, Path out) throws Exception {
        Document app = parse(appManifest);
        Element root = app.getDocumentElement();
        // Assumes the app manifest has an application element; library components are added under
        // the first one.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Map<String, Element> named = new HashMap<>();
        // Components are keyed by android:name, so a later library naming the same component
        // merges into it.
        for (Element e : children(application)) named.put(e.getAttributeNS(ANDROID, "name"), e);
        Set<String> permissions = new HashSet<>();
        // Seeded with the app's own permissions so a library cannot add a duplicate of one.
        for (Element e : children(root)) if (e.getTagName().equals("uses-permission")) permissions.add(e.getAttributeNS(ANDROID, "name"));
        for (Document library : libraries) {
            for (Element e : children(library.getDocumentElement())) {
                // Set.add is false for a name already seen, so each permission is inserted once,
                // placed before application.
                if (e.getTagName().equals("uses-permission") && permissions.add(e.getAttributeNS(ANDROID, "name"))) {
                    root.insertBefore(app.importNode(e, true), application);
                }
            }
            NodeList applications = library.getElementsByTagName("application");
            // A library without application contributes permissions only.
            if (applications.getLength() == 0) continue;
            for (Element e : children((Element) applications.item(0))) {
                String name = e.getAttributeNS(ANDROID, "name");
                Element existing = named.get(name);
                // A new component is deep-copied into the app document and registered, so later
                // libraries naming it merge into the copy; for an existing one only the children
                // are added and its attributes stay as first seen.
                if (existing == null) {
                    Element copy = (Element) app.importNode(e, true);
                    application.appendChild(copy);
                    named.put(name, copy);
                } else {
                    // The same component named by several libraries (the androidx.startup provider): keep
                    // one element with every library's meta-data.
                    for (Element child : children(e)) existing.appendChild(app.importNode(child, true));
                }
            }
        }
        // A default transformer writes the DOM as it stands, with no reformatting.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter text = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(text));
        Files.createDirectories(out.getParent());
        // The placeholder is replaced in the whole serialized text, wherever a library used it.
        Files.writeString(out, text.toString().replace("${applicationId}", PACKAGE));
    }

    /** A copy of a library's res in a form aapt v1 reads: aapt2's {@code <id name=…/>} rewritten, too-new attributes left out. */
    static Path sanitize(Path res, Path out) throws IOException {
        // Cleared so files removed from a library do not linger in the copy.
        deleteTree(out);
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                Path dest = out.resolve(res.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                // Only .xml files directly inside a values* folder, such as values-v21, are
                // rewritten; everything else is copied byte for byte.
                if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
                    // For example <id name="foo"/> becomes <item type="id" name="foo"/>.
                    String xml = Files.readString(p).replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
                    // Matches an item with text content, a name-only self-closing attr, or any
                    // self-closing item or attr; a match mentioning a TOO_NEW attribute is
                    // dropped, e.g. <item name="android:lStar">0.5</item>. quoteReplacement keeps
                    // $ and backslashes in kept text literal.
                    xml = Pattern.compile("<item name=\"[^\"]*\"[^>]*>[^<]*</item>|<attr name=\"[^\"]*\"\\s*/>|<(item|attr) [^>]*/>")
                            .matcher(xml).replaceAll(r -> TOO_NEW.matcher(r.group()).find() ? "" : Matcher.quoteReplacement(r.group()));
                    Files.writeString(dest, xml);
                } else {
                    // No overwrite option is needed because out was deleted above.
                    Files.copy(p, dest);
                }
            }
        }
        return out;
    }

    /**
     * Direct element children only, skipping text and comments, unlike getElementsByTagName which
     * searches all descendants.
     */
    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element e) list.add(e);
        return list;
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed for the getAttributeNS lookups in mergeManifests.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(file.toFile());
    }

    static boolean isEmpty(Path dir) throws IOException {
        // True for a tree holding only empty subdirectories as well.
        try (Stream<Path> s = Files.walk(dir)) { return s.noneMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dir, String skip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because the parent of every file is created below;
                // skip must equal the entry name exactly.
                if (e.isDirectory() || e.getName().equals(skip)) continue;
                Path dest = dir.resolve(e.getName()).normalize();
                Files.createDirectories(dest.getParent());
                // REPLACE_EXISTING lets a later archive overwrite an earlier one's file at the
                // same path.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        // Reverse order puts children before their parents, so each directory is empty when it is
        // deleted.
        try (Stream<Path> s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p); }
    }
}
