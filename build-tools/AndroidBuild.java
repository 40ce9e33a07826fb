// Android "mini-AGP" for a Maven build: AARs -> classes + resources, aapt2 compile/link,
// R.java for the app and every library package, merged manifest, Robolectric test_config.
//
// Runs with the JDK alone (Java 11+ single-file source launcher), from exec-maven-plugin:
//   java build-tools/AndroidBuild.java key=value ...
// Needs: aapt2 (Debian package `aapt`) and framework-res.apk (Debian `android-framework-res`).
//
// Keys (all paths absolute or relative to the working directory):
//   mainAars      dir with the runtime-scope *.aar files (maven-dependency-plugin copy-dependencies)
//   testAars      dir with the test-only *.aar files
//   classes       where the classes of main AARs go (target/classes)
//   testClasses   where the classes of test-only AARs go (target/test-classes)
//   manifest      the app's src/main/AndroidManifest.xml
//   res           the app's res dir;  assets  the app's assets dir (may be missing)
//   framework     framework-res.apk to link against (-I)
//   frameworkApi  API level of that framework-res.apk (29 for Debian's); library resource
//                 dirs qualified -vNN with NN > frameworkApi are dropped
//   work          scratch/output dir (target/android)
//   rOut          dir for generated R.java files (added as a source root by build-helper)
//   testConfig    path of com/android/tools/test_config.properties to write
//   aapt2         aapt2 executable (default: aapt2 from PATH)
//   minSdk, targetSdk, versionCode, versionName
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Turns a set of Android library archives plus an app's manifest, res and assets into what a JVM
 * test run needs: library classes in the class output dirs, a linked resource package, R.java
 * sources, a merged manifest and a Robolectric properties file. main runs the steps in a fixed
 * order and hands results from one to the next: unpack, copy classes, sanitize and compile
 * resources with aapt2, merge manifests, link, check R fields, write properties. State shared
 * across methods lives in static fields: the parsed options, the work dir, the aapt2 command and a
 * log of sanitizer edits. A SHA-256 fingerprint of all inputs is written as a stamp only after
 * every step succeeds, so an interrupted run is redone in full next time.
 */
public class AndroidBuild {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";
  /**
   * Options parsed from the key=value arguments; read through req, and hashed in full by
   * fingerprint, so any changed option forces a rebuild.
   */
  static Map<String, String> opt = new HashMap<>();
  /**
   * Must be set before listAars, because every Aar's unpack dir is resolved under it.
   */
  static Path work;
  static String aapt2;
  /**
   * Edits made by the sanitizer and manifest stripper, one line each; written to
   * sanitize-report.txt. Appended to from pool threads, hence the synchronized note method.
   */
  static final List<String> log = new ArrayList<>();

  /**
   * One library archive: name is the file name without ".aar", dir its unpack dir; pkg stays null
   * and hasRes false until unpack fills them from the unpacked contents.
   */
  static class Aar {
    String name; Path file; Path dir; boolean test; String pkg; boolean hasRes;
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      // Arguments without '=' or starting with '=' are ignored; a repeated key keeps its last
      // value.
      if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
    }
    long t0 = System.nanoTime();
    work = Paths.get(req("work")).toAbsolutePath();
    aapt2 = opt.getOrDefault("aapt2", "aapt2");
    Files.createDirectories(work);
    // Runs after aapt2 is assigned, since it probes that command.
    checkTools();

    List<Aar> aars = new ArrayList<>();
    aars.addAll(listAars(Paths.get(req("mainAars")), false));
    // Main AARs come first in the list, so they are unpacked, compiled and linked before test-only
    // ones.
    if (opt.containsKey("testAars")) aars.addAll(listAars(Paths.get(opt.get("testAars")), true));

    // Fingerprint of all inputs: skip everything when nothing changed (warm builds).
    String fp = fingerprint(aars);
    // The stamp, both class markers, the .ap_ and the testConfig are all checked, so deleting any
    // one of them (for example by mvn clean of target/classes) forces a full rebuild.
    Path stamp = work.resolve("stamp.txt");
    Path classesMarker = Paths.get(req("classes")).resolve("META-INF/aar-classes.stamp");
    Path testClassesMarker = Paths.get(req("testClasses")).resolve("META-INF/aar-classes.stamp");
    Path apk = work.resolve("resources.ap_");
    if (Files.exists(stamp) && fp.equals(Files.readString(stamp)) && Files.exists(apk)
        && Files.exists(classesMarker) && Files.exists(testClassesMarker)
        && Files.isDirectory(Paths.get(req("rOut"))) && Files.exists(Paths.get(req("testConfig")))) {
      System.out.println("[android] up to date (" + aars.size() + " AARs)");
      return;
    }
    // Dropping the stamp before any work means a run that fails part way leaves no stamp behind,
    // and the next run cannot be skipped.
    Files.deleteIfExists(stamp);

    // 1. unpack AARs, 2. their classes (and libs/*.jar) into target/classes or target/test-classes
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
      Thread t = new Thread(r);
      t.setDaemon(true); // a failure must not leave the JVM waiting for idle workers
      return t;
    });
    List<Future<?>> fs = new ArrayList<>();
    // unpack fills pkg and hasRes, which the steps below read, so every future is awaited before
    // going on.
    for (Aar a : aars) fs.add(pool.submit(() -> { unpack(a); return null; }));
    // get rethrows a task's failure wrapped in ExecutionException, which ends the build.
    for (Future<?> f : fs) f.get();
    fs.clear();
    // Main AARs go to the main class output and test-only AARs to the test class output; within
    // one dest a later jar overwrites an earlier entry of the same path.
    extractClasses(aars.stream().filter(a -> !a.test).collect(Collectors.toList()), Paths.get(req("classes")));
    extractClasses(aars.stream().filter(a -> a.test).collect(Collectors.toList()), Paths.get(req("testClasses")));
    Files.createDirectories(classesMarker.getParent());
    // The markers hold the fingerprint and sit inside the class dirs so that wiping those dirs is
    // noticed by the up-to-date check.
    Files.writeString(classesMarker, fp);
    Files.createDirectories(testClassesMarker.getParent());
    Files.writeString(testClassesMarker, fp);

    // 3. resources: sanitize library res for the old framework, aapt2 compile each
    Set<String> fwPublic = frameworkPublic(Paths.get(req("framework")));
    // Library res dirs qualified -vNN with NN above this level are dropped by sanitizeRes.
    int fwApi = Integer.parseInt(opt.getOrDefault("frameworkApi", "29"));
    // Macros from every AAR are gathered before any sanitizing, because a library's res may refer
    // to a macro defined by another library.
    Map<String, String> macros = collectMacros(aars);
    Path flatDir = work.resolve("flat");
    // Cleared so every run compiles into an empty dir.
    deleteTree(flatDir);
    Files.createDirectories(flatDir);
    List<Aar> withRes = aars.stream().filter(a -> a.hasRes).collect(Collectors.toList());
    for (Aar a : withRes) {
      // Each library gets its own clean dir (work/res/name) and output zip (flat/name.zip), so the
      // parallel tasks never write the same paths.
      fs.add(pool.submit(() -> {
        Path clean = work.resolve("res/" + a.name);
        deleteTree(clean);
        sanitizeRes(a, a.dir.resolve("res"), clean, fwPublic, fwApi, macros);
        exec(List.of(aapt2, "compile", "--dir", clean.toString(), "-o", flatDir.resolve(a.name + ".zip").toString()));
        return null;
      }));
    }
    Path appRes = Paths.get(req("res"));
    // The app's res dir is optional; without it only library resources are linked.
    boolean hasAppRes = Files.isDirectory(appRes);
    if (hasAppRes) fs.add(pool.submit(() -> {
      exec(List.of(aapt2, "compile", "--dir", appRes.toString(), "-o", flatDir.resolve("app.zip").toString()));
      return null;
    }));
    // Waits for both the library and app compiles; the link below needs every zip.
    for (Future<?> f : fs) f.get();
    pool.shutdown();

    // 4. merged manifest (libraries' <application> children, permissions, ${applicationId})
    Path merged = work.resolve("AndroidManifest.xml");
    // Returns the manifest's package attribute, later used as the R package and Robolectric's
    // custom package.
    String appPkg = mergeManifests(Paths.get(req("manifest")), aars, merged, fwPublic);

    // 5. aapt2 link: resources.ap_ (for Robolectric) + R.java for app and every library package
    Path rOut = Paths.get(req("rOut"));
    // Cleared so R.java files of packages no longer needed do not linger in the source root.
    deleteTree(rOut);
    Files.createDirectories(rOut);
    // R classes only for the library packages whose R is actually referenced from AAR bytecode
    // (a library's code reads its own R, with non-transitive R also its dependencies' R).
    Set<String> extra = referencedRPackages(aars);
    // and for the packages the app's own code names (its maker's libraries), given as rPackages=a:b:c
    if (opt.containsKey("rPackages")) extra.addAll(Arrays.asList(opt.get("rPackages").split(":")));
    // The app package is left out of --extra-packages; aapt2 already takes it from the merged
    // manifest's package.
    extra.remove(appPkg);
    // R.txt from --output-text-symbols is the symbol table that missingRFields checks library
    // bytecode against.
    List<String> cmd = new ArrayList<>(List.of(aapt2, "link",
        "-I", req("framework"),
        "--manifest", merged.toString(),
        "-o", apk.toString(),
        "--java", rOut.toString(),
        "--auto-add-overlay",
        "--no-version-vectors",
        "--min-sdk-version", opt.getOrDefault("minSdk", "24"),
        "--target-sdk-version", opt.getOrDefault("targetSdk", "35"),
        "--version-code", opt.getOrDefault("versionCode", "1"),
        "--version-name", opt.getOrDefault("versionName", "1.0"),
        "--output-text-symbols", work.resolve("R.txt").toString()));
    // Extra packages are joined with ':'; they come from a TreeSet, so the order is stable between
    // runs.
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    Path assets = opt.containsKey("assets") ? Paths.get(opt.get("assets")) : null;
    if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // Libraries first, app last: with overlay semantics the last definition wins (app overrides libs).
    for (Aar a : withRes) { cmd.add("-R"); cmd.add(flatDir.resolve(a.name + ".zip").toString()); }
    if (hasAppRes) { cmd.add("-R"); cmd.add(flatDir.resolve("app.zip").toString()); }
    exec(cmd);

    // 5b. every R field that library bytecode reads must exist, or it is a NoSuchFieldError at run time
    Files.deleteIfExists(work.resolve("missing-r-fields.txt"));
    List<String> missing = missingRFields(aars, work.resolve("R.txt"), extra);
    if (!missing.isEmpty()) {
      Files.write(work.resolve("missing-r-fields.txt"), missing);
      System.out.println("[android] WARNING: " + missing.size() + " R fields read by library code are not in the linked resources"
          + " (see target/android/missing-r-fields.txt), e.g. " + missing.subList(0, Math.min(5, missing.size())));
      // By default missing fields only warn; strictR=true turns them into a build failure.
      if (Boolean.parseBoolean(opt.getOrDefault("strictR", "false"))) throw new IllegalStateException("missing R fields");
    }

    // 6. Robolectric "build system API" properties (binary resources mode)
    Path testConfig = Paths.get(req("testConfig"));
    Files.createDirectories(testConfig.getParent());
    Properties p = new Properties();
    // Paths are written as file: URIs, one per key.
    p.setProperty("android_merged_manifest", merged.toUri().toString());
    p.setProperty("android_resource_apk", apk.toUri().toString());
    p.setProperty("android_custom_package", appPkg);
    try (Writer w = Files.newBufferedWriter(testConfig)) { p.store(w, "generated by build-tools/AndroidBuild.java"); }

    Files.writeString(work.resolve("sanitize-report.txt"), String.join("\n", log) + "\n");
    // Written last: only a run that reached this point is skipped next time.
    Files.writeString(stamp, fp);
    System.out.printf("[android] %d AARs (%d with res), %d R packages, %d sanitizer edits, %.1fs%n",
        aars.size(), withRes.size(), extra.size() + 1, log.size(), (System.nanoTime() - t0) / 1e9);
  }

  /** Fail early, with the fix, when the Debian packages are missing. */
  static void checkTools() {
    // Hint appended to each failure below.
    String fix = "install them with: apt-get update && apt-get install -y --no-install-recommends aapt android-framework-res";
    if (!Files.isRegularFile(Paths.get(req("framework"))))
      throw new IllegalStateException("framework-res.apk not found at " + req("framework") + "; " + fix);
    // Both aapt2 and aapt are probed: aapt2 compiles and links, while aapt dumps framework
    // resources in frameworkPublic.
    for (String tool : List.of(aapt2, "aapt")) {
      try {
        // Only checks that the command can be started; its exit code and output are ignored.
        Process p = new ProcessBuilder(tool, "version").redirectErrorStream(true).start();
        // Output is drained before waiting so the child cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        p.waitFor();
      } catch (IOException | InterruptedException e) {
        throw new IllegalStateException("cannot run " + tool + " (" + e.getMessage() + "); " + fix);
      }
    }
  }

  /**
   * Returns a required option or fails with the key's name; an empty value after '=' passes.
   */
  static String req(String k) {
    String v = opt.get(k);
    if (v == null) throw new IllegalArgumentException("missing " + k + "=...");
    return v;
  }

  /**
   * A missing dir yields an empty list; files are sorted by path, which fixes the order of
   * unpacking, class copying, fingerprinting and -R overlays. Example: "foo.aar" gets name "foo"
   * and dir work/aar/foo.
   */
  static List<Aar> listAars(Path dir, boolean test) throws IOException {
    List<Aar> out = new ArrayList<>();
    if (!Files.isDirectory(dir)) return out;
    try (Stream<Path> s = Files.list(dir)) {
      for (Path f : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
        Aar a = new Aar();
        a.file = f;
        a.name = f.getFileName().toString().replaceAll("\\.aar$", "");
        a.test = test;
        a.dir = work.resolve("aar/" + a.name);
        out.add(a);
      }
    }
    return out;
  }

  static String fingerprint(List<Aar> aars) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // Archives are hashed by path, test flag, size and modification time, not by content.
    for (Aar a : aars) md.update((a.file + ":" + a.test + ":" + Files.size(a.file) + ":" + Files.getLastModifiedTime(a.file) + "\n").getBytes());
    // Keys go through a TreeSet, so the order of arguments on the command line does not change the
    // digest.
    for (String k : new TreeSet<>(opt.keySet())) md.update((k + "=" + opt.get(k) + "\n").getBytes());
    List<Path> inputs = new ArrayList<>();
    inputs.add(Paths.get(req("manifest")));
    for (String k : List.of("res", "assets")) {
      if (!opt.containsKey(k)) continue;
      Path d = Paths.get(opt.get(k));
      // Every regular file under res and assets is included, sorted, so adding, removing or
      // touching a file changes the digest.
      if (Files.isDirectory(d)) try (Stream<Path> s = Files.walk(d)) { s.filter(Files::isRegularFile).sorted().forEach(inputs::add); }
    }
    for (Path f : inputs) md.update((f + ":" + Files.size(f) + ":" + Files.getLastModifiedTime(f) + "\n").getBytes());
    // With self=path the bytes of that file are hashed too, so editing it forces a rebuild.
    if (opt.containsKey("self")) { Path s = Paths.get(opt.get("self")); md.update(Files.readAllBytes(s)); }
    return HexFormat.of().formatHex(md.digest());
  }

  static void unpack(Aar a) throws IOException {
    // The dir is emptied first so files from an earlier version of the archive do not remain.
    deleteTree(a.dir);
    Files.createDirectories(a.dir);
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(a.file)))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        if (e.isDirectory()) continue;
        Path out = a.dir.resolve(e.getName()).normalize();
        // Entries whose normalized path leaves the unpack dir (e.g. "../x") abort the unpack.
        if (!out.startsWith(a.dir)) throw new IOException("bad entry " + e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Path man = a.dir.resolve("AndroidManifest.xml");
    if (Files.exists(man)) {
      // The package is taken with a regex from the raw manifest text; the first package="..."
      // found wins.
      Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(man));
      if (m.find()) a.pkg = m.group(1);
    }
    Path res = a.dir.resolve("res");
    // hasRes is true only if res holds at least one regular file; an empty tree of dirs counts as
    // no resources.
    if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) { a.hasRes = s.anyMatch(Files::isRegularFile); }
  }

  /**
   * Finds internal class names such as "a/b/R" or "a/b/R$string" in raw class bytes; group 1 is
   * the package path ("a/b"). The lookahead stops "a/b/Rect" from matching.
   */
  static final Pattern R_REF = Pattern.compile("([A-Za-z0-9_$/]+)/R(?:\\$[a-z_]+)?(?![A-Za-z0-9_$])");

  /** Library packages "p" such that some AAR class refers to p.R or p.R$type. */
  static Set<String> referencedRPackages(List<Aar> aars) throws IOException {
    Set<String> pkgs = new HashSet<>();
    // Only packages declared by the AARs' own manifests can be reported.
    for (Aar a : aars) if (a.pkg != null) pkgs.add(a.pkg);
    Set<String> out = new TreeSet<>();
    for (Aar a : aars) {
      for (Path jar : jarsOf(a)) {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
          ZipEntry e;
          while ((e = zin.getNextEntry()) != null) {
            if (!e.getName().endsWith(".class")) continue;
            // ISO-8859-1 maps each byte to one char, so the regex runs over the raw class bytes,
            // where ASCII class names appear as-is.
            String s = new String(zin.readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher m = R_REF.matcher(s);
            while (m.find()) {
              String pkg = m.group(1).replace('/', '.');
              if (pkgs.contains(pkg)) out.add(pkg);
            }
          }
        }
      }
    }
    return out;
  }

  /** "pkg.R$type.name" read by AAR classes (getstatic) but absent from the final symbol table. */
  static List<String> missingRFields(List<Aar> aars, Path rTxt, Set<String> rPackages) throws IOException {
    Set<String> have = new HashSet<>();
    // R.txt lines look like "int string app_name 0x7f...": field 1 is the type and field 2 the
    // name, giving keys like "string.app_name".
    for (String line : Files.readAllLines(rTxt)) {
      String[] f = line.split(" ");
      if (f.length >= 3) have.add(f[1] + "." + f[2]);
    }
    Set<String> missing = new TreeSet<>();
    for (Aar a : aars) {
      for (Path jar : jarsOf(a)) {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
          ZipEntry e;
          while ((e = zin.getNextEntry()) != null) {
            if (!e.getName().endsWith(".class")) continue;
            for (String[] ref : fieldRefs(zin.readAllBytes())) {
              String owner = ref[0];
              // Example: owner "a/b/R$string" gives i at "/R$", pkg "a.b" and type "string";
              // owners without "/R$" are not R classes.
              int i = owner.lastIndexOf("/R$");
              if (i < 0) continue;
              String pkg = owner.substring(0, i).replace('/', '.');
              // Only packages whose R was generated here are checked; other R classes may be
              // supplied elsewhere.
              if (!rPackages.contains(pkg)) continue;
              String type = owner.substring(i + 3);
              // Entries are prefixed with the AAR name, and the TreeSet sorts and de-duplicates
              // them.
              if (!have.contains(type + "." + ref[1])) missing.add(a.name + ": " + pkg + ".R." + type + "." + ref[1]);
            }
          }
        }
      }
    }
    return new ArrayList<>(missing);
  }

  /** Minimal class-file constant pool reader: {owner class, field name} of every Fieldref. */
  static List<String[]> fieldRefs(byte[] b) {
    java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b);
    List<String[]> out = new ArrayList<>();
    // Bytes not starting with the class-file magic give an empty result.
    if (buf.getInt() != 0xCAFEBABE) return out;
    // Skips minor and major version.
    buf.getShort(); buf.getShort();
    // The pool count is one more than the number of slots; slots run from 1 to n-1.
    int n = buf.getShort() & 0xffff;
    String[] utf = new String[n];
    int[] classIdx = new int[n], natName = new int[n];
    int[][] fieldref = new int[n][];
    for (int i = 1; i < n; i++) {
      int tag = buf.get() & 0xff;
      switch (tag) {
        // Tag 1 is a UTF-8 string: a two-byte length, then that many bytes.
        case 1: { int len = buf.getShort() & 0xffff; byte[] s = new byte[len]; buf.get(s); utf[i] = new String(s, StandardCharsets.UTF_8); break; }
        // Tag 7 is a class: it holds the index of its name string.
        case 7: classIdx[i] = buf.getShort() & 0xffff; break;
        case 8: case 16: case 19: case 20: buf.getShort(); break;
        // Tag 9 is a field reference: the index of its class entry, then of its name-and-type
        // entry.
        case 9: fieldref[i] = new int[] {buf.getShort() & 0xffff, buf.getShort() & 0xffff}; break;
        case 10: case 11: case 17: case 18: buf.getInt(); break;
        // Tag 12 is a name-and-type: the name index is kept and the descriptor index skipped.
        case 12: natName[i] = buf.getShort() & 0xffff; buf.getShort(); break;
        case 3: case 4: buf.getInt(); break;
        // Long and double constants take two slots, so the next index is skipped.
        case 5: case 6: buf.getLong(); i++; break;
        case 15: buf.get(); buf.getShort(); break;
        // An entry's size depends on its tag, so parsing cannot go on past an unknown one.
        default: return out; // unknown tag: give up on this class
      }
    }
    for (int i = 1; i < n; i++) {
      if (fieldref[i] == null) continue;
      // Each field reference is resolved from class entry and name-and-type entry down to their
      // strings; unresolved entries leave null and are skipped.
      String owner = utf[classIdx[fieldref[i][0]]];
      String name = utf[natName[fieldref[i][1]]];
      if (owner != null && name != null) out.add(new String[] {owner, name});
    }
    return out;
  }

  static List<Path> jarsOf(Aar a) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
    Path libs = a.dir.resolve("libs");
    if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
    return jars;
  }

  static void extractClasses(List<Aar> aars, Path dest) throws IOException {
    Files.createDirectories(dest);
    for (Aar a : aars) {
      for (Path jar : jarsOf(a)) {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
          ZipEntry e;
          while ((e = zin.getNextEntry()) != null) {
            String n = e.getName();
            // Jar manifests and module-info.class are skipped, so entries present in many jars are
            // not copied into the shared output dir.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            Path out = dest.resolve(n).normalize();
            // Entries that would resolve outside dest abort the copy.
            if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }

  /** Public resources of framework-res.apk, as "type/name" (attrs also as "attr/name"). */
  static Set<String> frameworkPublic(Path fw) throws Exception {
    // The cached list is used only while it is newer than the framework apk.
    Path cache = work.resolve("framework-public.txt");
    if (Files.exists(cache) && Files.getLastModifiedTime(cache).compareTo(Files.getLastModifiedTime(fw)) > 0)
      return new HashSet<>(Files.readAllLines(cache));
    // aapt (v1) prints "spec resource 0x0101xxxx android:attr/name: flags=0x40000000"; bit 30 = public
    Process p = new ProcessBuilder("aapt", "dump", "resources", fw.toString()).redirectErrorStream(true).start();
    Set<String> out = new TreeSet<>();
    // Groups: resource type, name and the hex flags word.
    Pattern sp = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z-]+)/([^:]+): flags=0x([0-9a-f]+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        Matcher m = sp.matcher(line);
        // Example: flags=0x40000000 has bit 30 set and counts as public; flags=0x00000000 does
        // not.
        if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) out.add(m.group(1) + "/" + m.group(2));
      }
    }
    // A non-zero exit or fewer than 1000 public entries is treated as a failed dump, and nothing
    // is cached.
    if (p.waitFor() != 0 || out.size() < 1000) throw new IOException("could not list framework resources with aapt dump (" + out.size() + ")");
    Files.write(cache, out);
    return out;
  }

  /**
   * One <macro name="x">body</macro>; the body may span lines and is matched as briefly as
   * possible.
   */
  static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /** <macro> (AGP 7+/aapt2 7+) is unknown to Debian's aapt2 2.19: collect them all, inline them later. */
  static Map<String, String> collectMacros(List<Aar> aars) throws IOException {
    Map<String, String> macros = new HashMap<>();
    for (Aar a : aars) {
      Path res = a.dir.resolve("res");
      if (!Files.isDirectory(res)) continue;
      try (Stream<Path> s = Files.walk(res)) {
        // Only .xml files in dirs whose names start with "values" are searched.
        for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
          String t = Files.readString(f);
          if (!t.contains("<macro")) continue;
          Matcher m = MACRO_DEF.matcher(t);
          while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
      }
    }
    // macros may refer to macros
    for (int round = 0; round < 10; round++) {
      boolean changed = false;
      for (Map.Entry<String, String> e : macros.entrySet()) {
        Matcher m = MACRO_REF.matcher(e.getValue());
        // Setting the value through the entry while iterating is allowed, since the map's keys do
        // not change.
        if (m.find()) { e.setValue(inlineMacros(e.getValue(), macros)); changed = true; }
      }
      if (!changed) break;
    }
    return macros;
  }

  static String inlineMacros(String t, Map<String, String> macros) {
    Matcher m = MACRO_REF.matcher(t);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String v = macros.get(m.group(1));
      // An unknown macro name fails the whole build.
      if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
      // quoteReplacement keeps '$' and '\' in macro values literal.
      m.appendReplacement(sb, Matcher.quoteReplacement(v));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Example: "values-v31" gives 31 and "drawable-night-v29" gives 29; "values" does not match.
   */
  static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)$");
  /**
   * Matches only the self-closing <attr name="android:X"/> form used inside declare-styleable.
   */
  static final Pattern STYLEABLE_FW_ATTR = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
  /**
   * Matches a whole <item name="android:X">...</item> plus trailing whitespace, so removal leaves
   * no blank line.
   */
  static final Pattern ITEM_FW_ATTR = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*>.*?</item>\\s*", Pattern.DOTALL);
  /**
   * Matches android:X="..." with its leading whitespace, so removal leaves the element well
   * formed.
   */
  static final Pattern XML_FW_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"");
  static final Pattern FW_REF = Pattern.compile("[@?]android:(?:(attr|color|drawable|dimen|string|style|integer|bool|anim|animator|interpolator|layout|array|id|fraction|transition|xml|mipmap|raw|font|plurals)/)?([A-Za-z0-9_.]+)");

  /**
   * Copies a library's res dir, making it linkable against an older framework-res.apk:
   *  - drops dirs qualified for a newer platform (-vNN, NN > frameworkApi): unused at runtime by
   *    this app's tests then, the base/lower variants are used;
   *  - inlines <macro> values;
   *  - framework attrs the old framework lacks (e.g. android:lStar, API 31):
   *      * in <declare-styleable>: replaced by a local attr "android_X" so that the generated
   *        field R.styleable.Foo_android_X still exists (library code reads it; without it:
   *        NoSuchFieldError). The local attr is never set, so the library falls back to defaults;
   *      * <item name="android:X"> in styles and android:X="..." in XML files: removed.
   *  Everything else is copied byte for byte.
   */
  static void sanitizeRes(Aar a, Path src, Path dst, Set<String> fw, int fwApi, Map<String, String> macros) throws IOException {
    // Names that needed a local attr, across every file of this library; all are declared once in
    // one extra values file at the end.
    Set<String> placeholders = new TreeSet<>();
    try (Stream<Path> dirs = Files.list(src)) {
      for (Path d : dirs.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
        String dn = d.getFileName().toString();
        Matcher q = API_QUALIFIER.matcher(dn);
        // Example with fwApi 29: "values-v31" is dropped, "values-v29" and "values" are kept.
        if (q.find() && Integer.parseInt(q.group(1)) > fwApi) { note(a, "dropped dir res/" + dn); continue; }
        Path od = dst.resolve(dn);
        Files.createDirectories(od);
        try (Stream<Path> files = Files.list(d)) {
          for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
            Path of = od.resolve(f.getFileName().toString());
            // Non-XML files (images, fonts, ...) are copied unchanged.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, of); continue; }
            String t = Files.readString(f, StandardCharsets.UTF_8);
            String o = t;
            if (dn.startsWith("values")) {
              Matcher m = MACRO_DEF.matcher(o);
              // Macro definitions are removed from values files; their bodies were already
              // collected by collectMacros.
              if (m.find()) { o = m.replaceAll(""); note(a, "inlined <macro>s of " + dn + "/" + f.getFileName()); }
            }
            // Inlined with the map built from all AARs.
            if (o.contains("@macro/")) o = inlineMacros(o, macros);
            // declare-styleable entries
            Matcher m = STYLEABLE_FW_ATTR.matcher(o);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
              String n = m.group(1);
              // Attrs the framework has are written back unchanged, since appendReplacement must
              // emit every match.
              if (fw.contains("attr/" + n)) { m.appendReplacement(sb, Matcher.quoteReplacement(m.group())); continue; }
              placeholders.add(n);
              note(a, dn + "/" + f.getFileName() + ": <attr name=\"android:" + n + "\"/> -> local attr android_" + n);
              // Example: android:lStar missing from the framework becomes <attr
              // name="android_lStar"/>, so R.styleable.Foo_android_lStar is still generated.
              m.appendReplacement(sb, Matcher.quoteReplacement("<attr name=\"android_" + n + "\"/>"));
            }
            m.appendTail(sb);
            o = sb.toString();
            // style items
            m = ITEM_FW_ATTR.matcher(o);
            sb = new StringBuilder();
            while (m.find()) {
              if (fw.contains("attr/" + m.group(1))) { m.appendReplacement(sb, Matcher.quoteReplacement(m.group())); continue; }
              note(a, dn + "/" + f.getFileName() + ": removed <item name=\"android:" + m.group(1) + "\">");
              // An empty replacement drops the item together with its trailing whitespace.
              m.appendReplacement(sb, "");
            }
            m.appendTail(sb);
            o = sb.toString();
            // XML attributes (layouts, drawables, colors, ...)
            m = XML_FW_ATTR.matcher(o);
            sb = new StringBuilder();
            while (m.find()) {
              // Only attributes in the android namespace prefix are checked; others never match.
              if (fw.contains("attr/" + m.group(1))) { m.appendReplacement(sb, Matcher.quoteReplacement(m.group())); continue; }
              note(a, dn + "/" + f.getFileName() + ": removed attribute android:" + m.group(1));
              m.appendReplacement(sb, "");
            }
            m.appendTail(sb);
            o = sb.toString();
            // references to framework resources the old framework lacks: report (aapt2 link will fail on them)
            m = FW_REF.matcher(o);
            while (m.find()) {
              String type = m.group(1) == null ? "attr" : m.group(1);
              // Only reported, not changed; @android:id references are never reported.
              if (!fw.contains(type + "/" + m.group(2)) && !(type.equals("id"))) note(a, "WARNING " + dn + "/" + f.getFileName() + ": unknown framework ref " + m.group());
            }
            Files.writeString(of, o, StandardCharsets.UTF_8);
          }
        }
      }
    }
    // Nothing is written when no styleable needed a local attr.
    if (!placeholders.isEmpty()) {
      StringBuilder v = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String n : placeholders)
        v.append("    <attr name=\"android_").append(n).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n");
      v.append("</resources>\n");
      Files.createDirectories(dst.resolve("values"));
      Files.writeString(dst.resolve("values/zz_framework_compat_attrs.xml"), v.toString());
    }
  }

  /**
   * Called from concurrent pool tasks; log is a plain ArrayList.
   */
  static synchronized void note(Aar a, String s) { log.add(a.name + ": " + s); }

  /** A small subset of AGP's manifest merger: enough for Robolectric and aapt2. */
  static String mergeManifests(Path appManifest, List<Aar> aars, Path out, Set<String> fw) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Needed so getAttributeNS and hasAttributeNS see the android and tools namespaces.
    dbf.setNamespaceAware(true);
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document app = db.parse(appManifest.toFile());
    Element root = app.getDocumentElement();
    // An absent package attribute gives an empty string.
    String pkg = root.getAttribute("package");
    Element application = firstChild(root, "application");
    // Created when the app manifest lacks one, so library components always have a parent.
    if (application == null) { application = app.createElement("application"); root.appendChild(application); }
    for (Aar a : aars) {
      Path m = a.dir.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      // ${applicationId} is replaced in the raw text before parsing, also inside attribute values.
      String text = Files.readString(m).replace("${applicationId}", pkg);
      Document lib = db.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
      Element lroot = lib.getDocumentElement();
      for (Element c : children(lroot)) {
        String tag = c.getTagName();
        // Library uses-sdk and supports-screens are not copied; SDK levels come from the link
        // flags instead.
        if (tag.equals("uses-sdk") || tag.equals("supports-screens")) continue;
        if (tag.equals("application")) {
          // application attributes the app does not set (e.g. android:appComponentFactory)
          NamedNodeMap at = c.getAttributes();
          for (int i = 0; i < at.getLength(); i++) {
            Attr x = (Attr) at.item(i);
            // The app's own attributes win; among libraries, the first one in AAR order to set an
            // attribute wins.
            if (ANDROID_NS.equals(x.getNamespaceURI()) && !application.hasAttributeNS(ANDROID_NS, x.getLocalName()))
              application.setAttributeNS(ANDROID_NS, "android:" + x.getLocalName(), x.getValue());
          }
          // Library components go under the app's <application>, merged with any same-named ones
          // already there.
          for (Element comp : children(c)) mergeInto(application, comp);
        } else {
          mergeInto(root, c);
        }
      }
    }
    // drop tools:* attributes and framework attributes the old aapt2 does not know
    stripAttrs(root, fw);
    // Whitespace-only text nodes are removed so the indenting transformer lays out the output from
    // scratch.
    stripWhitespace(root);
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer tr = tf.newTransformer();
    tr.setOutputProperty(OutputKeys.INDENT, "yes");
    tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    Files.createDirectories(out.getParent());
    try (OutputStream os = Files.newOutputStream(out)) { tr.transform(new DOMSource(app), new StreamResult(os)); }
    return pkg;
  }

  static void mergeInto(Element parent, Element libChild) {
    // Elements match on tag and android:name; an element without android:name is always appended.
    String name = libChild.getAttributeNS(ANDROID_NS, "name");
    Element existing = null;
    if (!name.isEmpty()) {
      for (Element e : children(parent)) {
        if (e.getTagName().equals(libChild.getTagName()) && name.equals(e.getAttributeNS(ANDROID_NS, "name"))) { existing = e; break; }
      }
    }
    if (existing == null) {
      // importNode copies the library element deeply into the app's document; a node from another
      // Document cannot be appended directly.
      parent.appendChild(parent.getOwnerDocument().importNode(libChild, true));
    } else {
      // same component declared twice (e.g. androidx.startup.InitializationProvider): merge children
      for (Element c : children(libChild)) mergeInto(existing, c);
    }
  }

  static void stripAttrs(Element e, Set<String> fw) {
    NamedNodeMap at = e.getAttributes();
    // Walks backwards so removing an attribute does not shift the ones still to visit.
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr x = (Attr) at.item(i);
      // Removes tools: attributes and the xmlns declaration that binds the tools namespace.
      if (TOOLS_NS.equals(x.getNamespaceURI()) || ("xmlns".equals(x.getPrefix()) && TOOLS_NS.equals(x.getValue()))) {
        e.removeAttributeNode(x);
      } else if (ANDROID_NS.equals(x.getNamespaceURI()) && !fw.contains("attr/" + x.getLocalName())) {
        // Called on the main thread after the pool's tasks have finished, so the log is not
        // written concurrently.
        log.add("manifest: removed android:" + x.getLocalName() + " from <" + e.getTagName() + ">");
        e.removeAttributeNode(x);
      }
    }
    for (Element c : children(e)) stripAttrs(c, fw);
  }

  static void stripWhitespace(Node n) {
    for (Node c = n.getFirstChild(); c != null; ) {
      // The next sibling is saved before removal, since a removed node no longer links to its
      // siblings.
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()) n.removeChild(c);
      else if (c.getNodeType() == Node.ELEMENT_NODE) stripWhitespace(c);
      c = next;
    }
  }

  static Element firstChild(Element e, String tag) {
    // Searches direct children only; null when none has the tag.
    for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  /**
   * Returns a snapshot of the element children, so callers may add or remove children while
   * iterating it.
   */
  static List<Element> children(Element e) {
    List<Element> out = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
    return out;
  }

  static void exec(List<String> cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // stderr is merged into stdout and read fully before waiting, so the child cannot block on a
    // full pipe.
    String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      String shown = String.join(" ", cmd);
      // The command text in the message is cut at 2000 chars; long -R lists would make it
      // unreadable.
      if (shown.length() > 2000) shown = shown.substring(0, 2000) + " ...";
      throw new IOException("command failed (" + rc + "): " + shown + "\n" + outText);
    }
    // On success, lines containing "warn: " are dropped and the rest are printed with an [aapt2]
    // prefix.
    if (!outText.isBlank()) System.out.print(outText.lines().filter(l -> !l.contains("warn: ")).map(l -> "[aapt2] " + l + "\n").collect(Collectors.joining()));
  }

  static void deleteTree(Path p) throws IOException {
    // A missing path is a no-op.
    if (!Files.exists(p)) return;
    Files.walkFileTree(p, new SimpleFileVisitor<>() {
      // Files are deleted as visited and each dir after its contents, so every dir is empty when
      // removed.
      @Override public FileVisitResult visitFile(Path f, BasicFileAttributes at) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
      @Override public FileVisitResult postVisitDirectory(Path d, IOException ex) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
    });
  }
}
