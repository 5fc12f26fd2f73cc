/*
 * Stores and reads a browser and video player's data in one SQLite database. `init` opens the
 * database and keeps it in the static `db` field, which almost every method here uses, so `init`
 * must run before any of them. Read methods query a table and turn rows into value objects through
 * the `read*` helpers, which read columns by position in the order of the column arrays at the
 * bottom. Most read methods close their cursor in `finally`; the two that return a `Cursor` leave
 * closing to the caller. Writes mostly insert with replace-on-conflict, and several tables key
 * rows by a long derived from the URL, so a URL keeps at most one row there. `addHistory` also
 * feeds `addMostVisited`.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

public final class BrowserDatabase {
    /**
     * Singleton used to reach the instance methods (`getLatestHistory`, `getDownloads`,
     * `getPlayHistory`, `getDatabase`, `getVideoSizeSuspend`); the constructor is private, so this
     * is the only instance.
     */
    public static final BrowserDatabase INSTANCE = new BrowserDatabase();
    private static final String TAG = BrowserDatabase.class.getSimpleName();
    /**
     * Set only by `init` and shared by the static methods; `getQueue`, `getDownloads` and
     * `getPlayHistory` take their own database parameter, which shadows this field.
     */
    private static SQLiteDatabase db;
    private static DatabaseHelper dbHelper;

    /**
     * Cached dimensions of a video plus whether it was adaptive. `saveVideoSize` stores -1 for a
     * dimension it cannot parse, which makes the size invalid.
     */
    public static final class VideoSize {
        private final int height;
        private final boolean adaptive;
        private final int width;

        public VideoSize(int width, int height, boolean adaptive) {
            this.width = width;
            this.height = height;
            this.adaptive = adaptive;
        }

        public final int getHeight() {
            return height;
        }

        public final int getWidth() {
            return width;
        }

        /**
         * Both sides must be positive: the -1 x -1 written by `saveVideoSize` on failure gives
         * false, and 0 x 720 also gives false.
         */
        public final boolean isValid() {
            return width > 0 && height > 0;
        }

        public final boolean isAdaptive() {
            return adaptive;
        }

        /**
         * True when other has the larger area. For example, this at 640x360 (230,400) and other at
         * 1280x720 (921,600) gives true.
         */
        public final boolean isSmallerThan(VideoSize other) {
            return other.width * other.height > width * height;
        }
    }

    public final SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Key under which `VIDEOSIZE` and `BAD_VIDEO` rows are written and looked up, so the same URL
     * text must be passed when reading as when writing. `hashUrlLowercase` also uses it for
     * `SSLIGNORE`.
     */
    private static final long urlToId(String url) {
        return UrlEncoder.toId(url);
    }

    /**
     * Builds the single argument for an "_id=?" selection; for example, id 42 gives {"42"}.
     */
    public static final String[] idArgs(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * Accepts null so that `finally` blocks can call it even when the query threw before the
     * cursor was assigned.
     */
    public static final void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static final UserAgent getUserAgentByString(String userAgentString) {
        Cursor cursor = null;
        try {
            // Matches the stored string exactly; if several rows share it, only the first row
            // returned is read.
            cursor = db.query("USERAGENT", new String[]{"_id", "name", "userAgent", "custom"}, "userAgent=?", new String[]{userAgentString}, null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return readUserAgent(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    public static final UserAgent getUserAgent(long id) {
        Cursor cursor = null;
        try {
            cursor = db.query("USERAGENT", new String[]{"_id", "name", "userAgent", "custom"}, "_id=?", idArgs(id), null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return readUserAgent(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Column positions follow the projection used by every `USERAGENT` query here: _id, name,
     * userAgent, custom. Name and agent are trimmed, and custom is stored as an integer where any
     * value above 0 means true.
     */
    private static final UserAgent readUserAgent(Cursor cursor) {
        long id = cursor.getLong(0);
        String name = cursor.getString(1).trim();
        String userAgent = cursor.getString(2).trim();
        return new UserAgent(id, name, userAgent, cursor.getInt(3) > 0);
    }

    /**
     * Delegates to `insertUserAgent` with the shared database.
     */
    public static final void addUserAgent(String name, String userAgent, boolean custom) {
        insertUserAgent(db, name, userAgent, custom);
    }

    public static final void updateIptvList(long id, String address, String displayName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("address", address);
        contentValues.put("displayName", displayName);
        db.update("IPTV_LIST", contentValues, "_id=?", idArgs(id));
    }

    public static final void deleteIptvList(long id) {
        db.delete("IPTV_LIST", "_id=?", idArgs(id));
    }

    /**
     * Looks up the row keyed by `urlToId(url)`. Any throwable is reported and logged, and the
     * method then returns null, just as when no row exists. `readPlayHistoryItem` and
     * `readQueueItem` call this once per row, so each of those rows costs one extra query.
     */
    public static final VideoSize getVideoSize(String url) {
        Cursor cursor = null;
        try {
            cursor = db.query("VIDEOSIZE", new String[]{"width", "height", "adaptive"}, "_id=?", idArgs(urlToId(url)), null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            // Adaptive is stored as an integer and only 1 counts as true.
            return new VideoSize(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) == 1);
        } catch (Throwable e) {
            AppUtils.reportException(e);
            Log.i(TAG, "Cursors ran out?", e);
            return null;
        } finally {
            closeCursor(cursor);
        }
    }

    public static final Cursor searchHistory(String query) {
        String selection;
        String[] selectionArgs;
        // A null or blank query selects every history row.
        if (query == null || StringsKt.isBlank(query)) {
            selection = null;
            selectionArgs = null;
        } else {
            // For example, "News" becomes "%news%" and is matched against the lowercased url and
            // title. A % or _ typed in the query acts as a LIKE wildcard, because nothing escapes
            // it.
            String pattern = "%" + query.toLowerCase(Locale.ENGLISH) + "%";
            selection = "lower(url) like ? OR lower(title) like ?";
            selectionArgs = new String[]{pattern, pattern};
        }
        // Returns an open cursor ordered newest first; the caller must close it.
        return db.query("HISTORY", HISTORY_COLUMNS, selection, selectionArgs, null, null, "date desc");
    }

    private final HistoryItem getLatestHistory() {
        Cursor cursor = null;
        try {
            // The LIMIT is appended to the ORDER BY text so that only the newest row comes back.
            cursor = db.query("HISTORY", HISTORY_COLUMNS, null, null, null, null, "date desc LIMIT 1");
            if (!cursor.moveToNext()) {
                return null;
            }
            return readHistory(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Parses the textual width and height. A dimension that is null or not a number keeps -1. For
     * example, width "1280" and height "abc" give 1280 x -1, which `isValid` rejects.
     */
    public static final void saveVideoSize(String url, MediaUtils.WidthHeight size, boolean adaptive) {
        int width = -1;
        int height = -1;
        if (size == null) {
            Log.w(TAG, "Not saving because size is null for " + url);
        } else {
            String widthText = size.getWidth();
            String heightText = size.getHeight();
            if (widthText == null || heightText == null) {
                Log.w(TAG, "Not saving because width or height is null for " + url);
            } else {
                try {
                    width = Integer.parseInt(widthText.trim());
                    try {
                        height = Integer.parseInt(heightText.trim());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Not saving size because height is not a number " + height, e);
                        AppUtils.reportException(e);
                    }
                } catch (NumberFormatException e2) {
                    Log.w(TAG, "Not saving size because width is not a number " + width, e2);
                    AppUtils.reportException(e2);
                }
            }
        }
        // Reached on every path, including the ones that log "Not saving", so a failure records an
        // invalid size instead of leaving the URL without a row.
        addVideoSize(url, width, height, adaptive);
    }

    public static final Cursor getMostVisitedCursor() {
        // Returns an open cursor, highest count first; the caller must close it.
        return db.query("MOSTVISITED", MOSTVISITED_COLUMNS, null, null, null, null, "count desc");
    }

    /**
     * Matches the url column exactly, so callers pass the already normalized form built in
     * `addMostVisited`.
     */
    private static final MostVisited getMostVisitedByUrl(String url) {
        Cursor cursor = null;
        try {
            cursor = db.query("MOSTVISITED", MOSTVISITED_COLUMNS, "url=?", new String[]{url}, null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return readMostVisited(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    public static final ArrayList<Bookmark> searchBookmarks(String query) {
        ArrayList<Bookmark> arrayList = new ArrayList<>();
        String selection;
        String[] selectionArgs;
        if (query != null && !StringsKt.isBlank(query)) {
            // Upper-cases with the default locale, whereas the history search lower-cases with
            // `Locale.ENGLISH`. A blank or null query returns every bookmark ordered by title.
            String pattern = "%" + query.toUpperCase() + "%";
            selectionArgs = new String[]{pattern, pattern};
            selection = "UPPER(title) LIKE ? or UPPER(address) LIKE ?";
        } else {
            selection = null;
            selectionArgs = null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("BOOKMARK", new String[]{"_id", "title", "address"}, selection, selectionArgs, null, null, "title");
            while (cursor.moveToNext()) {
                arrayList.add(new Bookmark(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    public static final void saveBookmark(Bookmark b) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", Long.valueOf(b.getId()));
        contentValues.put("title", b.getTitle());
        contentValues.put("address", b.getAddress());
        // Saving a bookmark whose id already exists overwrites that row.
        db.insertWithOnConflict("BOOKMARK", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static final void deleteMostVisited(long id) {
        db.delete("MOSTVISITED", "_id=?", idArgs(id));
    }

    /**
     * The limit is concatenated into the ORDER BY clause. For example, 8 gives "count desc LIMIT
     * 8"; in SQLite a negative limit means no upper bound.
     */
    public static final List<MostVisited> getTopMostVisited(int limit) {
        List<MostVisited> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("MOSTVISITED", MOSTVISITED_COLUMNS, null, null, null, null, "count desc LIMIT " + limit);
            while (cursor.moveToNext()) {
                arrayList.add(readMostVisited(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    public static final void clearHistory() {
        db.delete("HISTORY", null, null);
    }

    public static final void deleteHistory(long id) {
        db.delete("HISTORY", "_id=?", idArgs(id));
    }

    public static final void clearMostVisited() {
        db.delete("MOSTVISITED", null, null);
    }

    /**
     * Looks up by the hash of the lowercased host, the same key `addSslIgnore` writes, so
     * "Example.COM" and "example.com" match. `count(*)` yields one row even when nothing matches;
     * any error is reported and counts as not ignored.
     */
    public static final boolean isSslIgnored(String host) {
        Cursor cursor = null;
        try {
            cursor = db.query("SSLIGNORE", new String[]{"count(*)"}, "_id=?", idArgs(hashUrlLowercase(host)), null, null, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return cursor.getInt(0) > 0;
        } catch (Throwable e) {
            AppUtils.reportException(e);
            Log.w(TAG, "Ran out of cursors?", e);
            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The mere presence of a row marks the URL as bad. `addBadVideo` removes rows last updated
     * more than 30 days ago. Errors are reported and treated as not bad.
     */
    public static final boolean isBadVideo(String url) {
        Cursor cursor = null;
        try {
            cursor = db.query("BAD_VIDEO", new String[]{"url"}, "_id=?", idArgs(urlToId(url)), null, null, null);
            if (!cursor.moveToNext()) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            AppUtils.reportException(e);
            Log.i(TAG, "Cursors ran out?", e);
            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Reads from the database passed in, not the static field, in ascending _id order.
     */
    public static final ArrayList<QueueItem> getQueue(SQLiteDatabase db) {
        ArrayList<QueueItem> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("QUEUE", QUEUE_COLUMNS, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                arrayList.add(readQueueItem(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    /**
     * Completed downloads whose file no longer exists on disk are set aside and only logged. They
     * are left out of the returned list, but nothing here deletes their rows. All other downloads
     * are returned in query order.
     */
    public final List<DownloadItem> getDownloads(SQLiteDatabase db) {
        List<DownloadItem> missing = new ArrayList<>();
        List<DownloadItem> downloads = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("DOWNLOADS", DOWNLOAD_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) {
                DownloadItem item = readDownloadItem(cursor);
                // Completed downloads whose file is gone are left out
                if (item.getStatus() == DownloadStatus.COMPLETE && !new File(item.getFile()).exists()) {
                    missing.add(item);
                    continue;
                }
                downloads.add(item);
            }
        } finally {
            closeCursor(cursor);
        }
        for (DownloadItem downloadItem : missing) {
            Log.w(TAG, "Removing download " + downloadItem.getFile());
        }
        return downloads;
    }

    public static final ArrayList<IptvList> getIptvLists() {
        ArrayList<IptvList> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // No ORDER BY clause, so the row order is whatever SQLite returns.
            cursor = db.query("IPTV_LIST", new String[]{"_id", "address", "displayName"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                arrayList.add(readIptvList(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    public static final IptvList getIptvList(long id) {
        Cursor cursor = null;
        try {
            cursor = db.query("IPTV_LIST", new String[]{"_id", "address", "displayName"}, "_id=?", idArgs(id), null, null, null);
            if (!cursor.moveToNext()) {
                return null;
            }
            return readIptvList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    public final ArrayList<PlayHistoryItem> getPlayHistory(SQLiteDatabase db) {
        ArrayList<PlayHistoryItem> arrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Most recently played first; each row also triggers a video size lookup.
            cursor = db.query("PLAYHISTORY", PLAYHISTORY_COLUMNS, null, null, null, null, "lastPlayed DESC");
            while (cursor.moveToNext()) {
                arrayList.add(readPlayHistoryItemDefault(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    /**
     * Indices follow `PLAYHISTORY_COLUMNS`: 0 _id through 14 secureURI. The video size is not a
     * column; it is fetched by a separate query keyed on the address. secureURI is true only when
     * stored as 1.
     */
    public static final PlayHistoryItem readPlayHistoryItem(Cursor cursor, boolean forceAdaptive) {
        long id = cursor.getLong(0);
        String title = cursor.getString(1);
        String address = cursor.getString(2);
        String localFile = cursor.getString(3);
        String smallPosterUrl = cursor.getString(4);
        String backgroundUrl = cursor.getString(5);
        String groupTitle = cursor.getString(6);
        long lastPlayed = cursor.getLong(7);
        int position = cursor.getInt(8);
        int duration = cursor.getInt(9);
        String webPageAddress = cursor.getString(10);
        VideoSize videoSize = getVideoSize(address);
        boolean secureURI = cursor.getInt(14) == 1;
        String userAgent = cursor.getString(11);
        String referrer = cursor.getString(12);
        String originHeader = cursor.getString(13);
        return new PlayHistoryItem(title, id, address, smallPosterUrl, backgroundUrl, localFile, groupTitle, lastPlayed, position, duration, videoSize, webPageAddress, forceAdaptive, userAgent, referrer, originHeader, secureURI);
    }

    public static final HistoryItem readHistory(Cursor cursor) {
        // Column order of `HISTORY_COLUMNS`: _id, url, title, date.
        return new HistoryItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3));
    }

    public static final MostVisited readMostVisited(Cursor cursor) {
        // Column order of `MOSTVISITED_COLUMNS`: _id, url, title, count, added, updated.
        return new MostVisited(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getLong(4), cursor.getLong(5));
    }

    private static final PlayHistoryItem readPlayHistoryItemDefault(Cursor cursor) {
        return readPlayHistoryItem(cursor, false);
    }

    private static final IptvList readIptvList(Cursor cursor) {
        long id = cursor.getLong(0);
        String address = cursor.getString(1);
        String name = cursor.getString(2);
        return new IptvList(id, address, name);
    }

    /**
     * Indices follow `QUEUE_COLUMNS` (0 _id to 11 secureURI); like play history, the video size
     * comes from a separate `getVideoSize` query on the address.
     */
    private static final QueueItem readQueueItem(Cursor cursor) {
        long id = cursor.getLong(0);
        String title = cursor.getString(1);
        String address = cursor.getString(2);
        String localFile = cursor.getString(3);
        String smallPosterUrl = cursor.getString(4);
        String backgroundUrl = cursor.getString(5);
        String groupTitle = cursor.getString(6);
        String webPageAddress = cursor.getString(7);
        VideoSize videoSize = getVideoSize(address);
        boolean secureURI = cursor.getInt(11) == 1;
        String userAgent = cursor.getString(8);
        String referrer = cursor.getString(9);
        String originHeader = cursor.getString(10);
        return new QueueItem(title, id, address, smallPosterUrl, backgroundUrl, localFile, groupTitle, videoSize, webPageAddress, userAgent, referrer, originHeader, secureURI);
    }

    private final DownloadItem readDownloadItem(Cursor cursor) {
        long id = cursor.getLong(0);
        String fileName = cursor.getString(1);
        String url = cursor.getString(2);
        String webPageAddress = cursor.getString(3);
        String userAgent = cursor.getString(4);
        String referrer = cursor.getString(5);
        // Status and file type are stored as integers and mapped back through each type's
        // `fromValue`.
        DownloadStatus status = DownloadStatus.Companion.fromValue(cursor.getInt(6));
        String errorMessage = cursor.getString(7);
        long added = cursor.getLong(8);
        long updated = cursor.getLong(9);
        FileType fileType = FileType.Companion.fromValue(cursor.getInt(10));
        return new DownloadItem(id, fileName, url, fileType, webPageAddress, userAgent, referrer, status, errorMessage, added, updated);
    }

    /**
     * The delete and the inserts run in one transaction, so the table ends up holding exactly the
     * given list. A failing delete or insert ends the transaction, rolled back, before the error
     * goes on, so the table keeps what it held.
     */
    public static final void saveWebViews(List<WebViewRecord> list) {
        beginTransaction();
        try {
            clearWebViews();
            for (WebViewRecord webViewRecord : list) {
                byte[] data = webViewRecord.getData();
                ContentValues contentValues = new ContentValues();
                contentValues.put("url", webViewRecord.getUrl());
                // Oversized state blobs are not stored
                if (!(data == null || data.length <= 1000000)) {
                    data = null;
                }
                contentValues.put("data", data);
                contentValues.put("selected", Boolean.valueOf(webViewRecord.isSelected()));
                db.insertWithOnConflict("WEBVIEWS", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (RuntimeException e) {
            db.endTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Rows come back in ascending _id order, each with its url, state blob and selected flag
     * (stored as an integer, above 0 meaning true).
     */
    public static final List<WebViewState> getWebViews() {
        List<WebViewState> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("WEBVIEWS", WEBVIEW_COLUMNS, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                list.add(new WebViewState(cursor.getInt(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3) > 0));
            }
            return list;
        } catch (IllegalStateException e) {
            closeCursor(cursor);
            // Reading failed; log the stored blob sizes before rethrowing
            Cursor query = null;
            try {
                query = db.query("WEBVIEWS", new String[]{"url", "length(data)"}, null, null, null, null, null);
                int largest = -1;
                while (query.moveToNext()) {
                    int size = query.getInt(1);
                    if (size > largest) {
                        largest = size;
                    }
                    AppUtils.log("Size " + query.getString(0) + " = " + size);
                }
                // With no rows, largest stays -1.
                throw new IllegalStateException("Large blob " + largest, e);
            } finally {
                closeCursor(query);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Every call must be paired with commitTransaction on the same db (or, on a failure, with its
     * endTransaction, which rolls the work back).
     */
    public static final void beginTransaction() {
        db.beginTransaction();
    }

    /**
     * Marks the transaction started by `beginTransaction` successful and ends it, which commits
     * the work.
     */
    public static final void commitTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Called alone, this deletes at once; inside `saveWebViews` it is part of that transaction and
     * is undone if a later insert fails.
     */
    public static final void clearWebViews() {
        db.delete("WEBVIEWS", null, null);
    }

    /**
     * Lets the helper's seeder write the agent, then reads the row back by its exact agent string;
     * the result is null if no row has that string.
     */
    public static final UserAgent saveUserAgent(UserAgentInfo userAgent) {
        DatabaseHelper.UserAgentSeeder userAgentSeeder = DatabaseHelper.userAgentSeeder;
        userAgentSeeder.seed(db, userAgent);
        return getUserAgentByString(userAgent.getUserAgent());
    }

    /**
     * Lowercases with `Locale.ENGLISH` so that the key does not change with the device locale
     * before hashing.
     */
    private static final long hashUrlLowercase(String host) {
        return urlToId(host.toLowerCase(Locale.ENGLISH));
    }

    public static final void addSslIgnore(String host) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", Long.valueOf(hashUrlLowercase(host)));
        contentValues.put("host", host);
        // Replace-on-conflict keyed by the host hash: adding the same host again, in any letter
        // case, overwrites its row and stores the host text as given.
        db.insertWithOnConflict("SSLIGNORE", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static final void addBookmark(String title, String address) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("address", address);
        // There is no _id, so replace mode only replaces a row that collides on some unique
        // constraint. Otherwise a new row is added.
        db.insertWithOnConflict("BOOKMARK", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * No _id is given, so each call adds a row unless a unique constraint on the table makes
     * replace-on-conflict overwrite one.
     */
    public static final void addIptvList(String address, String displayName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("address", address);
        contentValues.put("displayName", displayName);
        db.insertWithOnConflict("IPTV_LIST", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static final void addMostVisited(MostVisited mostVisited) {
        String url = mostVisited.getUrl().toLowerCase(Locale.ENGLISH).trim();
        if (StringsKt.endsWith(url, "/", false)) {
            url = url.substring(0, url.length() - 1);
        }
        MostVisited existing = getMostVisitedByUrl(url);
        ContentValues contentValues = new ContentValues();
        // For a known URL only the count is raised by one; title and updated keep their stored
        // values.
        if (existing != null) {
            contentValues.put("count", Integer.valueOf(existing.getCount() + 1));
            db.update("MOSTVISITED", contentValues, "_id=?", idArgs(existing.getId()));
        } else {
            // A new URL starts at count 1, with added and updated both set to now.
            contentValues.put("count", Integer.valueOf(1));
            contentValues.put("added", Long.valueOf(System.currentTimeMillis()));
            contentValues.put("url", url);
            contentValues.put("title", mostVisited.getTitle());
            contentValues.put("updated", Long.valueOf(System.currentTimeMillis()));
            db.insertWithOnConflict("MOSTVISITED", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static final void addHistory(HistoryItem item) {
        String itemUrl = item.getUrl();
        if (StringsKt.startsWith(itemUrl, "http", false)) {
            try {
                URL url = new URL(itemUrl);
                String protocol = url.getProtocol().toLowerCase(Locale.ENGLISH);
                if (StringsKt.startsWith(protocol, "http", false)) {
                    HistoryItem latestHistory = INSTANCE.getLatestHistory();
                    ContentValues contentValues = new ContentValues();
                    // Revisiting the latest entry replaces it instead of adding a new row
                    if (latestHistory != null && itemUrl.equals(latestHistory.getUrl())) {
                        contentValues.put("_id", Long.valueOf(latestHistory.getId()));
                    }
                    contentValues.put("url", itemUrl);
                    contentValues.put("title", item.getTitle());
                    contentValues.put("date", Long.valueOf(item.getDate()));
                    // With the latest entry's _id set, replace overwrites that row, so its title
                    // and date are updated instead of duplicated.
                    db.insertWithOnConflict("HISTORY", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    int port = url.getPort();
                    String siteUrl = url.getProtocol() + "://" + url.getHost() + (port < 0 ? "" : ":" + port);
                    addMostVisited(new MostVisited(siteUrl, url.getHost()));
                } else {
                    Log.i(TAG, "Not saving history for " + url);
                }
            } catch (MalformedURLException e) {
                Log.w(TAG, e);
                AppUtils.reportException(e);
            }
        } else {
            Log.i(TAG, "Not saving history for " + itemUrl);
        }
    }

    public static final ArrayList<UserAgent> getAllUserAgents() {
        Cursor cursor = null;
        ArrayList<UserAgent> arrayList;
        try {
            // Sorted by name regardless of letter case.
            cursor = db.query("USERAGENT", new String[]{"_id", "name", "userAgent", "custom"}, null, null, null, null, "name COLLATE NOCASE ASC");
            arrayList = new ArrayList<>();
            while (cursor.moveToNext()) {
                arrayList.add(readUserAgent(cursor));
            }
        } finally {
            closeCursor(cursor);
        }
        return arrayList;
    }

    /**
     * Keyed by `urlToId`, so a second save for the same URL replaces the row and resets both added
     * and updated to now. The prune window is 2,592,000,000 ms, which is 30 days x 24 h x 3,600 s
     * x 1,000 ms.
     */
    public static final void addVideoSize(String url, int width, int height, boolean adaptive) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", Long.valueOf(urlToId(url)));
        contentValues.put("url", url);
        contentValues.put("width", Integer.valueOf(width));
        contentValues.put("height", Integer.valueOf(height));
        long currentTimeMillis = System.currentTimeMillis();
        contentValues.put("added", Long.valueOf(currentTimeMillis));
        contentValues.put("updated", Long.valueOf(currentTimeMillis));
        contentValues.put("adaptive", Boolean.valueOf(adaptive));
        db.insertWithOnConflict("VIDEOSIZE", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        // Drop entries not updated in the last 30 days
        db.delete("VIDEOSIZE", "updated < ?", new String[]{String.valueOf(currentTimeMillis - 2592000000L)});
    }

    /**
     * Same keying and 30-day pruning as `addVideoSize`; re-adding a URL refreshes its timestamps
     * and so keeps it longer.
     */
    public static final void addBadVideo(String url) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", Long.valueOf(urlToId(url)));
        contentValues.put("url", url);
        long currentTimeMillis = System.currentTimeMillis();
        contentValues.put("added", Long.valueOf(currentTimeMillis));
        contentValues.put("updated", Long.valueOf(currentTimeMillis));
        db.insertWithOnConflict("BAD_VIDEO", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        // Drop entries not updated in the last 30 days
        db.delete("BAD_VIDEO", "updated < ?", new String[]{String.valueOf(currentTimeMillis - 2592000000L)});
    }

    /**
     * Takes the database as a parameter, so it can write to a database other than the static
     * field. No _id is given, so replace only applies when a unique constraint collides.
     */
    public static final void insertUserAgent(SQLiteDatabase db, String name, String userAgent, boolean custom) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("userAgent", userAgent);
        contentValues.put("custom", Boolean.valueOf(custom));
        db.insertWithOnConflict("USERAGENT", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static final void clearSslIgnore() {
        db.delete("SSLIGNORE", null, null);
    }

    /**
     * Runs the lookup synchronously and returns the result directly without using the
     * continuation; under the Kotlin suspend convention, a returned value that is not the suspend
     * marker means the call has already completed.
     */
    public final Object getVideoSizeSuspend(String url, Continuation<? super VideoSize> continuation) {
        return getVideoSize(url);
    }

    /**
     * This uses the same key and IV as encrypt, so a value encrypted there decrypts here.
     */
    public static final String decrypt(String value) throws NoSuchPaddingException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        return Crypto.decrypt(Constants.getKey(), Constants.getIv(), value);
    }

    public static final String encrypt(String value) throws NoSuchPaddingException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // Uses the same key and IV from `Constants` as `decrypt`; every checked exception from
        // `Crypto` passes straight to the caller.
        return Crypto.encrypt(Constants.getKey(), Constants.getIv(), value);
    }

    public static final void deleteBookmark(Bookmark item) {
        // `"" + item.getId()` gives the same argument that `idArgs` would.
        db.delete("BOOKMARK", "_id=?", new String[]{"" + item.getId()});
    }

    public static final void deleteUserAgent(long id) {
        db.delete("USERAGENT", "_id=?", new String[]{"" + id});
    }

    /**
     * Synchronized so that concurrent calls open the helper one at a time. Each call replaces both
     * the helper and the shared database, and all other methods depend on the `db` it sets.
     */
    public static final synchronized void init(Context ctx) {
        dbHelper = new DatabaseHelper(ctx);
        SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
        if (writableDatabase == null) {
            throw new RuntimeException("Got a null DB, something must be really wrong");
        }
        db = writableDatabase;
        AppUtils.log("Db opened " + (db != null));
    }

    private BrowserDatabase() {
    }

    /**
     * Column order here is relied on by index in `readPlayHistoryItem`, so adding or moving a
     * column means updating those indices.
     */
    private static final String[] PLAYHISTORY_COLUMNS = new String[]{"_id", "title", "address", "filename", "smallImage", "largeImage", "listTitle", "lastPlayed", "lastPosition", "duration", "webPageAddress", "userAgent", "referrer", "originHeader", "secureURI"};

    private static final String[] MOSTVISITED_COLUMNS = new String[]{"_id", "url", "title", "count", "added", "updated"};

    private static final String[] HISTORY_COLUMNS = new String[]{"_id", "url", "title", "date"};

    /**
     * Index order relied on by `readQueueItem`.
     */
    private static final String[] QUEUE_COLUMNS = new String[]{"_id", "title", "address", "filename", "smallImage", "largeImage", "listTitle", "webPageAddress", "userAgent", "referrer", "originHeader", "secureURI"};

    /**
     * Index order relied on by `readDownloadItem`.
     */
    private static final String[] DOWNLOAD_COLUMNS = new String[]{"_id", "file", "url", "webPageAddress", "userAgent", "referrer", "status", "errorMessage", "added", "updated", "fileType"};

    private static final String[] WEBVIEW_COLUMNS = new String[]{"_id", "url", "data", "selected"};

}
