// Build step: Maven puts no AAR on a class path. This unpacks each AAR that copy-dependencies left in
// target/aars (classes.jar and libs/*.jar into target/classes, res/ into target/aar-res), then runs Debian's
// aapt over the app's manifest and resources with the libraries' resources as overlays: it writes R.java for
// the app and every library package, and the resource APK Robolectric reads through test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    /**
     * args[0] is the project base directory, and every other path is resolved under its target
     * folder. aapt's -S list is built from the unpacked AARs, so it runs only after the loop over
     * all of them has finished.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path resOut = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        // packages keeps each library manifest package once, in AAR order. resDirs keeps the res
        // folder of each AAR that held at least one resource file.
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        List<Path> aars = new ArrayList<>();
        // Both target/aars and target/test-aars are read, and a folder that does not exist is
        // skipped. Only files ending in .aar are taken.
        for (String dir : new String[] {"aars", "test-aars"}) {
            Path d = target.resolve(dir);
            if (!Files.isDirectory(d)) continue;
            try (DirectoryStream<Path> s = Files.newDirectoryStream(d, "*.aar")) { s.forEach(aars::add); }
        }
        // Sorting the full paths fixes the order of unpacking, of the -S overlays and of
        // --extra-packages from run to run. Paths under "aars" sort before those under
        // "test-aars".
        Collections.sort(aars);
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // AARs from test-aars unpack into target/test-classes, so their classes reach only the
            // test class path.
            Path out = aar.getParent().getFileName().toString().equals("test-aars") ? target.resolve("test-classes") : classes;
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // The jars are expanded, not copied as jars. With REPLACE_EXISTING, a later
                    // AAR in sort order overwrites any class file of the same path from an earlier
                    // one.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), out);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        hasRes = true;
                        InputStream in = zip.getInputStream(e);
                        // Only res/values* files are rewritten. Every other resource is copied
                        // byte for byte. For example, <id name="x"/> becomes <item type="id"
                        // name="x"/>.
                        if (n.startsWith("res/values")) {
                            // aapt reads no <id> tag (aapt2 does): write it in the older <item type="id"> form
                            String x = new String(in.readAllBytes(), "UTF-8")
                                    .replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
                                    // and it knows the framework of Android 10, without the later android:lStar
                                    .replace("<attr name=\"android:lStar\"/>", "");
                            in = new ByteArrayInputStream(x.getBytes("UTF-8"));
                        }
                        // Each file lands at aar-res/<name>/res/..., which is the folder later
                        // added to resDirs.
                        copy(in, resOut.resolve(name).resolve(n));
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher x = pkg.matcher(m);
                        // Only the first package="..." attribute in the manifest is used. A
                        // package already listed is not added again, so --extra-packages has no
                        // repeats.
                        if (x.find() && !packages.contains(x.group(1))) packages.add(x.group(1));
                    }
                }
            }
            if (hasRes) resDirs.add(resOut.resolve(name).resolve("res").toString());
        }
        // -m lets aapt create package folders under -J, and --auto-add-overlay lets an overlay add
        // resources the app lacks. -I supplies the framework's android: resources, and -F writes
        // the resource APK.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // The AAR res folders follow the app's own src/main/res, in the sorted AAR order.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // The packages are joined with ':', and aapt writes an R.java for each of them besides the
        // app package. The option is left out when no AAR had a manifest package.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output in the build log. A non-zero exit stops the step before
        // the properties file is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The file sits in test-classes under com/android/tools, so Robolectric finds it on the
        // test class path.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=com.ixsarix.sonoteca\n");
    }

    /**
     * The nested jar is read straight from the AAR's entry stream, with no temporary file.
     * Directory entries, the jar manifest and META-INF signature files (.SF, .RSA, .DSA) are
     * skipped, so META-INF/CERT.RSA is dropped while META-INF/services/x is kept.
     */
    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            copy(z, out.resolve(n));
        }
    }

    /**
     * Parent folders are created first, and an existing file is overwritten.
     */
    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
