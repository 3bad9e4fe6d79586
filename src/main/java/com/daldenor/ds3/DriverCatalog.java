/*
 * Builds a short list of Android GPU driver zips from a releases JSON array, reads a saved copy of
 * that list from disk, and downloads one chosen zip while checking its length and SHA-256. parse
 * keeps releases by tag and assets by name, size and URL prefix, derives a variant, title and date
 * for each asset, sorts them newest first and keeps at most LIMIT. Entry is the unit shared by
 * parse, the cache JSON (toJson and fromJson) and Download.run, which relies on its size and
 * sha256 fields. Download keeps its connection in a volatile field so that cancel, called from
 * another thread, can break a blocked read.
 */
package com.daldenor.ds3;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GPU driver list for Android: Turnip and PanVK release assets, parsed
 * from a releases JSON array, with an on-disk cache and a checked download.
 */
final class DriverCatalog {
    private static final String API = "";
    private static final String DOWNLOADS = "";
    /**
     * parse keeps at most this many entries, taken after sorting newest first.
     */
    private static final int LIMIT = 10;
    /**
     * cached ignores a saved file whose "version" field differs from this value.
     */
    private static final int CACHE_VERSION = 3;

    private final File cache;

    DriverCatalog(File drivers) {
        // The cache sits in a "drivers" subfolder of the given directory, and cached reads only
        // this path.
        cache = new File(new File(drivers, "drivers"), ".catalog-android.json");
    }

    static final class Entry {
        final String tag;
        final String title;
        final String variant;
        /** Date and time, ISO-8601 UTC, for sorting. */
        final String published;
        /**
         * The zip's file name, from which minApi is derived and from which parse derived variant
         * and title.
         */
        final String asset;
        /**
         * The byte length the release reports; Download.run accepts only a body of exactly this
         * many bytes.
         */
        final long size;
        final String url;
        /** Hex, or empty. */
        final String sha256;

        Entry(String tag, String title, String variant, String published,
                String asset, long size, String url, String sha256) {
            this.tag = tag;
            this.title = title;
            this.variant = variant;
            this.published = published;
            this.asset = asset;
            this.size = size;
            this.url = url;
            this.sha256 = sha256;
        }

        String gpu() {
            return gpuName(variant);
        }

        String family() {
            return DriverCatalog.family(variant);
        }

        /** The minimum Android API level the driver needs. */
        int minApi() {
            return minApiOf(asset);
        }

        /** "18 Jul 2026" */
        String date() {
            // Any other shape of published, such as fractional seconds, an empty string or null,
            // makes parsing throw, and the method then returns an empty string.
            try {
                SimpleDateFormat in = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH)
                        .format(in.parse(published));
            } catch (Exception e) {
                return "";
            }
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("tag", tag)
                    .put("title", title)
                    .put("variant", variant)
                    .put("published", published)
                    .put("asset", asset)
                    .put("size", size)
                    .put("url", url)
                    .put("sha256", sha256);
        }

        /**
         * getString and getLong throw when a key is missing, so one incomplete saved entry fails
         * the whole cached read. A missing sha256 becomes empty, which turns off the checksum
         * check.
         */
        static Entry fromJson(JSONObject o) throws JSONException {
            return new Entry(o.getString("tag"), o.getString("title"),
                    o.getString("variant"), o.getString("published"),
                    o.getString("asset"), o.getLong("size"),
                    o.getString("url"), o.optString("sha256", ""));
        }
    }

    static final class Result {
        final List<Entry> entries;
        final long fetched;
        final String etag;

        Result(List<Entry> entries, long fetched, String etag) {
            this.entries = entries;
            this.fetched = fetched;
            this.etag = etag;
        }
    }

    static boolean tagMatches(String tag) {
        return tag.startsWith("turnip-android-")
                || tag.startsWith("panvk-android-");
    }

    /**
     * The match is case-sensitive, so a name such as "turnip-x.zip" is rejected.
     */
    static boolean assetMatches(String name) {
        return name.endsWith(".zip") && (name.startsWith("Turnip-")
                || name.startsWith("Turnip_") || name.startsWith("PanVK-"));
    }

    /** The family key: all gen8 variants share one. */
    static String family(String variant) {
        // For example "gen8a" and "gen8" both map to the GEN8 key, while any other variant, and
        // null, come back unchanged.
        return variant != null && variant.startsWith("gen8") ? GpuFamily.GEN8 : variant;
    }

    static String gpuName(String variant) {
        String family = family(variant);
        if (GpuFamily.MAIN.equals(family)) return "Adreno 6xx/7xx";
        if (GpuFamily.GEN8.equals(family)) return "Adreno 8xx";
        if (GpuFamily.MALI.equals(family)) return "Mali";
        // Families without a display name fall back to the variant string itself.
        return variant;
    }

    /**
     * Strips ".zip", the brand prefix and "android-": "Turnip-android-gen8a-25.1-r2.zip" becomes
     * "Turnip-android-gen8a-25.1-r2", then "android-gen8a-25.1-r2", then "gen8a-25.1-r2".
     * "Turnip-" and "Turnip_" have the same length, so either separator is skipped.
     */
    private static String rest(String name) {
        if (name.endsWith(".zip")) name = name.substring(0, name.length() - 4);
        int skip;
        if (name.startsWith("Turnip")) skip = "Turnip-".length();
        else if (name.startsWith("PanVK")) skip = "PanVK-".length();
        else skip = 0;
        // Math.min guards names shorter than the prefix, such as a bare "PanVK".
        String s = name.substring(Math.min(skip, name.length()));
        return s.startsWith("android-") ? s.substring("android-".length()) : s;
    }

    /**
     * "Turnip-gen8a-25.1.zip" has the rest "gen8a-25.1", and the first token gives "gen8a". A rest
     * that starts with '-' or '_' gives an empty variant, which parse skips.
     */
    static String variantOf(String asset) {
        if (asset.startsWith("PanVK")) return "mali";
        if (asset.startsWith("Turnip_")
                && !asset.toLowerCase(Locale.ROOT).startsWith("turnip_gen8")) {
            return "main";
        }
        String rest = rest(asset);
        int i = 0;
        while (i < rest.length() && rest.charAt(i) != '-' && rest.charAt(i) != '_') {
            i++;
        }
        return rest.substring(0, i).toLowerCase(Locale.ROOT);
    }

    static int minApiOf(String asset) {
        // PanVK assets need 35, "Turnip-" assets 30, and anything else, including "Turnip_", 28.
        return asset.startsWith("PanVK") ? 35 : asset.startsWith("Turnip-") ? 30 : 28;
    }

    static String titleOf(String asset) {
        String variant = variantOf(asset);
        String rest = rest(asset);
        // "PanVK-v1.2-x.zip" has the rest "v1.2-x", which is cut to "v1.2" and gives "PanVK V1.2
        // (Mali)". A first token without a version gives just "PanVK (Mali)".
        if (variant.equals("mali")) {
            if (rest.contains("-")) rest = rest.substring(0, rest.indexOf('-'));
            if (rest.matches("[vV][0-9][0-9.]*")) {
                return "PanVK V" + rest.substring(1) + " (Mali)";
            }
            return "PanVK (Mali)";
        }
        // The GPU name is taken here from the untouched variant, before the gen8 rewrite below
        // changes the variant's spelling.
        String gpu = " - " + gpuName(variant);
        if (asset.startsWith("Turnip_")) {
            // "Turnip_" assets keep their whole rest, with underscores turned to spaces, followed
            // by a fixed parenthesised label and the GPU name.
            return "Turnip " + rest.replace('_', ' ') + " (StevenMXZ)" + gpu;
        }
        // This relies on rest starting with the variant and one separator, which holds because
        // variantOf took the variant from rest's first token.
        String remainder = rest.length() > variant.length()
                ? rest.substring(variant.length() + 1) : "";
        if (variant.startsWith("gen8") && variant.length() > 4) {
            variant = "gen8 " + variant.substring(4).toUpperCase(Locale.ROOT);
        }
        int dash = remainder.lastIndexOf('-');
        // For "Turnip-gen8a-25.1-r2.zip" the remainder "25.1-r2" splits at its last dash into
        // "25.1" and "r2", giving "Turnip 25.1 gen8 A (r2) - Adreno 8xx". Testing dash > 0 rather
        // than >= 0 keeps a remainder with a leading dash whole.
        String numberPart = dash > 0 ? remainder.substring(0, dash) : remainder;
        String tail = dash > 0 ? remainder.substring(dash + 1) : "";
        StringBuilder sb = new StringBuilder("Turnip");
        if (!numberPart.isEmpty()) sb.append(' ').append(numberPart);
        sb.append(' ').append(variant);
        if (!tail.isEmpty()) sb.append(" (").append(tail).append(')');
        return sb.append(gpu).toString();
    }

    /** "18 Jul 2026" */
    static String day(long millis) {
        // Formats in the device's default time zone, unlike Entry.date, which reads UTC.
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH)
                .format(new Date(millis));
    }

    static String megabytes(long bytes) {
        // One MB here is 1048576 bytes, so 5242880 gives "5.0 MB". Locale.ROOT keeps '.' as the
        // decimal mark.
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    static List<Entry> parse(String body) throws JSONException {
        JSONArray releases = new JSONArray(body);
        List<Entry> found = new ArrayList<>();
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            // Elements that are not objects, and drafts, are skipped. A missing "draft" key reads
            // as false.
            if (release == null || release.optBoolean("draft")) continue;
            String tag = text(release, "tag_name");
            if (!tagMatches(tag)) continue;
            String published = text(release, "published_at");
            JSONArray assets = release.optJSONArray("assets");
            for (int j = 0; assets != null && j < assets.length(); j++) {
                JSONObject asset = assets.optJSONObject(j);
                if (asset == null) continue;
                String name = text(asset, "name");
                String url = text(asset, "browser_download_url");
                String digest = text(asset, "digest");
                long size = asset.optLong("size");
                // Assets with a zero or missing size are dropped because Download.run checks the
                // body length against this value.
                if (!assetMatches(name) || size <= 0
                        || !url.startsWith(DOWNLOADS)) continue;
                String variant = variantOf(name);
                if (variant.isEmpty()) continue;
                // The asset's creation time is used first, then its update time, then the
                // release's publication time.
                String assetPublished = text(asset, "created_at");
                if (assetPublished.isEmpty()) {
                    assetPublished = text(asset, "updated_at");
                }
                if (assetPublished.isEmpty()) {
                    assetPublished = published;
                }
                // A digest such as "sha256:ab12…" keeps only "ab12…". A digest for another
                // algorithm gives an empty string, so that download goes unverified.
                found.add(new Entry(tag, titleOf(name), variant, assetPublished,
                        name, size, url,
                        digest.startsWith("sha256:")
                                ? digest.substring("sha256:".length()) : ""));
            }
        }
        // ISO-8601 UTC sorts lexicographically.
        Collections.sort(found,
                (a, b) -> b.published.compareTo(a.published));
        // The sublist is copied so that the result is not a view backed by found.
        return new ArrayList<>(
                found.subList(0, Math.min(found.size(), LIMIT)));
    }

    private static String text(JSONObject object, String key) {
        // A missing key and an explicit JSON null both give an empty string here, which lets the
        // prefix tests in parse run without null checks.
        return object.isNull(key) ? "" : object.optString(key);
    }

    /** The last good list, offline. */
    Result cached() {
        try {
            JSONObject object = new JSONObject(new String(Files.readAllBytes(
                    cache.toPath()), StandardCharsets.UTF_8));
            // A file without a version field reads as 0 and is rejected too.
            if (object.optInt("version") != CACHE_VERSION) return null;
            JSONArray entries = object.getJSONArray("entries");
            List<Entry> found = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                found.add(Entry.fromJson(entries.getJSONObject(i)));
            }
            return new Result(found, object.getLong("fetched"),
                    object.optString("etag", ""));
        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, yields null, so a caller must
            // treat null as "no saved list".
            return null;
        }
    }

    /** Always fails: this app has no online driver list. */
    Result refresh(Result known) throws IOException {
        throw new IOException("No online driver list in this app: install a driver zip instead.");
    }

    private void save(Result result) {
        try {
            JSONArray entries = new JSONArray();
            for (Entry entry : result.entries) entries.put(entry.toJson());
            File dir = cache.getParentFile();
            File part = new File(dir, ".catalog.json.part");
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            Files.write(part.toPath(), new JSONObject()
                    .put("version", CACHE_VERSION)
                    .put("fetched", result.fetched)
                    .put("etag", result.etag)
                    .put("entries", entries)
                    .toString().getBytes(StandardCharsets.UTF_8));
            if (!part.renameTo(cache)) part.delete();
        } catch (Exception e) {
            // The cache is an optimisation.
            Log.w("Bloodborne", "driver catalog cache: " + e);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 15 s, and each read may wait up to 30 s before a
        // SocketTimeoutException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent",
                "Bloodborne-Android driver list");
        return connection;
    }

    /**
     * Network-level failures all read as "Offline". Anything else shows its message, or its class
     * name when the message is empty, so an IOException without a message shows "IOException".
     */
    static String message(Exception e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof SocketTimeoutException
                || e instanceof SSLException) {
            return "Offline";
        }
        String message = e.getMessage();
        return message == null || message.isEmpty()
                ? e.getClass().getSimpleName() : message;
    }

    /** A cancellable download. */
    static final class Download {
        /**
         * Volatile, so cancel on another thread sees the connection that run stored.
         */
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;

        void cancel() {
            // If cancel comes before run stores the connection, only this flag is set, and run
            // checks it right after storing.
            cancelled = true;
            // Disconnecting can block, so it runs on its own thread.
            HttpURLConnection c = connection;
            if (c != null) new Thread(c::disconnect, "Driver-cancel").start();
        }

        void run(Entry entry, File output, Progress progress) throws IOException {
            HttpURLConnection c = open(entry.url);
            // This is stored before the first network wait, so a cancel during connecting or
            // reading can disconnect it.
            connection = c;
            try {
                if (cancelled) throw new CancellationException();
                int code = c.getResponseCode();
                // Only 200 is accepted. Redirects have already been followed, because open turns
                // them on.
                if (code != 200) {
                    throw new IOException("The download failed: GitHub answered "
                            + code);
                }
                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e.toString());
                }
                long received = 0;
                long reported = 0;
                byte[] buffer = new byte[1 << 16];
                try (InputStream in = c.getInputStream();
                        FileOutputStream out = new FileOutputStream(output)) {
                    int read;
                    // The loop ends when read returns -1. It cannot return 0 here, because the
                    // buffer is 64 KiB and never empty.
                    while ((read = in.read(buffer)) > 0) {
                        received += read;
                        // The check comes before the write, so the chunk that overruns the
                        // reported size never reaches the file.
                        if (received > entry.size) {
                            throw new IOException("The download is larger than "
                                    + "the release says");
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        long now = System.nanoTime();
                        // Progress is reported at most once every 150 ms, measured with nanoTime.
                        if (now - reported > 150_000_000L) {
                            reported = now;
                            progress.update(received, entry.size);
                        }
                        if (cancelled) throw new CancellationException();
                    }
                } catch (IOException e) {
                    // A cancel disconnects, which surfaces here as an I/O error.
                    if (cancelled) throw new CancellationException();
                    // Non-cancel I/O errors propagate. run never deletes output, so a partial file
                    // stays behind for the caller to remove.
                    throw e;
                }
                if (cancelled) throw new CancellationException();
                // A body that ends early, for example 900 of 1000 bytes, fails here even though
                // the stream closed normally.
                if (received != entry.size) {
                    throw new IOException("The download is incomplete ("
                            + received + " of " + entry.size
                            + " bytes). Try again.");
                }
                // This final report always gives received equal to total, so a progress view
                // reaches 100%.
                progress.update(received, entry.size);
                if (!entry.sha256.isEmpty()) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest.digest()) {
                        // The digest is written as lowercase hex and compared ignoring case, so an
                        // uppercase sha256 still matches.
                        hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    }
                    if (!hex.toString().equalsIgnoreCase(entry.sha256)) {
                        throw new IOException("The download is damaged (its"
                                + " checksum does not match). Try again.");
                    }
                }
            } finally {
                // The connection is disconnected on every exit path, including cancellation and
                // checksum failure.
                c.disconnect();
            }
        }
    }

    /**
     * update is called on the thread that runs Download.run, with the byte count so far and the
     * size the release reports.
     */
    interface Progress {
        void update(long received, long total);
    }
}
