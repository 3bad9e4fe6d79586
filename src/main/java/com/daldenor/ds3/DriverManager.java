/*
 * Keeps a folder of installed Vulkan drivers in a "drivers" subfolder of the given base, with no
 * cached state. list scans the subfolders on each call, and find, delete and intact look drivers
 * up by folder name. Installing streams a zip into a hidden ".installing" staging folder and picks
 * one shared library from it. It checks that library's ELF headers, writes driver.json and
 * driver.lib beside it, then renames the staging folder to a fresh id. Installs are synchronized
 * because each one reuses that single staging folder, which is cleared before and after every
 * attempt, whether the attempt succeeds or throws.
 */
package com.daldenor.ds3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Custom Vulkan drivers live in {@code <files>/drivers/<id>/}: the extracted
 * library, driver.lib naming it, and driver.json with the display name, the
 * version and the name of the zip it was installed from. */
final class DriverManager {

    /** Upper bound on the total size of the libraries extracted from one zip. */
    private static final long MAX_SIZE = 1024L * 1024L * 1024L;

    static final class Driver {
        /** The folder name under drivers/. */
        final String id;
        final String name;
        final String version;
        /** The file name of the zip it was installed from. */
        final String zip;
        Driver(String id, String name, String version, String zip) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.zip = zip;
        }
        String title() {
            // Example: name "mydrv" with version "24.1" gives "mydrv 24.1"; an empty version
            // leaves just "mydrv".
            return version.isEmpty() ? name : name + " " + version;
        }
    }

    private final File dir;

    DriverManager(File base) {
        // The folder need not exist yet: list then returns an empty list, and the first install
        // creates it.
        dir = new File(base, "drivers");
    }

    List<Driver> list() {
        List<Driver> out = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // list rather than an error.
        if (files == null) {
            return out;
        }
        Arrays.sort(files);
        for (File f : files) {
            // Skips dot-folders such as the ".installing" staging folder, and any folder without
            // driver.lib; driver.json is optional.
            if (f.getName().startsWith(".") || !new File(f, "driver.lib").isFile()) {
                continue;
            }
            String name = f.getName();
            String version = "";
            String zip = "";
            // A missing or malformed driver.json is swallowed, and the driver is still listed
            // under its folder name with an empty version and zip.
            try {
                JSONObject info = new JSONObject(new String(
                        Files.readAllBytes(new File(f, "driver.json").toPath()), StandardCharsets.UTF_8));
                name = info.optString("name", name);
                version = info.optString("version", "");
                zip = info.optString("zip", "");
            } catch (Exception ignored) {
            }
            out.add(new Driver(f.getName(), name, version, zip));
        }
        return out;
    }

    Driver find(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        // Rescans the disk on each call, so only folders that list accepts can be found.
        for (Driver d : list()) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    void delete(String id) throws IOException {
        // valid keeps the id a single path element, so ids such as ".." or "a/b" are silently
        // ignored and nothing is deleted.
        if (valid(id)) {
            deleteTree(new File(dir, id));
        }
    }

    /** Whether the driver's folder still holds the library that driver.lib names. */
    boolean intact(String id) {
        if (!valid(id)) {
            return false;
        }
        try {
            // driver.lib holds the library name plus a newline, which trim drops. The name must
            // still pass androidLibraryName before it is looked up in the folder, and any read
            // failure counts as not intact.
            String lib = new String(
                    Files.readAllBytes(new File(new File(dir, id), "driver.lib").toPath()),
                    StandardCharsets.UTF_8).trim();
            return androidLibraryName(lib) && new File(new File(dir, id), lib).isFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Installs a driver from a zip stream; {@code zipName} is the file name it came from. */
    synchronized Driver install(InputStream zip, String zipName) throws IOException {
        return installAndroid(zip, zipName);
    }

    /**
     * Whether a zip entry name looks like a shared library: {@code name.so},
     * optionally followed by numeric version suffixes.
     */
    static boolean androidLibraryName(String name) {
        // Example: "libvulkan_x.so" and "libfoo.so.1.2" match, while "libfoo.so.1a" and any name
        // containing a space or slash do not.
        return name.matches("[A-Za-z0-9._+-]+\\.so(\\.[0-9]+)*");
    }

    /** Imports an adrenotools-style zip: meta.json may name the library, and a
     * zip without one takes the single Vulkan driver library it carries. The
     * library must be an AArch64 Android Vulkan driver. */
    private Driver installAndroid(InputStream zip, String zipName) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File tmp = new File(dir, ".installing");
        // Clears leftovers of an earlier failed attempt before the staging name is reused.
        deleteTree(tmp);
        if (!tmp.mkdirs()) {
            throw new IOException("Cannot create " + tmp);
        }
        try {
            List<String> libs = new ArrayList<>();
            JSONObject meta = null;
            byte[] buf = new byte[64 * 1024];
            // The count spans all library entries, so MAX_SIZE bounds the zip's libraries
            // together, not each one separately.
            long total = 0;
            try (ZipInputStream in = new ZipInputStream(zip)) {
                ZipEntry e;
                while ((e = in.getNextEntry()) != null) {
                    if (e.isDirectory()) {
                        continue;
                    }
                    String path = e.getName().replace('\\', '/');
                    // Only the last path component is kept, with backslashes treated as slashes,
                    // so entries from any subfolder land flat in the staging folder.
                    String entry = path.substring(path.lastIndexOf('/') + 1);
                    if (entry.equals("meta.json")) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            buffer.write(buf, 0, n);
                            // The check runs after each chunk is added, so the buffer can pass 1
                            // MiB by up to one 64 KiB read before this throws.
                            if (buffer.size() > 1024 * 1024) {
                                throw new IOException("meta.json is too large");
                            }
                        }
                        // Only the first meta.json found is parsed; later ones are read through
                        // and ignored.
                        if (meta == null) {
                            meta = parseMeta(buffer.toString("UTF-8"));
                        }
                    } else if (androidLibraryName(entry) && !libs.contains(entry)) {
                        // A second library with the same file name, for example from another
                        // subfolder, is skipped, so the first one wins. Entries that are neither
                        // meta.json nor a library are never read.
                        try (FileOutputStream out = new FileOutputStream(new File(tmp, entry))) {
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                total += n;
                                // The partly written file stays in staging until the finally block
                                // deletes the whole folder.
                                if (total > MAX_SIZE) {
                                    throw new IOException(
                                            "The zip's libraries are larger than 1 GB");
                                }
                                out.write(buf, 0, n);
                            }
                        }
                        libs.add(entry);
                    }
                }
            }
            if (libs.isEmpty()) {
                throw new IOException("The zip has no driver library (a .so file).");
            }
            String lib = meta == null ? "" : meta.optString("libraryName", "");
            // libraryName may carry a path; only its file name is compared with the flat names in
            // libs.
            lib = lib.substring(lib.lastIndexOf('/') + 1);
            String pick = pickAndroidLibrary(libs, lib);
            if (pick == null) {
                throw new IOException(!lib.isEmpty()
                        ? "meta.json names " + lib + ", which is not in the zip. Found: " + String.join(", ", libs)
                        : "The zip has no meta.json with a libraryName, and no single Vulkan driver library. Found: " + String.join(", ", libs));
            }
            // Reject a library that is not an AArch64 Android Vulkan driver.
            String wrong = checkAndroidLibrary(new File(tmp, pick));
            if (wrong != null) {
                throw new IOException(pick + " " + wrong);
            }
            String name = meta != null && !meta.optString("name").isEmpty()
                    ? meta.optString("name") : zipName.replaceAll("(?i)\\.zip$", "");
            // driverVersion wins over packageVersion; if neither is present, the version is empty.
            String version = meta == null ? "" : meta.optString("driverVersion", meta.optString("packageVersion", ""));
            String id = uniqueId(name);
            File dest = new File(dir, id);
            JSONObject info = new JSONObject();
            info.put("name", name);
            info.put("version", version);
            info.put("library", pick);
            info.put("zip", zipName);
            if (meta != null) {
                // Only these three optional keys are carried over, with their JSON values
                // unchanged.
                for (String key : new String[] {"vendor", "description", "minApi"}) {
                    if (meta.has(key)) {
                        info.put(key, meta.get(key));
                    }
                }
            }
            Files.write(new File(tmp, "driver.json").toPath(), info.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.write(new File(tmp, "driver.lib").toPath(), (pick + "\n").getBytes(StandardCharsets.UTF_8));
            // After a successful rename the staging folder is gone, so the finally block finds
            // nothing to delete. On failure, the finally block removes it along with everything
            // extracted.
            if (!tmp.renameTo(dest)) {
                throw new IOException("Cannot move the driver to " + dest);
            }
            return new Driver(id, name, version, zipName);
        } catch (JSONException je) {
            // JSONException from building driver.json is rethrown as IOException, so callers
            // handle a single exception type.
            throw new IOException(je.toString());
        } finally {
            deleteTree(tmp);
        }
    }

    private static JSONObject parseMeta(String text) throws IOException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("meta.json is not valid JSON");
        }
    }

    /** The library to install, or null if it cannot be decided. When meta.json
     * names one, only that counts. Without it, the zip must carry exactly one
     * library named libvulkan* or vulkan.*, or else exactly one library. */
    static String pickAndroidLibrary(List<String> libs, String wanted) {
        if (!wanted.isEmpty()) {
            // Example: with libs [libvulkan_a.so, libfoo.so], a wanted "libbar.so" gives null,
            // while an empty wanted picks libvulkan_a.so as the only prefix match.
            return libs.contains(wanted) ? wanted : null;
        }
        String driver = null;
        for (String l : libs) {
            if (l.startsWith("libvulkan") || l.startsWith("vulkan.")) {
                if (driver != null) {
                    // Two prefix matches are ambiguous, so the result is null even when other
                    // libraries are present.
                    return null;
                }
                driver = l;
            }
        }
        if (driver != null) {
            return driver;
        }
        return libs.size() == 1 ? libs.get(0) : null;
    }

    /** Why this file is not an AArch64 Android library with the Vulkan entry
     * points, or {@code null} when it is. It reads the ELF header, the program
     * headers and the dynamic section. */
    String checkAndroidLibrary(File so) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(so, "r");
                FileChannel channel = raf.getChannel()) {
            // A file under 64 bytes cannot hold a 64-bit ELF header, and the upper limit keeps
            // offsets within the int indexes that one mapped buffer uses.
            if (channel.size() < 64 || channel.size() > Integer.MAX_VALUE) {
                return "is not a driver library";
            }
            ByteBuffer b = channel.map(FileChannel.MapMode.READ_ONLY,
                    0, channel.size()).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x464C457F) {
                return "is not a Linux library (ELF)";
            }
            if (b.get(4) != 2 /* 64 bits */ || b.get(5) != 1 /* little endian */) {
                return "is not a 64-bit library";
            }
            // The machine field sits at offset 18 and the file type at offset 16 of the ELF
            // header.
            if (b.getShort(18) != 0xB7) {
                return "is not built for 64-bit ARM (AArch64)";
            }
            if (b.getShort(16) != 3) {
                return "is not a shared library";
            }
            long phoff = b.getLong(32);
            // The 16-bit entry size and count are masked to read them as unsigned.
            int phentsize = b.getShort(54) & 0xFFFF;
            int phnum = b.getShort(56) & 0xFFFF;
            // PT_LOAD segments map the string table's address back to a file offset.
            List<long[]> loads = new ArrayList<>();
            long dynOff = -1;
            long dynSize = 0;
            for (int i = 0; i < phnum; i++) {
                int p = (int) (phoff + (long) i * phentsize);
                // Each program header needs its 56 bytes inside the mapping; otherwise the file
                // counts as damaged.
                if (p < 0 || p + 56 > b.limit()) {
                    return "is damaged (program headers)";
                }
                int type = b.getInt(p);
                if (type == 1) {
                    // Stored as {virtual address, file offset, file size}, read from offsets 16, 8
                    // and 32 of the entry; type 2 gives the dynamic segment's offset and size
                    // instead.
                    loads.add(new long[] {b.getLong(p + 16), b.getLong(p + 8), b.getLong(p + 32)});
                } else if (type == 2) {
                    dynOff = b.getLong(p + 8);
                    dynSize = b.getLong(p + 32);
                }
            }
            if (dynOff < 0) {
                return "has no dynamic section";
            }
            List<Long> needed = new ArrayList<>();
            long strtab = -1;
            long strsz = 0;
            // Walks 16-byte tag/value entries, stopping at tag 0, the segment's end or the file's
            // end. Under the ELF standard, tag 1 values are offsets of needed library names into
            // the string table, and tags 5 and 10 give that table's address and size.
            for (long d = dynOff; d + 16 <= dynOff + dynSize && d + 16 <= b.limit(); d += 16) {
                long tag = b.getLong((int) d);
                long val = b.getLong((int) d + 8);
                if (tag == 0) {
                    break;
                } else if (tag == 1) {
                    needed.add(val);
                } else if (tag == 5) {
                    strtab = val;
                } else if (tag == 10) {
                    strsz = val;
                }
            }
            long strtabOff = -1;
            for (long[] l : loads) {
                // Maps the table's address to a file offset. Example: a segment at address
                // 0x10000, loaded from file offset 0 with size 0x5000, turns address 0x10400 into
                // offset 0x400. The last matching segment wins.
                if (strtab >= l[0] && strtab - l[0] < l[2]) {
                    strtabOff = strtab - l[0] + l[1];
                }
            }
            // If no load segment covers the address, strtabOff stays -1 and the file is rejected
            // here.
            if (strtabOff < 0 || strtabOff + strsz > b.limit()) {
                return "is damaged (string table)";
            }
            List<String> names = new ArrayList<>();
            for (long n : needed) {
                names.add(cString(b, (int) (strtabOff + n)));
            }
            // A glibc build needs "libc.so.6", while Bionic's is "libc.so". Testing glibc first
            // gives that case its own message.
            if (names.contains("libc.so.6")) {
                return "is a Linux (glibc) build, such as Turnip for Winlator or Mobox. "
                        + "The game needs a driver built for Android (an adrenotools-style zip with meta.json).";
            }
            if (!names.contains("libc.so")) {
                return "is not an Android (Bionic) library";
            }
            byte[] raw = new byte[(int) strsz];
            ((Buffer) b).position((int) strtabOff);
            b.get(raw);
            // ISO-8859-1 maps each byte to exactly one char, so String.contains acts as a byte
            // search. Zero bytes on both sides of each name keep a longer symbol that merely
            // contains it from matching.
            String strings = new String(raw, StandardCharsets.ISO_8859_1);
            // The dynamic string table must name one of the Vulkan entry points.
            if (!strings.contains("\0vk_icdGetInstanceProcAddr\0")
                    && !strings.contains("\0vkGetInstanceProcAddr\0")
                    && !strings.contains("\0HMI\0")) {
                return "is not a Vulkan driver (it exports none of vk_icdGetInstanceProcAddr, vkGetInstanceProcAddr and HMI)";
            }
            return null;
        }
    }

    private static String cString(ByteBuffer b, int off) {
        int end = off;
        // Reads from off up to the first zero byte or the end of the buffer, then decodes the
        // bytes as UTF-8.
        while (end < b.limit() && b.get(end) != 0) {
            end++;
        }
        byte[] s = new byte[end - off];
        for (int i = 0; i < s.length; i++) {
            s[i] = b.get(off + i);
        }
        return new String(s, StandardCharsets.UTF_8);
    }

    static boolean valid(String id) {
        // The first character may not be a dot, which excludes ".", ".." and hidden folders such
        // as ".installing"; dots are allowed after that.
        return id != null && id.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    }

    private String uniqueId(String name) {
        // Example: "My Driver v2!" becomes "my-driver-v2". Runs of other characters turn into one
        // dash, then leading dots or dashes and trailing dashes are stripped, so the id passes
        // valid.
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^[.-]+|-+$", "");
        if (base.isEmpty()) {
            base = "driver";
        }
        if (base.length() > 48) {
            // Truncating after the cleanup can leave the id ending in a dash or dot.
            base = base.substring(0, 48);
        }
        String id = base;
        // Suffixes count from 2: if "my-driver-v2" exists, the next tries are "my-driver-v2-2",
        // then "my-driver-v2-3".
        for (int i = 2; new File(dir, id).exists(); i++) {
            id = base + "-" + i;
        }
        return id;
    }

    private static void deleteTree(File f) throws IOException {
        // A symlinked directory is not descended into; only the link itself is deleted below.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteTree(k);
                }
            }
        }
        // A path that does not exist is not an error, so clearing an absent staging folder
        // succeeds.
        if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }
}
