/*
 * Walks the AARs in name order, unpacking each one and building up two lists: resource folders to
 * compile, and manifest packages that need their own R class. Those lists, together with the app's
 * manifest and res folder from the second argument, become a single aapt package command. A
 * non-zero exit from aapt fails the step with an exception. Arguments are positional (target
 * folder, source folder, app package), so a missing one stops the run at once with an index error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom (java AndroidResources.java target src/main extraPackage): unpacks each
 * AAR that maven-dependency-plugin copied to target/aars (classes into target/classes, androidx.test
 * into target/test-classes, res/, AndroidManifest.xml and R.txt into target/aar/NAME), then runs
 * Debian's aapt to write R.java for the app and its libraries and target/resources.ap_.
 */
public class AndroidResources {
    /**
     * Captures the value of a manifest's package attribute; only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path main = Paths.get(args[1]);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        packages.add(args[2]);
        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            // Sorting keeps the -S order and the --extra-packages list the same on every run.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For target/aars/foo.aar the name is foo, its files go to target/aar/foo and its
            // classes to target/classes; a name starting with androidx.test sends classes to
            // target/test-classes instead.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            Path classes = target.resolve(name.startsWith("androidx.test") ? "test-classes" : "classes");
            unpack(Files.newInputStream(aar), dir, classes);
            Path res = dir.resolve("res");
            // Resource folders of androidx.* libraries are never passed to aapt; every other
            // library's res/ is added after the app's own.
            if (Files.isDirectory(res) && !name.startsWith("androidx.")) resDirs.add(res.toString());
            Path rTxt = dir.resolve("R.txt");
            // Only a library with a non-empty R.txt gets its manifest package added. The app
            // package stays first, and duplicates are dropped so no package is listed twice.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8"));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // The app's res comes first because aapt prefers the leftmost -S folder on a clash.
        // --auto-add-overlay lets the later library folders add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", main.resolve("AndroidManifest.xml").toString(),
                "-S", main.resolve("res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // -I resolves android: references against the framework resources, -J receives the
        // generated R.java files and -F the packaged resources.
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", rDir.toString(),
                "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's own messages in the build output.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
    }

    /** Unzips an AAR's resources into dir, and the classes of classes.jar and libs/*.jar into classes. */
    private static void unpack(InputStream in, Path dir, Path classes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The jar is read straight from the current AAR entry. The nested stream is
                    // left open because closing it would also close the AAR stream still being
                    // walked.
                    unpackJar(new ZipInputStream(zip), classes);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    copy(zip, dir.resolve(n));
                }
            }
        }
    }

    private static void unpackJar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Entries with the same path from different jars overwrite each other, so the last one
            // copied stays.
            if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) copy(jar, classes.resolve(e.getName()));
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        // Directory entries are skipped by the callers, so every file creates its own parent
        // folders.
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
