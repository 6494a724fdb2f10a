package com.elvinex.d2r;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Exports of the save tree and the import of one of them, run by the {@link FrontMenu.Saves} port.
 *
 * Exports go to {@code Downloads/<game>/saves/} when "All files access" is granted and that folder is
 * writable, otherwise to {@code saves} under {@code getExternalFilesDir}. An import is only requested here;
 * the swap itself is done at the next start by {@link #applyPending}.
 */
final class SaveTransfer implements FrontMenu.Saves {

    /** The pending import request: holds the absolute path of the chosen export. */
    static final String REQUEST = "save-import.txt";
    /**
     * Marker of an import whose swap has begun: {@code swap} on the first line, the name of the export
     * made of the previous save (or nothing) on the second. Written atomically (tmp + rename).
     */
    static final String PHASE = "save-import.phase";

    /** Serializes every filesystem transaction over the save tree. */
    private static final Object LOCK = new Object();
    private static ExecutorService worker;

    private final Context ctx;
    /** The live save tree in filesDir. */
    private final File save;
    private final File exports;

    SaveTransfer(Context ctx, File save, File exports) {
        this.ctx = ctx;
        this.save = save;
        this.exports = exports;
    }

    /** The transfer of one game, {@code gameDir} being its folder under Downloads. */
    static SaveTransfer forGame(Context ctx, String gameDir) {
        File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                gameDir + "/saves");
        File privateDir = ctx.getExternalFilesDir(null);
        // The condition creates the Downloads folder as a side effect. getExternalFilesDir can
        // return null when shared storage is unavailable, and publicDir is then used as is.
        File exportDir = allFilesAccess(ctx)
                && (publicDir.isDirectory() || publicDir.mkdirs()) && publicDir.canWrite()
                ? publicDir : privateDir != null
                ? new File(privateDir, "saves") : publicDir;
        return new SaveTransfer(ctx, new File(ctx.getFilesDir(), "save"), exportDir);
    }

    /** Deletes a file or a whole tree, ignoring failures. */
    static void deleteTree(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Whether the "All files access" permission is granted. */
    static boolean allFilesAccess(Context ctx) {
        return Environment.isExternalStorageManager();
    }

    @Override public String where() {
        return exports.getAbsolutePath();
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /** A time-stamped export name ending in suffix that no export has yet. */
    private String freeName(String suffix) {
        String name = stamp() + suffix;
        // Stamps have one-second resolution and exportTo refuses an existing name. For example, a
        // second import in the same second gets "-2-before-import".
        for (int n = 2; new File(exports, name).exists(); n++)
            name = stamp() + "-" + n + suffix;
        return name;
    }

    /** The number of files and the total of their bytes under a file or a tree. */
    private static long[] count(File file) {
        // A missing file counts as {0, 0} because length() is 0 for it. Any other non-directory
        // counts as one file of its length.
        if (!file.isDirectory()) return new long[]{file.isFile() ? 1 : 0, file.length()};
        long[] total = {0, 0};
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                long[] sub = count(child);
                total[0] += sub[0];
                total[1] += sub[1];
            }
        }
        return total;
    }

    /** Copies a file or a tree, syncing every file and checking its length. */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to);
            File[] children = from.listFiles();
            if (children == null) throw new IOException("list " + from);
            for (File child : children) copyTree(child, new File(to, child.getName()));
        } else {
            byte[] buffer = new byte[65536];
            try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                out.getFD().sync();
            }
            // A length mismatch after the sync turns a truncated copy into an error instead of an
            // export that looks valid.
            if (to.length() != from.length()) throw new IOException("short copy " + to);
        }
    }

    // Exports ---------------------------------------------------------------

    /** Copies the tree into {@code dir/name} through a {@code .part} sibling, returning the name. */
    private static String exportTo(File source, File dir, String name) throws IOException {
        // An empty tree is refused, since list() hides empty exports and requestImport rejects
        // them.
        if (count(source)[0] == 0) throw new IOException("no save yet");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File part = new File(dir, name + ".part");
        File target = new File(dir, name);
        deleteTree(part);
        copyTree(source, part);
        // An existing target is never overwritten. The copy is dropped and the call fails, which
        // is why callers pick a free name.
        if (target.exists() || !part.renameTo(target)) {
            deleteTree(part);
            throw new IOException("rename " + target);
        }
        long[] counts = count(target);
        Log.i("dm", "[saves] exported " + source + " -> " + target
                + " (" + counts[0] + " files, " + counts[1] + " bytes)");
        return name;
    }

    /** A copy of the whole save tree under a time stamp, or the error prefixed with '!'. */
    @Override public String export() {
        try {
            // Under LOCK, so an import being applied does not move the tree while it is copied.
            synchronized (LOCK) { return exportTo(save, exports, freeName("")); }
        } catch (IOException e) {
            Log.e("dm", "[saves] export failed: " + e.getMessage());
            return "!" + e.getMessage();
        }
    }

    /** The non-empty exports, newest first, as "name\tfiles\tbytes". */
    @Override public String[] list() {
        File[] dirs = exports.listFiles();
        List<String> out = new ArrayList<>();
        if (dirs != null) {
            // Names made by stamp() sort lexically in time order, so reverse name order is newest
            // first.
            Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
            for (File d : dirs) {
                // Skips .part leftovers of exports that were cut short.
                if (!d.isDirectory() || d.getName().endsWith(".part")) continue;
                long[] counts = count(d);
                if (counts[0] > 0) out.add(d.getName() + "\t" + counts[0] + "\t" + counts[1]);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Records the import of an export for the next start; null on success, else the error. */
    @Override public String requestImport(String name) {
        File source = new File(exports, name);
        if (!source.isDirectory() || count(source)[0] == 0) return "not found: " + source;
        // Overwrites any earlier request, so only the latest choice is imported.
        try (OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), REQUEST))) {
            out.write(source.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) { return e.getMessage(); }
        Log.i("dm", "[saves] import of " + source + " requested for the next start");
        return null;
    }

    // Internal files of the swap, siblings of the tree they move ----------------

    private File part() { return new File(save.getParentFile(), "save.import.part"); }
    private File old() { return new File(save.getParentFile(), "save.before-import"); }

    /** Whether a request or the leftovers of an interrupted import are there. */
    boolean needsWork() {
        return new File(ctx.getFilesDir(), REQUEST).exists()
                || new File(ctx.getFilesDir(), PHASE).exists()
                || part().exists()
                || !save.exists() && old().exists();
    }

    /** Runs {@link #applyPending} on a daemon thread and hands the result to {@code sink} on the UI thread. */
    void applyPendingAsync(Activity activity, Consumer<String> sink) {
        ExecutorService service;
        // One lazily created worker is shared by all instances and guarded by LOCK. Its single
        // thread runs imports one after another, and as a daemon it never keeps the process alive.
        synchronized (LOCK) {
            service = worker;
            if (service == null) {
                service = Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "front-saves");
                    thread.setDaemon(true);
                    return thread;
                });
                worker = service;
            }
        }
        service.execute(() -> {
            String message;
            try { message = applyPending(); }
            catch (RuntimeException e) { message = "!" + e; }
            String result = message;
            activity.runOnUiThread(() -> sink.accept(result));
        });
    }

    /**
     * Performs a requested import, or cleans up what an interrupted one left. Returns null when there was
     * no request, the message to show otherwise ('!'-prefixed on failure).
     */
    String applyPending() {
        synchronized (LOCK) { return applyLocked(); }
    }

    private static void writePhase(File phase, String previous) throws IOException {
        // The phase is written to a tmp file, synced, then renamed, so the phase file is either
        // absent or complete.
        File tmp = new File(phase.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(("swap\n" + (previous == null ? "" : previous))
                    .getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(phase)) {
            tmp.delete();
            throw new IOException("rename " + phase);
        }
    }

    private String applyLocked() {
        File request = new File(ctx.getFilesDir(), REQUEST);
        File phase = new File(ctx.getFilesDir(), PHASE);
        File part = part();
        File old = old();
        if (!request.isFile()) {
            // Without a request, only recovery is done. A save left aside goes back into place,
            // and copies and markers of an interrupted run are dropped.
            if (!save.exists() && old.isDirectory() && old.renameTo(save))
                Log.w("dm", "[saves] the save left aside by an interrupted import was put back");
            if (part.exists()) deleteTree(part);
            phase.delete();
            new File(phase.getPath() + ".tmp").delete(); // residue of a kill in writePhase
            return null;
        }

        String chosen = "";
        try {
            chosen = new String(Files.readAllBytes(request.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {}
        File incoming = new File(chosen);
        // The name of the export made of the save being replaced, if any.
        String previous = null;
        try {
            // A phase file means the copy was complete and any old tree was gone when it was
            // written, so the swap can be resumed without copying again.
            if (phase.isFile()) {
                // The swap had begun: finish it.
                String[] fields;
                try {
                    byte[] data = Files.readAllBytes(phase.toPath());
                    fields = new String(data, StandardCharsets.UTF_8).split("\n");
                } catch (IOException e) {
                    // An unreadable phase still resumes the swap; only the name of the backup is
                    // lost.
                    fields = new String[0];
                }
                // "swap\n" splits to {"swap"}, so there is no previous export; "swap\nNAME" gives
                // {"swap", "NAME"}.
                String payload = fields.length > 1 ? fields[1].trim() : "";
                if (!payload.isEmpty()) previous = payload;
                Log.w("dm", "[saves] finishing an import cut short ("
                        + (part.exists() ? "copy ready" : "copy already in place")
                        + (old.exists() ? ", the old save aside" : "") + ")");
            } else {
                // Puts back a save left aside before backing up, so the backup and the swap see
                // the live tree.
                if (!save.exists() && old.isDirectory() && !old.renameTo(save))
                    throw new IOException("rename " + old);
                if (!incoming.isDirectory() || count(incoming)[0] == 0)
                    throw new IOException("the export is gone: " + chosen);

                // Back up the current save as an export first.
                if (count(save)[0] > 0) {
                    previous = exportTo(save, exports, freeName("-before-import"));
                }
                // Named kill points for tests. A kill before the phase is written leaves the
                // request alone, so the next start redoes the import from the backup step.
                point("backup");
                deleteTree(part);
                copyTree(incoming, part);
                point("copy");
                deleteTree(old);
                // The swap renames save to old, which needs old to be absent. A stale old would
                // also be taken for the current save during recovery.
                if (old.exists()) throw new IOException("delete " + old);
                writePhase(phase, previous);
                point("phase");
            }

            // The swap: live tree aside, copy into place.
            if (part.exists()) {
                if (save.exists()) {
                    // With both trees present, which one is current cannot be told, so the swap is
                    // refused.
                    if (old.exists()) throw new IOException(
                            "both " + save + " and " + old + " exist with the copy ready");
                    if (!save.renameTo(old)) throw new IOException("rename " + save);
                    point("aside");
                }
                if (!part.renameTo(save)) throw new IOException("rename " + part);
                point("swapped");
            }
            if (!save.exists()) throw new IOException("the imported copy is gone");
            deleteTree(old);
            point("cleaned");
            // The request must go before the phase. If it were the other way round, a kill in
            // between would leave a bare request, and the next start would import again over the
            // new save.
            request.delete();
            phase.delete();
            Log.i("dm",
                    "[saves] imported " + incoming + " -> " + save
                    + (previous == null ? "" : " (the previous saves: " + previous + ")"));
            return Ui.t(ctx,
                    "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0438\u043c\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u043e: "
                            + incoming.getName()
                            + (previous == null ? "" : "\n\u041f\u0440\u0435\u0436\u043d\u0435\u0435: saves/" + previous),
                    "Save imported: " + incoming.getName()
                            + (previous == null ? "" : "\nThe previous one: saves/" + previous));
        } catch (IOException e) {
            // Put the current save back and drop the request.
            if (!save.exists() && old.isDirectory()) old.renameTo(save);
            deleteTree(part);
            request.delete();
            phase.delete();
            Log.e("dm",
                    "[saves] import of " + chosen + " failed, the current saves are kept: " + e.getMessage());
            return "!" + Ui.t(ctx,
                    "\u0418\u043c\u043f\u043e\u0440\u0442 \u043d\u0435 \u0443\u0434\u0430\u043b\u0441\u044f, \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u043d\u0435 \u0442\u0440\u043e\u043d\u0443\u0442\u043e: ",
                    "The import failed, the current save is kept: ") + e.getMessage();
        }
    }

    // Fault injection ------------------------------------------------------

    /** Thrown at a named point of the import to simulate a kill. */
    static final class Killed extends RuntimeException {
        Killed(String point) { super("killed at " + point); }
    }

    /** The point at which the next import is cut short, for tests. */
    static volatile String testKillAt;
    /**
     * One-shot: the point is cleared so the recovery run that follows is not killed again.
     */
    private static void point(String name) {
        if (name.equals(testKillAt)) {
            testKillAt = null;
            throw new Killed(name);
        }
    }
}
