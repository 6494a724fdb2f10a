package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vulkan drivers for the game: packages bundled in the APK (assets/drivers), imported from a
 * directory, or downloaded from the manifest. The chosen package is passed to the native side
 * through DM_VK_DRIVER (DM_VK_DRIVER_FORCE when the hardware check is bypassed).
 *
 * <p>Every fallback leaves a breadcrumb, and the player is told about it through a dialog or
 * toast ({@link #fallbackNotice}).
 */
final class VkDrivers {
    /** Package name of the generic Turnip driver. */
    static final String DEFAULT_DRIVER = "turnip27";
    /** Package for Adreno 710/720/722. */
    static final String DRIVER_A710 = "turnip27-a710";
    /** Package for Adreno 8xx. */
    static final String DRIVER_A8XX = "turnip27-a8xx";
    /** Launches in a row ending before their first frame after which the saved choice is reset. */
    static final int GUARD_STRIKES = 2;
    /** Published package manifest. */
    static final String MANIFEST_URL =
            "https://downloads.example/doom-drivers/manifest.json";
    /** Name of the origin sidecar in a package directory. */
    static final String ORIGIN = ".dm_origin";
    /** Published driver sources list. */
    static final String SOURCES_URL =
            "https://downloads.example/doom-drivers/sources.json";

    final GearHost host;
    private final float[] zeroStats = new float[4];

    /** Notice from choose(), shown once the game has started (gameStarted). */
    private String notice;
    /** The launch guard file has been cleared. */
    private boolean guardDone;
    /** The native driver status has been handled. */
    private boolean statusDone;
    private boolean firstFrameDone;
    /** An init-failed status has already been handled. */
    private boolean initFailHandled;
    private long startedAt;
    private Runnable onFirstFrames;
    private int watchErrors;

    VkDrivers(GearHost host) {
        this.host = host;
    }

    private Activity activity() {
        return host.activity();
    }

    /** Russian or English text, whichever fits the device locale. */
    private String localize(String ru, String en) {
        return Ui.t(activity(), ru, en);
    }

    File dir() {
        return new File(activity().getFilesDir(), "drivers");
    }

    private File guardFile() {
        return new File(activity().getFilesDir(), "driver-trying");
    }

    private File fallbackFile() {
        return new File(activity().getFilesDir(), "driver-fallback");
    }

    private SharedPreferences prefs() {
        return host.gamePrefs();
    }

    /** The saved choice is used even when the hardware check refuses it. */
    boolean forcing() {
        return prefs().getBoolean("driver_force", false);
    }

    /** Extract bundled + imported drivers, export the DM_* paths and start the background update. */
    void prepare() throws ErrnoException {
        Os.setenv("DM_NATIVE_LIB_DIR", activity().getApplicationInfo().nativeLibraryDir, true);
        File dir = dir();
        Os.setenv("DM_DRIVERS_DIR", dir.getAbsolutePath(), true);
        extractBundled(dir);
        File imports = host.driverImportDir();
        if (imports != null)
            importDrivers(imports, dir);
        if (host.driverManifestUrl() != null)
            updateInBackground(dir);
    }

    /**
     * Pick this launch's driver, export it via DM_VK_DRIVER and arm the launch guard; after
     * GUARD_STRIKES launches in a row end before their first frame the saved choice is reset.
     * Returns the name applied, or "" for the system driver.
     */
    String choose() throws ErrnoException {
        SharedPreferences prefs = prefs();
        // A forced driver from the host supersedes the saved choice and the default.
        String injected = host.forcedDriver();
        String pick = injected != null ? injected : prefs.getString("driver", defaultDriver());
        if (injected != null)
            guardFile().delete();
        String fallbackNotice = VkDrivers.readText(fallbackFile()); // note left by initFailed()
        if (fallbackNotice != null) {
            fallbackFile().delete();
            if (!(fallbackNotice = fallbackNotice.trim()).isEmpty())
                this.notice = GearText.s(activity(), "toast_driver_init_failed", label(fallbackNotice));
        }
        String problem = pick.isEmpty() ? null : problem(pick);
        boolean forcing = forcing();
        if (problem != null && forcing) {
            host.crumb("driver: " + pick + " is forced past the hardware check (" + problem
                    + "), this phone has " + hardwareSummary());
        } else if (problem != null) {
            // A saved choice that cannot run here resets itself.
            host.crumb("driver: saved choice " + pick + " cannot run here (" + problem
                    + "), this phone has " + hardwareSummary()
                    + ": the system driver is used and the choice reset");
            prefs.edit().putString("driver", "").apply();
            this.notice = localize(
                    "Драйвер Vulkan " + label(pick) + " не подходит: " + reasonText(problem)
                            + ". "
                            + "Используется системный драйвер.",
                    "Vulkan driver " + label(pick) + " cannot run here: " + reasonText(problem)
                            + ". "
                            + "The system driver is used.");
            pick = "";
        }
        host.crumb("driver: " + (pick.isEmpty() ? "system" : pick) + " (saved "
                + (prefs.contains("driver") ? "\"" + prefs.getString("driver", "") + "\""
                        : "none, default " + defaultDriver())
                + "), turnip possible " + turnipPossible() + ", " + hardwareSummary());
        File guard = guardFile();
        String prev = readText(guard);
        int strikes = 0;
        if (prev != null) {
            String[] parts = prev.split("\n");
            String prevDriver = parts[0].trim();
            try {
                strikes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
            } catch (NumberFormatException e) {
                strikes = 1;
            }
            if (!prevDriver.equals(pick))
                strikes = 0;
            Log.w("dm", "driver guard: last launch with " + prevDriver + " ended before its first frame ("
                    + strikes + " in a row)");
            if (strikes >= GUARD_STRIKES) {
                pick = "";
                strikes = 0;
                prefs.edit().putString("driver", "").apply();
                this.notice = GearText.s(activity(), "toast_driver_crashed", label(prevDriver));
            }
            guard.delete();
        }
        if (!pick.isEmpty()) {
            try (OutputStream out = new FileOutputStream(guard)) {
                out.write((pick + "\n" + (strikes + 1) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("dm", "driver guard: " + e);
            }
        }
        if (!pick.isEmpty()) {
            Os.setenv("DM_VK_DRIVER", pick, true);
        } else {
            Os.unsetenv("DM_VK_DRIVER");
        }
        if (forcing && !pick.isEmpty()) {
            Os.setenv("DM_VK_DRIVER_FORCE", "1", true);
        } else {
            Os.unsetenv("DM_VK_DRIVER_FORCE");
        }
        return pick;
    }

    String defaultDriver() {
        return host.defaultDriver(this);
    }

    /**
     * Default driver for this GPU: "" when Turnip cannot run here, else a manifest "auto"
     * match, else the installed package for the Adreno generation.
     */
    String gpuDefault() {
        if (!turnipPossible())
            return "";
        File dir = dir();
        int model = adrenoModel(gpuModel());
        if (model <= 0) {
            // Unknown model on a Qualcomm SoC: the generic package.
            return qualcommSoc() ? pkgIfPresent(dir, DEFAULT_DRIVER) : "";
        }
        if (AdrenoModel.tooOldForTurnip(model))
            return "";
        String byHint = autoDriverForGpu(dir);
        if (byHint != null)
            return byHint;
        if (model == 710 || model == 720 || model == 722)
            return pkgIfPresent(dir, DRIVER_A710);
        if (model >= 800 && model < 900)
            return pkgIfPresent(dir, DRIVER_A8XX);
        return pkgIfPresent(dir, DEFAULT_DRIVER);
    }

    private static String pkgIfPresent(File dir, String name) {
        return VkDrivers.hasDriverLib(new File(dir, name)) ? name : "";
    }

    /**
     * The first manifest package whose "auto" regex matches the GPU model and that is
     * installed, or null.
     */
    private static String autoDriverForGpu(File dir) {
        String model = gpuModel();
        if (model.isEmpty())
            return null;
        try {
            JSONArray packages = new JSONObject(readSmall(new File(dir, "manifest.json")))
                    .getJSONArray("packages");
            for (int i = 0; i < packages.length(); i++) {
                JSONObject meta = packages.getJSONObject(i);
                String hint = meta.optString("auto", "");
                String name = meta.getString("name");
                if (!hint.isEmpty() && Pattern.compile(hint).matcher(model).find()
                        && VkDrivers.hasDriverLib(new File(dir, name)))
                    return name;
            }
        } catch (Exception e) {
            // no manifest or a bad entry: no recommendation
        }
        return null;
    }

    static int adrenoModel(String gpu) {
        return AdrenoModel.of(gpu);
    }

    /** The Adreno kernel driver (kgsl) is present. */
    static boolean kgsl() {
        return new File("/dev/kgsl-3d0").exists() || new File("/sys/class/kgsl/kgsl-3d0").exists();
    }

    /** The Mali kernel driver is present. */
    static boolean mali() {
        return new File("/dev/mali0").exists();
    }

    /** The PowerVR kernel driver is present. */
    static boolean powervr() {
        return new File("/dev/pvrsrvkm").exists();
    }

    /**
     * Turnip can run here: kgsl is present and the Adreno model is new enough, or the model is
     * unknown on a Qualcomm SoC.
     */
    static boolean turnipPossible() {
        if (!kgsl())
            return false;
        int model = adrenoModel(gpuModel());
        if (model <= 0)
            return qualcommSoc();
        return !AdrenoModel.tooOldForTurnip(model);
    }

    /** SOC_MANUFACTURER or HARDWARE names Qualcomm. */
    static boolean qualcommSoc() {
        String soc = (Build.SOC_MANUFACTURER + " " + Build.HARDWARE).toLowerCase(Locale.ROOT);
        return soc.contains("qti") || soc.contains("qualcomm") || soc.contains("qcom");
    }

    static String gpuModel() {
        try (BufferedReader in = new BufferedReader(new FileReader("/sys/class/kgsl/kgsl-3d0/gpu_model"))) {
            String line = in.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** "gpu_model=... kgsl=... mali=... SoC=..." for breadcrumbs. */
    static String hardwareSummary() {
        String model = gpuModel();
        return "gpu_model=" + (model.isEmpty() ? "-" : model)
                + " kgsl=" + kgsl() + " mali=" + mali() + " SoC="
                + (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL);
    }

    /** GPU family of this phone: adreno (kgsl), mali, powervr, otherwise xclipse. */
    static String phoneFamily() {
        if (kgsl())
            return "adreno";
        if (mali())
            return "mali";
        if (powervr())
            return "powervr";
        return "xclipse";
    }

    /** Android release name for an API level; "API n" below API 28. */
    static String androidName(int sdk) {
        if (sdk >= 33)
            return String.valueOf(sdk - 20);
        if (sdk == 32)
            return "12L";
        if (sdk >= 28)
            return String.valueOf(sdk - 19);
        return "API " + sdk;
    }

    /** GPU family named in a text: mali, xclipse, powervr, adreno, or "". */
    static String familyWord(String text) {
        String f = text.toLowerCase(Locale.ROOT);
        if (f.contains("panvk") || f.contains("panfrost") || f.contains("mali"))
            return "mali";
        if (f.contains("radv") || f.contains("radeon") || f.contains("xclipse"))
            return "xclipse";
        if (f.contains("powervr") || f.contains("imagination") || f.contains("mesa-pvr"))
            return "powervr";
        if (f.contains("turnip") || f.contains("freedreno") || f.contains("adreno"))
            return "adreno";
        return "";
    }

    /** Family from the package name, else the meta name, description or library name, else "". */
    static String familyOf(String pkgName, JSONObject meta) {
        String family = familyWord(pkgName);
        if (!family.isEmpty() || meta == null)
            return family;
        family = familyWord(meta.optString("name", ""));
        if (!family.isEmpty())
            return family;
        family = familyWord(meta.optString("description", ""));
        if (!family.isEmpty())
            return family;
        return familyWord(meta.optString("libraryName", ""));
    }

    /** Whether a package family can run on this phone; unknown families pass. */
    static boolean familyFits(String family) {
        switch (family) {
            case "adreno":
                return turnipPossible();
            case "mali":
                return mali();
            case "powervr":
                return powervr();
            case "xclipse":
                return !kgsl() && !mali() && !powervr();
            default:
                return true;
        }
    }

    /**
     * Why a package cannot run on this device: another GPU family ("no-<family>"), a glibc
     * build ("glibc-build") or a higher minimum API ("min-api N"); null when none is known.
     */
    static String packageProblem(String pkgName, JSONObject meta) {
        String family = familyOf(pkgName, meta);
        if (!familyFits(family))
            return "no-" + family;
        if (meta != null && meta.optString("abi", "").toLowerCase(Locale.ROOT).contains("glibc"))
            return "glibc-build";
        int minApi = meta != null ? meta.optInt("minApi", 0) : 0;
        if (minApi > Build.VERSION.SDK_INT)
            return "min-api " + minApi;
        return null;
    }

    /** meta.json of an installed package, or null when absent/unreadable. */
    JSONObject meta(String pkgName) {
        try {
            return new JSONObject(readSmall(new File(new File(dir(), pkgName), "meta.json")));
        } catch (Exception e) {
            return null;
        }
    }

    String family(String pkgName) {
        return familyOf(pkgName, meta(pkgName));
    }

    /**
     * packageProblem plus a scan of the driver library's DT_NEEDED entries: glibc sonames give
     * "glibc-build", a versioned soname the package does not ship gives "missing-lib name".
     */
    String problem(String pkgName) {
        File pkg = new File(dir(), pkgName);
        JSONObject meta = meta(pkgName);
        String fromMeta = packageProblem(pkgName, meta);
        if (fromMeta != null)
            return fromMeta;
        File lib = driverLib(pkg, meta);
        if (lib != null) {
            for (String dep : elfNeeded(lib)) {
                if (dep.equals("libc.so.6") || dep.equals("libm.so.6") || dep.equals("libpthread.so.0")
                        || dep.equals("libdl.so.2") || dep.contains("ld-linux"))
                    return "glibc-build";
                // Only versioned sonames are expected inside the package.
                if (dep.matches(".*\\.so\\.[0-9].*") && !new File(pkg, dep).exists())
                    return "missing-lib " + dep;
            }
        }
        return null;
    }

    /** Readable wording for a problem code, for breadcrumbs and notices. */
    String reasonText(String code) {
        if (code == null || code.isEmpty())
            return "";
        switch (code) {
            case "glibc-build":
                return localize(
                        "это сборка для Linux/glibc (эмуляторы вроде Winlator "
                                + "glibc), "
                                + "нужен Android-пакет этого драйвера (например …-adrenotools.zip)",
                        "this is a Linux glibc build (for Winlator-style glibc containers); "
                                + "use the Android package of this driver (e.g. …-adrenotools.zip)");
            case "no-adreno":
                return localize("он только для Adreno 6xx+ (Snapdragon)",
                        "it is for Adreno 6xx+ (Snapdragon) GPUs only");
            case "no-mali":
                return localize("он только для Mali", "it is for Mali GPUs only");
            case "no-powervr":
                return localize("он только для PowerVR", "it is for PowerVR GPUs only");
            case "no-xclipse":
                return localize("он только для Samsung Xclipse", "it is for Samsung Xclipse GPUs only");
            case "no-gpu":
                return localize("драйвер не видит GPU этого телефона", "the driver sees no GPU on this phone");
            case "no-library":
                return localize("в пакете нет библиотеки драйвера", "the package has no driver library");
            case "load-failed":
                return localize("драйвер не открылся", "the driver could not be opened");
            case "init-failed":
            case "init-failed-all":
            case "init-failed-restart":
                return localize("с ним не запустилась графика игры (ошибка инициализации Vulkan)",
                        "the game's graphics did not start with it (Vulkan initialization failed)");
            case "not-taken-over":
                return localize("драйвер не загрузился, вместо него работал системный "
                                + "(подробности в логе)",
                        "the driver did not load and the system driver ran instead (details in the log)");
            default:
                if (code.startsWith("missing-lib"))
                    return localize("в пакете не хватает библиотеки", "the package lacks a library")
                            + code.substring("missing-lib".length());
                if (code.startsWith("min-api")) {
                    int need = 0;
                    try {
                        need = Integer.parseInt(code.substring("min-api".length()).trim());
                    } catch (NumberFormatException e) {
                        // unreadable number: stays 0
                    }
                    return localize("нужен Android " + androidName(need) + " или новее, а здесь Android "
                                    + androidName(Build.VERSION.SDK_INT),
                            "it needs Android " + androidName(need) + " or newer, this phone has "
                                    + "Android " + androidName(Build.VERSION.SDK_INT));
                }
                return code;
        }
    }

    /** Installed packages: directories in dir() holding a *.so, sorted by name. */
    String[] packages() {
        File[] all = dir().listFiles();
        List<String> ok = new ArrayList<>();
        if (all != null) {
            for (File f : all) {
                File[] files = f.isDirectory() && !f.getName().startsWith(".") && !f.getName().endsWith(".tmp")
                        ? f.listFiles() : null;
                if (files != null) {
                    for (File g : files) {
                        if (g.getName().endsWith(".so")) {
                            ok.add(f.getName());
                            break;
                        }
                    }
                }
            }
        }
        Collections.sort(ok);
        return ok.toArray(new String[0]);
    }

    /**
     * Display label: the meta.json name with the directory name in brackets; the bare
     * directory name when there is no name or another package shares it.
     */
    String label(String pkgName) {
        String name = metaName(pkgName);
        if (name.isEmpty())
            return pkgName;
        for (String other : packages())
            if (!other.equals(pkgName) && name.equals(metaName(other)))
                return pkgName;
        return name + " (" + pkgName + ")";
    }

    /** The name field of an installed package's meta.json, or "". */
    private String metaName(String pkgName) {
        File meta = new File(new File(dir(), pkgName), "meta.json");
        try (FileInputStream in = new FileInputStream(meta)) {
            byte[] buffer = new byte[(int) Math.min(meta.length(), 65536)];
            int length = in.read(buffer);
            return new JSONObject(new String(buffer, 0, Math.max(length, 0), "UTF-8"))
                    .optString("name", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The package's driver library: the libraryName meta.json declares when present, otherwise
     * a *.so, preferring one with "vulkan" in its name.
     */
    static File driverLib(File pkg, JSONObject meta) {
        String named = meta != null ? meta.optString("libraryName", "") : "";
        if (!named.isEmpty() && !named.contains("/")) {
            File file = new File(pkg, named);
            if (file.isFile())
                return file;
        }
        File fallback = null;
        File[] files = pkg.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".so"))
                    continue;
                if (fallback == null
                        || (f.getName().contains("vulkan") && !fallback.getName().contains("vulkan"))) {
                    fallback = f;
                }
            }
        }
        return fallback;
    }

    /** DT_NEEDED names of a 64-bit ELF file, empty on any format surprise or I/O error. */
    static List<String> elfNeeded(File file) {
        List<String> needed = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] ehdr = new byte[64];
            raf.readFully(ehdr);
            if (ehdr[0] != 0x7f || ehdr[1] != 'E' || ehdr[2] != 'L' || ehdr[3] != 'F' || ehdr[4] != 2)
                return needed; // not ELF64
            ByteBuffer b = ByteBuffer.wrap(ehdr).order(ByteOrder.LITTLE_ENDIAN);
            long phoff = b.getLong(32);
            int phentsize = b.getShort(54) & 0xffff;
            int phnum = b.getShort(56) & 0xffff;
            if (phentsize != 56 || phnum == 0 || phnum > 64)
                return needed;
            byte[] ph = new byte[phentsize * phnum];
            raf.seek(phoff);
            raf.readFully(ph);
            ByteBuffer p = ByteBuffer.wrap(ph).order(ByteOrder.LITTLE_ENDIAN);
            long dynOff = -1;
            long dynSize = 0;
            for (int i = 0; i < phnum; i++) {
                int o = i * phentsize;
                if (p.getInt(o) == 2) { // PT_DYNAMIC
                    dynOff = p.getLong(o + 8);
                    dynSize = p.getLong(o + 32);
                }
            }
            if (dynOff < 0)
                return needed;
            byte[] dyn = new byte[(int) Math.min(dynSize, 8192)];
            raf.seek(dynOff);
            raf.readFully(dyn);
            ByteBuffer d = ByteBuffer.wrap(dyn).order(ByteOrder.LITTLE_ENDIAN);
            List<Long> offsets = new ArrayList<>();
            long strtabAddr = 0;
            long strsz = 0;
            for (int i = 0; i + 16 <= dyn.length; i += 16) {
                long tag = d.getLong(i);
                long val = d.getLong(i + 8);
                if (tag == 0) // DT_NULL
                    break;
                if (tag == 5) // DT_STRTAB (vaddr)
                    strtabAddr = val;
                else if (tag == 10) // DT_STRSZ
                    strsz = val;
                else if (tag == 1) // DT_NEEDED (strtab offset)
                    offsets.add(val);
            }
            // vaddr -> file offset via PT_LOAD.
            long strtabOff = -1;
            for (int i = 0; i < phnum; i++) {
                int o = i * phentsize;
                if (p.getInt(o) != 1) // PT_LOAD
                    continue;
                long p_off = p.getLong(o + 8);
                long p_vaddr = p.getLong(o + 16);
                long p_filesz = p.getLong(o + 32);
                if (strtabAddr >= p_vaddr && strtabAddr < p_vaddr + p_filesz)
                    strtabOff = strtabAddr - p_vaddr + p_off;
            }
            if (strtabOff < 0)
                return needed;
            for (long off : offsets) {
                if (off >= strsz)
                    continue;
                raf.seek(strtabOff + off);
                StringBuilder name = new StringBuilder();
                int c;
                while ((c = raf.read()) > 0 && name.length() < 128)
                    name.append((char) c);
                needed.add(name.toString());
            }
        } catch (Exception e) {
            // unreadable: no verdict
        }
        return needed;
    }

    /** Some *.so file directly in the directory. */
    static boolean hasDriverLib(File dir) {
        File[] all = dir.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().endsWith(".so"))
                    return true;
            }
        }
        return false;
    }

    /** UTF-8 file content, or null when missing/unreadable. */
    static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Whole file as UTF-8 text. */
    static String readSmall(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        }
    }

    /** Whole stream as UTF-8 text; the caller closes it. */
    static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0)
            out.write(buffer, 0, length);
        return out.toString("UTF-8");
    }

    /** Total bytes under a file or directory. */
    static long treeSize(File file) {
        if (!file.isDirectory())
            return file.length();
        File[] children = file.listFiles();
        long total = 0;
        if (children != null) {
            for (File child : children)
                total += treeSize(child);
        }
        return total;
    }

    /**
     * Origin sidecar: how a package came ("bundled" with the build stamp, "import" with the
     * source path, "download" from the manifest).
     */
    static void writeOrigin(File pkg, String via, String detail) {
        try (OutputStream out = new FileOutputStream(new File(pkg, ORIGIN))) {
            out.write((via + "\t" + detail.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("dm", "driver origin " + pkg.getName() + ": " + e);
        }
    }

    /** {via, detail} of a package's origin sidecar, or null when none was recorded. */
    static String[] readOrigin(File pkg) {
        String text = readText(new File(pkg, ORIGIN));
        if (text == null || text.trim().isEmpty())
            return null;
        String[] parts = text.trim().split("\t", 2);
        return parts.length == 2 ? parts : new String[]{parts[0], ""};
    }

    /** GET with a size cap and at most five redirects, followed by hand. */
    static byte[] httpGet(String url, int cap) throws IOException {
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            if (code / 100 == 3) {
                url = conn.getHeaderField("Location");
                conn.disconnect();
                if (url == null)
                    break;
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > cap)
                        throw new IOException("too large: " + url);
                }
                return out.toByteArray();
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /** SHA-256 as lowercase hex, "" when unavailable. */
    static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Unpack a package zip via a .tmp directory renamed into place; only libraries, .json and
     * .txt entries are kept, flattened to their file names.
     */
    static void unzipDriver(InputStream data, File dest) throws IOException {
        File tmp = new File(dest.getPath() + ".tmp");
        deleteDriverTree(tmp);
        tmp.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(data)) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;
                String name = new File(entry.getName()).getName(); // no entry path reaches disk
                if (!name.endsWith(".so") && !name.matches(".+\\.so\\.[0-9][0-9.]*")
                        && !name.endsWith(".json") && !name.endsWith(".txt"))
                    continue;
                try (OutputStream out = new FileOutputStream(new File(tmp, name))) {
                    int n;
                    while ((n = zip.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
            }
        }
        if (!hasDriverLib(tmp)) {
            deleteDriverTree(tmp);
            throw new IOException("no driver library in the package");
        }
        deleteDriverTree(dest);
        if (!tmp.renameTo(dest))
            throw new IOException("rename failed: " + dest);
    }

    static void deleteDriverTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteDriverTree(child);
        }
        file.delete();
    }

    /**
     * Extract the APK's bundled packages (assets/drivers) into dir. Packages that cannot run
     * on this phone are skipped (and removed when they were bundled before, unless forcing);
     * packages already extracted by this build are left alone.
     */
    void extractBundled(File dir) {
        String stamp = bundleStamp();
        try {
            String[] pkgs = activity().getAssets().list("drivers");
            if (pkgs == null)
                return;
            for (String pkg : pkgs) {
                String[] files = activity().getAssets().list("drivers/" + pkg);
                if (files == null || files.length == 0)
                    continue; // not a package directory
                File target = new File(dir, pkg);
                String[] origin = readOrigin(target);
                JSONObject meta = null;
                try (InputStream mi = activity().getAssets().open("drivers/" + pkg + "/meta.json")) {
                    meta = new JSONObject(readStream(mi));
                } catch (Exception e) {
                    // meta.json is optional
                }
                String problem = packageProblem(pkg, meta);
                if (problem != null && !forcing()) {
                    if (target.isDirectory() && (origin == null || "bundled".equals(origin[0]))) {
                        deleteDriverTree(target);
                        Log.i("dm", "bundled driver " + pkg + ": removed, not for this phone (" + problem + ")");
                    }
                    continue;
                }
                // Already extracted by this build.
                if (origin != null && "bundled".equals(origin[0]) && stamp.equals(origin[1])
                        && hasDriverLib(target))
                    continue;
                target.mkdirs();
                new File(target, ORIGIN).delete();
                for (String name : files) {
                    try (InputStream in = activity().getAssets().open("drivers/" + pkg + "/" + name);
                            OutputStream out = new FileOutputStream(new File(target, name))) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                    }
                }
                writeOrigin(target, "bundled", stamp);
                Log.i("dm", "bundled driver " + pkg + ": extracted (" + files.length + " files)");
            }
        } catch (IOException e) {
            Log.e("dm", "bundled drivers: " + e);
        }
    }

    /** versionName/lastUpdateTime of this install, the stamp of bundled packages. */
    String bundleStamp() {
        try {
            PackageInfo info = activity().getPackageManager().getPackageInfo(activity().getPackageName(), 0);
            return info.versionName + "/" + info.lastUpdateTime;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Import packages from src: *.zip packages not installed yet are unpacked, package
     * directories are synced file by file where the sizes differ.
     */
    static void importDrivers(File src, File dir) {
        File[] entries = src.listFiles();
        if (entries == null)
            return;
        for (File entry : entries) {
            if (entry.isFile() && entry.getName().endsWith(".zip")) {
                String pkg = entry.getName().substring(0, entry.getName().length() - 4);
                File target = new File(dir, pkg);
                if (hasDriverLib(target))
                    continue;
                try (InputStream in = new FileInputStream(entry)) {
                    unzipDriver(in, target);
                    writeOrigin(target, "import", entry.getPath());
                    Log.i("dm", "driver package " + pkg + ": unpacked from zip");
                } catch (IOException e) {
                    Log.e("dm", "driver package " + entry.getName() + ": " + e);
                }
                continue;
            }
            File[] files = entry.isDirectory() ? entry.listFiles() : null;
            if (files == null)
                continue;
            File target = new File(dir, entry.getName());
            target.mkdirs();
            boolean copied = false;
            for (File file : files) {
                File local = new File(target, file.getName());
                if (local.length() == file.length() || file.getName().equals(ORIGIN))
                    continue;
                try (InputStream in = new FileInputStream(file);
                        OutputStream out = new FileOutputStream(local)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                    Log.i("dm", "driver package " + entry.getName() + ": " + file.getName() + " copied");
                    copied = true;
                } catch (IOException e) {
                    Log.e("dm", "driver package " + entry.getName() + ": " + e);
                }
            }
            // Record the import when something was copied or no origin exists yet.
            if (copied || readOrigin(target) == null)
                writeOrigin(target, "import", entry.getPath());
        }
    }

    /**
     * On a background thread, download the manifest and every listed package that is missing,
     * was not removed by the player and fits this GPU family; a SHA-256 mismatch skips it.
     */
    private void updateInBackground(File dir) {
        String manifestUrl = host.driverManifestUrl();
        Set<String> removed =
                new HashSet<>(prefs().getStringSet("driver_removed", Collections.emptySet()));
        new Thread(() -> {
            try {
                byte[] raw = VkDrivers.httpGet(manifestUrl, 1 << 20);
                JSONArray packages = new JSONObject(new String(raw, "UTF-8")).getJSONArray("packages");
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(dir, "manifest.json"))) {
                    out.write(raw);
                }
                for (int i = 0; i < packages.length(); i++) {
                    // One package that fails is skipped; the later ones are still fetched.
                    try {
                        JSONObject meta = packages.getJSONObject(i);
                        String name = meta.getString("name");
                        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")
                                || VkDrivers.hasDriverLib(new File(dir, name)) || removed.contains(name))
                            continue; // bad name, already installed, or removed by the player
                        String family = meta.optString("family", "");
                        if (family.isEmpty())
                            family = VkDrivers.familyWord(name + " " + meta.optString("title", ""));
                        if (!VkDrivers.familyFits(family)) {
                            Log.i("dm", "driver " + name + ": for " + family + ", not this GPU ("
                                    + VkDrivers.phoneFamily() + "), not downloaded");
                            continue;
                        }
                        byte[] zip = VkDrivers.httpGet(meta.getString("url"), 64 << 20);
                        String sha = VkDrivers.sha256(zip);
                        if (!sha.equalsIgnoreCase(meta.getString("sha256"))) {
                            Log.e("dm", "driver " + name + ": SHA-256 mismatch " + sha + ", skipped");
                            continue;
                        }
                        VkDrivers.unzipDriver(new ByteArrayInputStream(zip), new File(dir, name));
                        VkDrivers.writeOrigin(new File(dir, name), "download", "manifest");
                        Log.i("dm", "driver " + name + ": downloaded (" + zip.length + " bytes)");
                    } catch (Exception e) {
                        Log.i("dm", "driver package " + i + " skipped: " + e);
                    }
                }
            } catch (Exception e) {
                Log.i("dm", "driver update skipped: " + e);
            }
        }, "dm-driver-update").start();
    }

    /** gameStarted(view, null). */
    void gameStarted(View root) {
        gameStarted(root, null);
    }

    /**
     * The game has started: show a pending notice and watch this launch until its first
     * frames, which clear the launch guard. onFirstFrames runs once at that point.
     */
    void gameStarted(View root, Runnable onFirstFrames) {
        String note = this.notice;
        if (note != null) {
            fallbackNotice(note);
            this.notice = null;
        }
        this.onFirstFrames = onFirstFrames;
        startedAt = SystemClock.uptimeMillis();
        if (root != null)
            root.postDelayed(() -> watch(root), 1000);
    }

    // Polls once a second while the engine starts, then runs watchTick; after three failed
    // ticks the guard is released and the first-frames callback runs.
    private void watch(View root) {
        if (activity().isDestroyed())
            return;
        if (!host.started()) {
            root.postDelayed(() -> watch(root), 1000);
            return;
        }
        try {
            watchTick(root);
        } catch (Throwable e) {
            host.crumb("driver watch: " + e);
            if (++watchErrors < 3) {
                root.postDelayed(() -> watch(root), 1000);
            } else {
                guardDone = true;
                statusDone = true;
                guardFile().delete();
                if (!firstFrameDone) {
                    firstFrameDone = true;
                    firstFrames();
                }
            }
        }
    }

    private void watchTick(View root) {
        String[] st = status();
        if (!initFailHandled && st != null && st[2].startsWith("init-failed"))
            initFailed(st);
        if (!statusDone && st != null) {
            statusDone = true;
            host.crumb("Vulkan driver status: requested \"" + st[0] + "\" active " + st[1]
                    + " reason " + st[2] + (st.length > 3 ? " " + st[3] : ""));
            if (!st[0].isEmpty() && "system".equals(st[1])) {
                Log.w("dm", "driver " + st[0] + " did not start (" + st[2] + "): system driver");
                fallbackNotice(GearText.s(activity(), "toast_driver_fallback", label(st[0]), reasonText(st[2])));
                guardFile().delete();
                guardDone = true;
            }
        }
        if (!guardDone || !firstFrameDone) {
            float[] stats = host.frameStats();
            boolean noStats = stats == null;
            if (noStats)
                stats = zeroStats; // no frame stats: cleared after 20 s instead
            if (stats[0] > 0 && !guardDone) {
                guardFile().delete();
                guardDone = true;
                Log.i("dm", "driver guard: first frames presented, guard cleared");
            }
            if (stats[0] > 0 && !firstFrameDone) {
                firstFrameDone = true;
                host.crumb(String.format(Locale.ROOT,
                        "first frames presented %.1f s after the game started (%.0f fps, frame %.1f ms)",
                        (SystemClock.uptimeMillis() - startedAt) / 1000.0, stats[0], stats[1]));
                firstFrames();
            }
            if (noStats && SystemClock.uptimeMillis() - startedAt > 20000) {
                if (!guardDone) {
                    guardFile().delete();
                    guardDone = true;
                    Log.i("dm", "driver guard: no frame stats in this port, cleared after 20 s");
                }
                if (!firstFrameDone) {
                    firstFrameDone = true;
                    firstFrames();
                }
                if (st == null)
                    statusDone = true;
            }
        }
        if (guardDone && statusDone && firstFrameDone)
            return;
        root.postDelayed(() -> watch(root), 1000);
    }

    /** Show a notice as a dialog, or as a toast when no dialog can be shown. */
    private void fallbackNotice(String message) {
        host.crumb("driver notice: " + message);
        try {
            new AlertDialog.Builder(activity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (d, w) -> host.immersive())
                    .setOnCancelListener(d -> host.immersive())
                    .show();
        } catch (Throwable e) {
            host.crumb("driver notice: no dialog (" + e + "), toast");
            Toast.makeText(activity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle an init-failed driver status; true when the app has to restart
     * (init-failed-restart without a forced driver).
     */
    boolean graphicsFailed() {
        String[] st = status();
        if (st != null && st[2].startsWith("init-failed")) {
            initFailed(st);
            return "init-failed-restart".equals(st[2]) && host.forcedDriver() == null;
        }
        return false;
    }

    private void initFailed(String[] st) {
        if (initFailHandled)
            return;
        initFailHandled = true;
        statusDone = true;
        String requested = st[0];
        String reason = st[2];
        String detail = st.length > 3 ? st[3] : "";
        SharedPreferences prefs = prefs();
        boolean saved = !requested.isEmpty()
                && requested.equals(prefs.getString("driver", defaultDriver()));
        if (saved)
            prefs.edit().putString("driver", "").commit();
        guardFile().delete();
        guardDone = true;
        host.crumb("driver: " + requested + " failed to start (Vulkan initialization, " + detail
                + "), fell back to system driver "
                + ("init-failed".equals(reason) ? "in this process"
                        : "init-failed-all".equals(reason)
                                ? "in this process, but the system driver failed too (start error)"
                                : "by restarting the app (no retry in this process: the engine had started)")
                + (saved ? "; the saved choice is now the system driver"
                        : "; the saved choice (" + prefs.getString("driver", "")
                                + ") was changed meanwhile, left as is"));
        Log.w("dm", "driver " + requested + " failed to start (" + reason + "): system driver");
        if ("init-failed".equals(reason)) {
            fallbackNotice(GearText.s(activity(), "toast_driver_init_failed", label(requested)));
        } else if ("init-failed-restart".equals(reason)) {
            // Leave the notice for the next launch (read and cleared in choose()).
            try (OutputStream out = new FileOutputStream(fallbackFile())) {
                out.write(requested.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("dm", "driver fallback note: " + e);
            }
        }
    }

    private void firstFrames() {
        Runnable run = onFirstFrames;
        onFirstFrames = null;
        if (run != null)
            run.run();
    }

    /**
     * Native driver status, tab-separated "requested\tactive\treason[\tdetail]"; null before
     * the library is loaded, on error, or with fewer than three fields.
     */
    String[] status() {
        if (!host.libraryLoaded())
            return null;
        String s;
        try {
            s = host.driverStatus();
        } catch (Throwable e) {
            return null;
        }
        String[] parts = s == null ? new String[0] : s.split("\t", -1);
        return parts.length >= 3 ? parts : null;
    }

}
