/*
 * Opens the browser store's SQLite database (BrowserDatabase) and creates its tables; the user
 * agents the browser offers are seeded on creation.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "browser.db";
    private static final int VERSION = 1;
    /**
     * Each entry is a table name followed by its column list; onCreate puts "CREATE TABLE IF NOT
     * EXISTS " in front of it. The UNIQUE columns (userAgent, address, url) make the database
     * reject a second row with the same value.
     */
    private static final String[] TABLES = {
            "USERAGENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, userAgent TEXT UNIQUE, custom INTEGER)",
            "IPTV_LIST (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE, displayName TEXT)",
            "VIDEOSIZE (_id INTEGER PRIMARY KEY, url TEXT, width INTEGER, height INTEGER, adaptive INTEGER, added INTEGER, updated INTEGER)",
            "HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT, date INTEGER)",
            "MOSTVISITED (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT UNIQUE, title TEXT, count INTEGER, added INTEGER, updated INTEGER)",
            "BOOKMARK (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, address TEXT)",
            "SSLIGNORE (_id INTEGER PRIMARY KEY, host TEXT)",
            "BAD_VIDEO (_id INTEGER PRIMARY KEY, url TEXT, added INTEGER, updated INTEGER)",
            "QUEUE (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, address TEXT, filename TEXT, smallImage TEXT, largeImage TEXT, listTitle TEXT, webPageAddress TEXT, userAgent TEXT, referrer TEXT, originHeader TEXT, secureURI INTEGER)",
            "DOWNLOADS (_id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT, url TEXT, webPageAddress TEXT, userAgent TEXT, referrer TEXT, status INTEGER, errorMessage TEXT, added INTEGER, updated INTEGER, fileType INTEGER)",
            "PLAYHISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, address TEXT, filename TEXT, smallImage TEXT, largeImage TEXT, listTitle TEXT, lastPlayed INTEGER, lastPosition INTEGER, duration INTEGER, webPageAddress TEXT, userAgent TEXT, referrer TEXT, originHeader TEXT, secureURI INTEGER)",
            "WEBVIEWS (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, data BLOB, selected INTEGER)"
    };

    /** Adds a known user agent under its display name. */
    public static final UserAgentSeeder userAgentSeeder = new UserAgentSeeder();

    /**
     * A null cursor factory makes SQLiteOpenHelper use the default cursor. The helper calls
     * onCreate when the file has no schema yet, and onUpgrade when the stored version is below 1.
     */
    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of IF NOT EXISTS, running this again on an existing database skips tables that
        // already exist and adds only the missing ones.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
        // Each UserAgentInfo constant is seeded once per run, in declaration order, through the
        // shared seeder.
        for (UserAgentInfo info : UserAgentInfo.values()) {
            userAgentSeeder.seed(db, info);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade reruns onCreate. Tables added to TABLES are created, but existing tables keep
        // their old columns, and the user agents are seeded again.
        onCreate(db);
    }

    public static final class UserAgentSeeder {
        public void seed(SQLiteDatabase db, UserAgentInfo info) {
            // The built-in agents are passed with false as the last argument of insertUserAgent.
            BrowserDatabase.insertUserAgent(db, info.getDisplayName(), info.getUserAgent(), false);
        }
    }
}
