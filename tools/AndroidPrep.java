// Build step run by the pom (phase initialize): the part of an Android build that Maven lacks.
// - unpacks each AAR's classes (and libs/*.jar) into target/classes, test-only AARs into target/test-classes;
// - extracts each AAR's res/ and merges the AARs' manifests into the app's manifest;
// - runs Debian's aapt (v1) to make R for the app and every AAR package with resources, and the
//   binary resources (target/android/resources.ap_) that Robolectric loads;
// - compiles the R classes into target/classes;
// - clears target/build-src, which the pom then fills with the sources that are built.
// Usage: java tools/AndroidPrep.java <basedir> <target dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidPrep {
    /**
     * Both namespaces are matched through getAttributeNS and getNamespaceURI. This works only
     * because parse makes the builder namespace-aware.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        String frameworkRes = args[2];
        Path android = target.resolve("android"), aarRes = android.resolve("aar-res");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path gen = target.resolve("generated-sources/r");
        // The android, generated-R and build-src trees are wiped on each run, so resources or R
        // sources from an AAR that has since been dropped cannot survive. The classes folders are
        // only created, and unpacked files overwrite what is already there.
        deleteTree(android);
        deleteTree(gen);
        deleteTree(target.resolve("build-src"));
        Files.createDirectories(aarRes);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(gen);

        // TreeSet keeps the names sorted, so AARs are unpacked and merged in a fixed order. A
        // test-only AAR is one in aar/all but not in aar/main: for example, all {a, b, c} with
        // main {a, b} leaves {c}.
        Set<String> mainNames = new TreeSet<>(list(target.resolve("aar/main")));
        Set<String> testNames = new TreeSet<>(list(target.resolve("aar/all")));
        testNames.removeAll(mainNames);

        String appPackage = "kb2.soft.carexpenses";
        Document app = parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (String name : mainNames) {
            Path aar = target.resolve("aar/main").resolve(name);
            // The stem drops the four characters of ".aar", which list guarantees every name ends
            // with.
            String stem = name.substring(0, name.length() - 4);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackJar(zip, "classes.jar", classes);
                for (ZipEntry e : Collections.list(zip.entries()))
                    if (e.getName().startsWith("libs/") && e.getName().endsWith(".jar")) unpackJar(zip, e.getName(), classes);
                Path res = aarRes.resolve(stem);
                boolean hasRes = extractDir(zip, "res/", res.resolve("res"));
                ZipEntry rtxt = zip.getEntry("R.txt");
                // An AAR with no res files but a non-empty R.txt still needs its R class
                // generated. ZipEntry.getSize returns -1 when the size is unknown, which also
                // counts as non-empty here.
                boolean hasSymbols = rtxt != null && rtxt.getSize() != 0;
                ZipEntry me = zip.getEntry("AndroidManifest.xml");
                // Without a manifest the AAR contributes only classes. Its extracted res folder is
                // not passed to aapt and no package is recorded.
                if (me == null) continue;
                Document lib;
                try (InputStream in = zip.getInputStream(me)) { lib = parse(in); }
                String pkg = lib.getDocumentElement().getAttribute("package");
                if (hasRes) resDirs.add(res.resolve("res").toString());
                // Only a non-empty package with resources or symbols is given to aapt for an extra
                // R class.
                if ((hasRes || hasSymbols) && !pkg.isEmpty()) packages.add(pkg);
                merge(app, lib);
            }
        }
        // Test-only AARs add classes alone. Their resources and manifests are not used.
        for (String name : testNames) {
            try (ZipFile zip = new ZipFile(target.resolve("aar/all").resolve(name).toFile())) {
                unpackJar(zip, "classes.jar", testClasses);
            }
        }
        Path manifest = android.resolve("AndroidManifest.xml");
        // The substitution runs after merging, so placeholders coming from library manifests get
        // the app package too.
        String text = serialize(app).replace("${applicationId}", appPackage);
        Files.writeString(manifest, text);

        // With -m, aapt writes R sources under package directories inside -J. With
        // --auto-add-overlay, a later -S folder may add resources the earlier ones lack instead of
        // failing. -I supplies the framework resources to link against.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(),
                "-F", android.resolve("resources.ap_").toString()));
        // aapt already makes R for the manifest's own package, so that package is removed from the
        // extra list. The rest are joined with colons, as in "a.b:c.d".
        packages.remove(appPackage);
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Path appRes = base.resolve("src/main/res");
        // The app's res folder is passed before the AAR folders, so aapt gives its resources
        // precedence over theirs.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // aapt's output goes straight to the build log, and a non-zero exit stops the build before
        // any R is compiled.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<File> rFiles = new ArrayList<>();
        // The walk gathers one R.java per package directory that aapt wrote.
        try (var s = Files.walk(gen)) { s.filter(f -> f.toString().endsWith(".java")).forEach(f -> rFiles.add(f.toFile())); }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            // The R classes are compiled into target/classes, next to the classes unpacked from
            // the AARs.
            boolean ok = javac.getTask(null, fm, null, List.of("-nowarn", "--release", "17", "-d", classes.toString()),
                    null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
            if (!ok) throw new IllegalStateException("R compile failed");
        }
        System.out.println("AndroidPrep: " + mainNames.size() + " AARs, " + packages.size() + " R packages, "
                + testNames.size() + " test AARs");
    }

    static List<String> list(Path dir) throws IOException {
        // A missing folder means there are no AARs of that kind, not an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).toList();
        }
    }

    /**
     * When the entry is absent, for example an AAR without classes.jar, nothing is unpacked. The
     * jar's own manifest and signature files are skipped. Entries with the same path in later jars
     * replace earlier ones.
     */
    static void unpackJar(ZipFile aar, String entry, Path out) throws IOException {
        ZipEntry e = aar.getEntry(entry);
        if (e == null) return;
        try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                String n = c.getName();
                if (c.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path f = out.resolve(n);
                Files.createDirectories(f.getParent());
                Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Entry paths are made relative to the prefix, so "res/values/x.xml" lands at
     * out/values/x.xml. The result is true only when at least one file was written.
     */
    static boolean extractDir(ZipFile zip, String prefix, Path out) throws IOException {
        boolean any = false;
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (e.isDirectory() || !e.getName().startsWith(prefix)) continue;
            Path f = out.resolve(e.getName().substring(prefix.length()));
            Files.createDirectories(f.getParent());
            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
            any = true;
        }
        return any;
    }

    // Adds a library's components, permissions and queries to the app manifest, by tag and android:name.
    static void merge(Document app, Document lib) {
        Element appRoot = app.getDocumentElement();
        Element appApplication = first(appRoot, "application");
        // uses-sdk is ignored, so the app's own SDK levels stand. Children of a library's
        // application element go into the app's application element, and every other top-level
        // element goes under the root.
        for (Node n = lib.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) continue;
            switch (e.getTagName()) {
                case "uses-sdk" -> { }
                case "application" -> {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c instanceof Element ce) add(app, appApplication, ce);
                }
                default -> add(app, appRoot, e);
            }
        }
    }

    /**
     * Elements marked tools:node="remove" are dropped. A match needs the same tag and the same
     * non-empty android:name, so unnamed elements are always appended, even when identical. A
     * match is merged child by child through the same rule.
     */
    static void add(Document app, Element parent, Element e) {
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) return;
        String name = e.getAttributeNS(ANDROID_NS, "name");
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element ce && ce.getTagName().equals(e.getTagName())
                    && ce.getAttributeNS(ANDROID_NS, "name").equals(name) && !name.isEmpty()) {
                // The same component in several libraries (e.g. Firebase's discovery service): join their children.
                for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling())
                    if (k instanceof Element ke) add(app, ce, ke);
                return;
            }
        // importNode copies the element and its whole subtree into the app document, and the tools
        // attributes are then removed from the copy.
        Element copy = (Element) app.importNode(e, true);
        stripTools(copy);
        parent.appendChild(copy);
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The attribute map changes as attributes are removed, so it is walked from the end to
        // keep the remaining indices valid. Declarations that bind a prefix to the tools namespace
        // are removed too.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && TOOLS_NS.equals(a.getValue())))
                e.removeAttributeNode(a);
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element ce) stripTools(ce);
    }

    static Element first(Element parent, String tag) {
        // The search covers all descendants in document order, and item(0) gives null when there
        // is no match.
        NodeList l = parent.getElementsByTagName(tag);
        return (Element) l.item(0);
    }

    static Document parse(Object src) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        // Only a File or an InputStream is expected. Any other argument fails the InputStream
        // cast.
        return src instanceof File file ? b.parse(file) : b.parse((InputStream) src);
    }

    static String serialize(Document d) throws Exception {
        // A transformer with no stylesheet copies the DOM unchanged into text.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse path order puts children before their parent directories, so each directory
            // is already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
