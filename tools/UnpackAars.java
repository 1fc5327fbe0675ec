/*
 * Unpacks Android library archives into class directories and builds each library's R class. The
 * main method runs the unpacking twice: the main AARs first, recording their file names, then the
 * test AARs, skipping any name already seen among the main ones. Each archive is read once in a
 * single pass that extracts classes.jar and captures the manifest and R.txt. The R.txt text is
 * then turned into Java source, and all R sources from one run are compiled together. The IDS map
 * is shared across every library and both runs, so placeholder ids stay distinct across the whole
 * build.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build tool: puts the classes of each AAR that copy-dependencies left in target/aars/{main,test}
 * into target/classes (test-only AARs into target/aar-test-classes, which surefire adds), together with the library's R
 * class made from its R.txt in the package its AndroidManifest.xml names.
 * Usage: java tools/UnpackAars.java TARGET_DIR
 */
public final class UnpackAars {
    /**
     * find() takes the first package attribute in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Library R.txt files hold 0x0 placeholders, but a view tag key must look like an app
     * resource id, so each type and name gets one id of its own past the app's types.
     */
    private static final Map<String, String> IDS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        List<String> mainNames = new ArrayList<>();
        // mainNames collects the main file names so the test run can skip them, and a library
        // present in both lands only in target/classes.
        unpackAll(target.resolve("aars/main"), target.resolve("classes"), mainNames, List.of());
        unpackAll(target.resolve("aars/test"), target.resolve("aar-test-classes"), new ArrayList<>(), mainNames);
    }

    private static void unpackAll(Path aars, Path classes, List<String> seen, List<String> skip)
            throws IOException {
        // A missing directory, such as having no test-only AARs, means nothing to unpack and
        // nothing to compile.
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classes);
        Path sources = aars.resolve("r-sources");
        List<String> rFiles = new ArrayList<>();
        try (var stream = Files.list(aars)) {
            // Sorting fixes the processing order, which in turn fixes the order in which IDS hands
            // out ids.
            for (Path aar : stream.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                String name = aar.getFileName().toString();
                seen.add(name);
                if (skip.contains(name)) continue;
                String rSource = unpack(aar, classes, sources);
                if (rSource != null) rFiles.add(rSource);
            }
        }
        if (rFiles.isEmpty()) return;
        // The R sources are written under aars/r-sources, but their compiled classes go into the
        // same directory as the unpacked library classes.
        List<String> javacArgs = new ArrayList<>(List.of("-d", classes.toString(), "--release", "8", "-nowarn"));
        javacArgs.addAll(rFiles);
        // Null streams send javac diagnostics to the standard output and error streams, and any
        // nonzero status stops the build.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(new String[0]));
        if (status != 0) throw new IllegalStateException("R classes failed to compile");
    }

    /** Extracts classes.jar and returns the path of the R source written, or null. */
    private static String unpack(Path aar, Path classes, Path sources) throws IOException {
        String manifest = null;
        String rTxt = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("classes.jar")) {
                    // The nested jar is read straight from the current archive entry, without a
                    // temporary file.
                    extractClasses(zip, classes);
                } else if (entry.getName().equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (entry.getName().equals("R.txt")) {
                    rTxt = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // A library without a manifest or with an empty R.txt still has its classes extracted but
        // gets no R class.
        if (manifest == null || rTxt == null || rTxt.isBlank()) return null;
        Matcher matcher = PACKAGE.matcher(manifest);
        if (!matcher.find()) return null;
        String pkg = matcher.group(1);
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, rClass(pkg, rTxt));
        return file.toString();
    }

    private static void extractClasses(InputStream jarStream, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(jarStream);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
            Path out = classes.resolve(entry.getName()).normalize();
            // Entries whose normalized path leaves the classes directory, for example through
            // "..", are skipped.
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** R.txt lines read "int[] styleable Name { 0x1, 0x2 }" or "int type name 0x7f010001". */
    private static String rClass(String pkg, String rTxt) {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : rTxt.split("\n")) {
            // The limit of 4 keeps a styleable array such as "{ 0x1, 0x2 }" whole in parts[3].
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) continue;
            // Only int entries are renumbered. The first placeholder gets 0x7f7f0000 + 0 =
            // 0x7f7f0000 and the next new one 0x7f7f0001, because size() is read before the
            // insertion. The same type and name met again in another library reuse their id.
            if (parts[0].equals("int") && parts[3].equals("0x0")) {
                parts[3] = IDS.computeIfAbsent(parts[1] + "/" + parts[2],
                    key -> "0x" + Integer.toHexString(0x7f7f0000 + IDS.size()));
            }
            // Fields are grouped by type in first-seen order, and int[] values get "new int[] " so
            // the braces form an array initializer.
            types.computeIfAbsent(parts[1], key -> new StringBuilder())
                .append("        public static ").append(parts[0]).append(' ').append(parts[2])
                .append(" = ").append(parts[0].equals("int[]") ? "new int[] " : "")
                .append(parts[3]).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> out.append("    public static final class ").append(type)
            .append(" {\n").append(fields).append("    }\n"));
        return out.append("}\n").toString();
    }
}
