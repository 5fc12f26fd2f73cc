/*
 * Builds and queries a sorted, process-wide list of blocked host names. On first use,
 * loadBlockList starts one daemon thread that installs a bundled hosts file. The thread then
 * merges hosts from two downloaded lists and applies the '#'-prefixed removal entries of the
 * second one. Last, it removes the entries of a bundled removal file. Each stage swaps in a new
 * sorted list, and isBlocked answers lookups by binary search on it, so callers see an empty or
 * partial list until the thread ends. Downloaded lists are cached on disk for up to a week and
 * serve as a fallback when a fetch fails.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.air.caster.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class BlockListLoader {

    private BlockListLoader() {

    }

    /**
     * Non-null while a loader thread is pending or running; loadBlockList checks it so that no
     * second thread starts, and the thread clears it in its finally block.
     */
    private static Thread initThread;

    public static final BlockListLoader INSTANCE = new BlockListLoader();
    private final static String TAG = BlockListLoader.class.getSimpleName();

    /*
     This is always in a sorted order which guarantees the functionality of the
     Collections.binarySearch
     */
    private static List<String> blockedHosts = new ArrayList<>();

    /**
     * Counts how many times the loader task has started; any value above one is reported as an
     * exception when a run ends.
     */
    private static int initCount;

    /**
     * Static bridges through which the anonymous loader task reaches the private instance methods.
     */
    public static final BlockUpdate fetchGhBlockList(BlockListLoader receiver) {
        return receiver.fetchGhList();
    }

    public static final BlockUpdate fetchOurBlockList(BlockListLoader receiver) {
        return receiver.fetchOurList();
    }

    public static final void mergeIntoBlockList(BlockListLoader receiver, ArrayList<String> list) {
        receiver.mergeBlockList(list);
    }

    public static final String getTAG() {
        return TAG;
    }


    public static final List<String> getBlockedHosts() {
        return blockedHosts;
    }

    /**
     * Replaces the shared reference rather than editing the list, so a reader holding the old list
     * is not disturbed; the list passed in must be sorted for isBlocked to work.
     */
    public static final void setBlockedHosts(List<String> hosts) {
        blockedHosts = hosts;
    }

    public static final void setInitThread(Thread thread) {
        initThread = thread;
    }

    public static final int getInitCount() {
        return initCount;
    }

    public static final void setInitCount(int count) {
        initCount = count;
    }

    private final String normalizeHost(String host) {
        CharSequence chars;
        int end;
        boolean startFound;
        int start;
        if (!StringsKt.startsWith(host, "0 ", false) && !StringsKt.startsWith(host, "0.0.0.0 ", false)) {
            host = null;
        } else {
            if (host != null) {
                String stripped = StringsKt.replace(host, "0.0.0.0 ", "", false);
                end = stripped.length() - 1;
                startFound = false;
                start = 0;
                chars = stripped;
                // Hand-written trim: start moves past leading characters at or below a space, then
                // end moves back past trailing ones; the same loop recurs in later methods.
                while (start <= end) {
                    int index = !startFound ? start : end;
                    char current = chars.charAt(index);
                    boolean whitespace = current <= ' ';
                    if (!startFound) {
                        if (whitespace) {
                            ++start;
                        } else {
                            startFound = true;
                        }
                    } else {
                        if (!whitespace) {
                            break;
                        }

                        --end;
                    }
                }

                // end is inclusive, hence end + 1; an all-whitespace string leaves start past end
                // and yields an empty string.
                stripped = chars.subSequence(start, end + 1).toString();
                String lowered = stripped.toLowerCase(Locale.ENGLISH);
                // Handles the short '0 ' form after the long prefix is gone, so lines in either
                // format end up as a bare host.
                chars = StringsKt.replace(lowered, "0 ", "", false);
                end = chars.length() - 1;
                startFound = false;
                start = 0;
                while (start <= end) {
                    int index = !startFound ? start : end;
                    char current = chars.charAt(index);
                    boolean whitespace = current <= ' ';
                    if (!startFound) {
                        if (whitespace) {
                            ++start;
                        } else {
                            startFound = true;
                        }
                    } else {
                        if (!whitespace) {
                            break;
                        }

                        --end;
                    }
                }

                stripped = chars.subSequence(start, end + 1).toString();
                host = stripped.toLowerCase(Locale.ENGLISH);
            }

        }

        return host;
    }

    /**
     * Returns the cache file inside the adblock folder of the storage directory, creating the
     * folder when needed. A file last modified more than seven days ago (7 × 86,400,000 ms) is
     * deleted first, so exists() then reports false and the list has to be fetched again.
     */
    private final File getCacheFile(String fileName) {
        File directory = new File(AppUtils.getStorageDir(), "adblock");
        File file = new File(directory, fileName);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // cached lists expire after a week
        if (file.exists() && file.lastModified() + (long) (86400000 * 7) < System.currentTimeMillis()) {
            file.delete();
        }

        return file;
    }

    /**
     * Returns the current reference at once and starts the background load only when the list is
     * empty and no loader thread is set. Because the thread later swaps in new lists, the returned
     * list can be stale; lookups should go through isBlocked or getBlockedHosts.
     */
    public static final List<String> loadBlockList() {
        Thread thread = initThread;
        if (blockedHosts.isEmpty() && thread == null) {
            Runnable initTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        BlockListLoader.setInitCount(BlockListLoader.getInitCount() + 1);
                        // The bundled list is installed first so that blocking works even if both
                        // downloads fail, and sorting it sets up the order that binarySearch
                        // needs.
                        InputStream blockStream = AppUtils.getApplication().getContext().getResources().openRawResource(R.raw.block);
                        BlockListLoader instance = BlockListLoader.INSTANCE;
                        BlockUpdate bundled = instance.parseBlockFile(blockStream);
                        blockStream.close();
                        ArrayList<String> hosts = bundled.getNewHosts();
                        Collections.sort(hosts);
                        hosts.trimToSize();
                        BlockListLoader.setBlockedHosts(hosts);

                        // Fetched before the network check; if the request fails, downloadList
                        // falls back to its cached copy or returns null.
                        BlockUpdate ourUpdate = BlockListLoader.fetchOurBlockList(instance);

                        // A failure with the first remote list is logged and reported but does not
                        // stop the later stages.
                        try {
                            if (NetworkUtils.isNetworkAvailable()) {
                                BlockUpdate ghUpdate = BlockListLoader.fetchGhBlockList(instance);
                                if (ghUpdate != null) {
                                    ArrayList<String> newHosts = ghUpdate.getNewHosts();
                                    if (!newHosts.isEmpty()) {
                                        Log.w(BlockListLoader.getTAG(), "Updated remote block list " + newHosts.size());
                                        BlockListLoader.mergeIntoBlockList(instance, newHosts);
                                    }
                                }
                            }
                        } catch (Throwable error) {
                            Log.w(BlockListLoader.getTAG(), error);
                            AppUtils.reportException(error);
                        }

                        // Additions are merged before removals, so a host that this list both adds
                        // and comments out ends up removed.
                        if (ourUpdate != null) {
                            ArrayList<String> newHosts = ourUpdate.getNewHosts();
                            if (!newHosts.isEmpty()) {
                                Log.w(BlockListLoader.getTAG(), "Updated  block list " + newHosts.size());
                                BlockListLoader.mergeIntoBlockList(BlockListLoader.INSTANCE, newHosts);
                            }

                            List<String> removeHosts = ourUpdate.getRemoveHosts();
                            if (!removeHosts.isEmpty()) {
                                Log.w(BlockListLoader.getTAG(), "Updated remove block list " + removeHosts.size());
                                // Edits a copy and swaps it in, so isBlocked never searches a list
                                // that is halfway through changing; each ArrayList.remove drops
                                // one occurrence of the host.
                                ArrayList<String> remaining = new ArrayList<>(BlockListLoader.getBlockedHosts());
                                Iterator<String> removeIterator = removeHosts.iterator();

                                while (removeIterator.hasNext()) {
                                    String host = removeIterator.next();
                                    remaining.remove(host);
                                }

                                BlockListLoader.setBlockedHosts(remaining);
                            }
                        }

                        // The bundled removal file runs last, so its entries override every list
                        // loaded above; only its '#'-prefixed lines are used.
                        InputStream removeStream = AppUtils.getApplication().getContext().getResources().openRawResource(R.raw.adblockremovelist);
                        List<String> finalRemoveHosts = BlockListLoader.INSTANCE.parseBlockFile(removeStream).getRemoveHosts();
                        if (!finalRemoveHosts.isEmpty()) {
                            Log.w(BlockListLoader.getTAG(), "Updated final remove block list " + finalRemoveHosts.size());
                            ArrayList<String> remaining = new ArrayList<>(BlockListLoader.getBlockedHosts());
                            Iterator<String> removeIterator = finalRemoveHosts.iterator();

                            while (removeIterator.hasNext()) {
                                String host = removeIterator.next();
                                boolean removed = remaining.remove(host);
                                // In debug builds, reports hosts that could not be removed
                                // together with their binarySearch result, which is negative when
                                // the host is absent.
                                if (AppConfig.isDebug() && !removed) {
                                    Log.i(BlockListLoader.getTAG(), "Unable to remove " + host + " for blocking " + Collections.binarySearch(BlockListLoader.getBlockedHosts(), host));
                                }
                            }

                            BlockListLoader.setBlockedHosts(remaining);
                        }

                        removeStream.close();
                        blockStream.close();
                    } catch (Throwable error) {
                        Log.w(BlockListLoader.getTAG(), "Unable to read list", error);
                        AppUtils.reportException(error);
                    } finally {
                        BlockListLoader.setInitThread(null);
                        if (BlockListLoader.getInitCount() > 1) {
                            AppUtils.reportException(new Exception("Ran init thread " + BlockListLoader.getInitCount() + " times"));
                        }
                    }
                }
            };

            Thread loaderThread = new Thread(initTask);
            initThread = loaderThread;
            // A daemon thread does not keep the JVM alive at shutdown.
            loaderThread.setDaemon(true);
            loaderThread.start();
        }

        return blockedHosts;
    }

    /**
     * Matches only the exact string by binary search, so the list must be sorted and the host
     * given in the same lowercase form as the stored entries; subdomains of a listed host do not
     * match.
     */
    public static final boolean isBlocked(String host) {
        return Collections.binarySearch(blockedHosts, host) >= 0;
    }

    /**
     * Uses the remote config value for gh_ab_list when it is set and not blank, and a built-in
     * encoded address otherwise. With allowCache set to true, a cache file younger than a week is
     * parsed without any request.
     */
    private final BlockUpdate fetchGhList() {
        RemoteConfig config = RemoteConfig.Companion.getInstance();
        String url;
        if (config != null) {
            url = config.getString("gh_ab_list");
        } else {
            url = null;
        }

        boolean useDefault = false;
        if (url == null || StringsKt.isBlank(url)) {
            useDefault = true;
        }

        if (useDefault) {
            url = "aHR0cHM6Ly9yYXcuZ2l0aHVidXNlcmNvbnRlbnQuY29tL2JhZG1vanIvMUhvc3RzL21hc3Rlci9MaXRlL2hvc3RzLnR4dA==";
        }

        return this.downloadList(url, "ghupdates.txt", true);
    }

    /**
     * Looks up our_ab_list the same way, but with allowCache set to false, so it always requests
     * the list and reads the cache only as a fallback.
     */
    private final BlockUpdate fetchOurList() {
        RemoteConfig config = RemoteConfig.Companion.getInstance();
        String url;
        if (config != null) {
            url = config.getString("our_ab_list");
        } else {
            url = null;
        }

        boolean useDefault = false;
        if (url == null || StringsKt.isBlank(url)) {
            useDefault = true;
        }

        if (useDefault) {
            url = "aHR0cHM6Ly9kZWxuYTc2ZWl5ZWNtLmNsb3VkZnJvbnQubmV0L3d2Y19maWxlcy9hZGJsb2NrL2Jsb2NrLnR4dAo=";
        }

        return this.downloadList(url, "ibupdates.txt", false);
    }

    /**
     * Returns the parsed list from a fresh download or from the cache file, or null when neither
     * can be read. The labelled block jumps straight to parsing the cache when the cache may be
     * used, when the status is not 200, or when there is no body. The cache file is rewritten only
     * after a body arrives.
     */
    private final BlockUpdate downloadList(String url, String filename, boolean allowCache) {
        try {
            File cacheFile = this.getCacheFile(filename);
            download:
            {
                if (allowCache && cacheFile.exists()) {
                    break download;
                }

                // The address is kept encoded; StringHelper decodes it and it is trimmed before
                // use.
                CharSequence decoded = StringHelper.decode(url);
                int end = decoded.length() - 1;
                int start = 0;
                boolean startFound = false;

                while (start <= end) {
                    int index = !startFound ? start : end;
                    char current = decoded.charAt(index);
                    boolean whitespace = current <= ' ';
                    if (!startFound) {
                        if (whitespace) {
                            ++start;
                        } else {
                            startFound = true;
                        }
                    } else {
                        if (!whitespace) {
                            break;
                        }

                        --end;
                    }
                }

                String trimmedUrl = decoded.subSequence(start, end + 1).toString();
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                // Sets connect and read timeouts of 60 seconds each; CookieUtils supplies further
                // client settings and an HTTP cache, which the log line below reports on via
                // cacheResponse.
                builder = builder.connectTimeout(60L, unit).readTimeout(60L, unit);

                CookieUtils.configureClient(builder, "AdBlock");
                builder.cache(CookieUtils.getCache());

                OkHttpClient client = builder.build();
                Request request = new Request.Builder().get().url(trimmedUrl).build();

                Response response = client.newCall(request).execute();
                int code = response.code();
                if (code != 200) {
                    AppUtils.reportException(new Exception("Got bad code for ad block update " + code));
                    response.close();
                    break download;
                }

                StringBuilder message = new StringBuilder().append("Got response ").append(code).append(" from cache? ");
                boolean fromCache = true;
                if (response.cacheResponse() == null) {
                    fromCache = false;
                }

                Log.i(TAG, message.append(fromCache).toString());
                ResponseBody body = response.body();
                if (body == null) {
                    break download;
                }

                // Deletes the old copy before writing the new body to it; if copying throws, the
                // fallback below parses whatever the file then holds.
                cacheFile.delete();
                try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(cacheFile)) {
                    StreamUtils.copy(input, output);
                }
            }

            // Parses the cache file whether it was just written or reused; if it is missing, the
            // FileInputStream throws and the fallback returns null.
            try (FileInputStream input = new FileInputStream(cacheFile)) {
                return INSTANCE.parseBlockFile(input);
            }
        } catch (IOException error) {
            Log.w(TAG, error);
        }

        // fall back to whatever was cached before
        try {
            // Reached only after an IOException; a missing file yields null, which loadBlockList
            // treats as nothing to merge.
            File cacheFile = this.getCacheFile(filename);
            if (!cacheFile.exists()) {
                return null;
            }

            try (FileInputStream input = new FileInputStream(cacheFile)) {
                return INSTANCE.parseBlockFile(input);
            }
        } catch (IOException error) {
            Log.w(TAG, error);
            AppUtils.reportException(error);
            return null;
        }
    }

    /**
     * Appends the current hosts to the incoming list, which is therefore modified in place.
     * Duplicates are dropped through a HashSet and the result is sorted before it replaces
     * blockedHosts. For example, current [a.com, c.com] and incoming [c.com, b.com] give [a.com,
     * b.com, c.com].
     */
    private final void mergeBlockList(ArrayList<String> list) {
        list.addAll(blockedHosts);
        list.trimToSize();
        Collection<String> nonEmptyHosts = new ArrayList<>();
        Iterator<String> iterator = list.iterator();

        while (iterator.hasNext()) {
            String host = iterator.next();
            if (host != null && host.length() != 0) {
                nonEmptyHosts.add(host);
            }
        }

        ArrayList<String> merged = new ArrayList<>(new HashSet<>(list));
        Collections.sort(merged);
        blockedHosts = merged;
    }

    public final BlockUpdate parseBlockFile(InputStream file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(file));
        ArrayList<String> newHosts = new ArrayList<>();
        ArrayList<String> removeHosts = new ArrayList<>();
        Iterator<String> iterator = IoUtils.readLines(reader).iterator();

        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line == null) {
                continue;
            }

            CharSequence chars = line;
            int end = chars.length() - 1;
            boolean startFound = false;
            int start = 0;

            while (start <= end) {
                int index = !startFound ? start : end;
                char current = chars.charAt(index);
                boolean whitespace = current <= ' ';
                if (!startFound) {
                    if (whitespace) {
                        ++start;
                    } else {
                        startFound = true;
                    }
                } else {
                    if (!whitespace) {
                        break;
                    }

                    --end;
                }
            }

            String trimmed = chars.subSequence(start, end + 1).toString();
            // commented-out hosts are the ones to remove from the list
            if (!StringsKt.startsWith(trimmed, "#", false)) {
                // Blank lines are skipped before normalization.
                if (!TextUtils.isEmpty(trimmed)) {
                    String host = this.normalizeHost(trimmed);
                    if (host != null) {
                        newHosts.add(host);
                    }
                }
            } else {
                String uncommented = StringsKt.replace(trimmed, "#", "", false);
                CharSequence uncommentedTrimmed = StringsKt.trim(uncommented);
                String host = this.normalizeHost(uncommentedTrimmed.toString());
                if (host != null) {
                    removeHosts.add(host);
                }
            }
        }

        return new BlockUpdate(newHosts, removeHosts);
    }

    /**
     * Holds the hosts to add and to remove from one parsed file. Both lists are handed out by
     * reference, so mergeBlockList, by appending to newHosts, changes this object's list as well.
     */
    public static final class BlockUpdate {

        private final ArrayList<String> newHosts;
        private final List<String> removeHosts;

        public BlockUpdate(ArrayList<String> newList, List<String> removeList) {
            newHosts = newList;
            removeHosts = removeList;
        }

        public final ArrayList<String> getNewHosts() {
            return newHosts;
        }

        public final List<String> getRemoveHosts() {
            return removeHosts;
        }
    }
}
