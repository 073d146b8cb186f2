/*
 * Defines the schema of the app's SQLite database (preferences, a file map and favorites) as
 * column name and column type constants, and manages one shared handle to it. Callers get the
 * shared object from getInstance, which counts references, and give it back through
 * releaseInstanse, which closes the database once the count reaches zero. The constructor only
 * builds the open helper; init opens the writable database, and on a new file the helper runs the
 * create statements.
 */
package nz.co.brivonix.freecampingnz.work;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import nz.co.brivonix.freecampingnz.App;

/**
 * Application's database
 */
public class AppDB {
    /**
     * Prefix for the qualified table names below; the qualified column strings in Prefs_,
     * FilesMap_ and Favorites_ spell out the same "app" prefix by hand.
     */
    public static final String DB_ID = "app";
    public static final int MAX_TRANS_PERMITS = 2;

    /**
     * For each table, a private interface holds the SQL type of each column, a public one the bare
     * column name, and an underscore-suffixed one the name prefixed with database and table, e.g.
     * "app.t_prefs.val_int".
     */
    public static class Tables {

        private interface _Prefs {
            String ID = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            String GROUP = "INTEGER NOT NULL";
            String PREF = "INTEGER NOT NULL";
            String VAL_INT = "INTEGER NOT NULL DEFAULT 0";
        }

        /**
         * The (pref_group, pref) pair is unique with ON CONFLICT REPLACE, so inserting an existing
         * pair deletes the old row and inserts the new one under a new _id.
         */
        public interface Prefs {
            String ID = "_id";
            String GROUP = "pref_group";
            String PREF = "pref";
            String VAL_INT = "val_int";
        }

        public interface Prefs_ {
            String ID = "app.t_prefs._id";
            String GROUP = "app.t_prefs.pref_group";
            String PREF = "app.t_prefs.pref";
            String VAL_INT = "app.t_prefs.val_int";
        }

        public static final String PREFS = "t_prefs";
        public static final String PREFS_ = DB_ID + "." + PREFS;


        private interface _FilesMap {
            String ID = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            String REGION = "TEXT NOT NULL";
            String AREA = "TEXT NOT NULL";
            String PATH = "TEXT NULL"; // unique
            String URL = "TEXT NOT NULL"; // unique
            String SIZE_FULL = "INTEGER NOT NULL";
            String STATUS = "INTEGER DEFAULT 0";
            String MODIF = "INTEGER DEFAULT 0";
            String PROGRESS = "INTEGER DEFAULT 0";
        }

        public interface FilesMap {
            String ID = "_id";
            String REGION = "region";
            String AREA = "area";
            String PATH = "path";
            String URL = "url";
            String SIZE_FULL = "size_full";
            String STATUS = "status";
            String MODIF = "modif";
            String PROGRESS = "progress";
        }

        public interface FilesMap_ {
            String ID = "app.t_files_map._id";
            String REGION = "app.t_files_map.region";
            String AREA = "app.t_files_map.area";
            String PATH = "app.t_files_map.path";
            String URL = "app.t_files_map.url";
            String SIZE_FULL = "app.t_files_map.size_full";
            String STATUS = "app.t_files_map.status";
            String MODIF = "app.t_files_map.modif";
            String PROGRESS = "app.t_files_map.progress";
        }

        public static final String FILES_MAP = "t_files_map";
        public static final String FILES_MAP_ = DB_ID + "." + FILES_MAP;


        private interface _Favorites {
            String ID = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            String OBJECT_ID = "INTEGER NOT NULL";
        }

        /**
         * OBJECT_ID maps to a column named "id", separate from the "_id" key; it is unique with
         * REPLACE, so adding the same object twice leaves one row.
         */
        public interface Favorites {
            String ID = "_id";
            String OBJECT_ID = "id";
        }

        public interface Favorites_ {
            String ID = "app.t_favorites._id";
            String OBJECT_ID = "app.t_favorites.id";
        }

        public static final String FAVORITES = "t_favorites";
        public static final String FAVORITES_ = DB_ID + "." + FAVORITES;
    }

    private static final String DB_NAME = "app.db";
    /**
     * onUpgrade is empty, so raising this number changes nothing in existing databases, and the
     * create statements run only for a new file.
     */
    private static final int DB_VERSION = 1;

    /**
     * Run in array order by execPatch; IF NOT EXISTS lets a statement run without error when its
     * table is already there.
     */
    private static final String PATCH_CREATE_ALL[] = new String [] {

            "CREATE TABLE IF NOT EXISTS " + Tables.PREFS + "(" +
                    Tables.Prefs.ID + " " + Tables._Prefs.ID + "," +
                    Tables.Prefs.GROUP + " " + Tables._Prefs.GROUP + "," +
                    Tables.Prefs.PREF + " " + Tables._Prefs.PREF + "," +
                    Tables.Prefs.VAL_INT + " " + Tables._Prefs.VAL_INT + "," +
                    "UNIQUE (" + Tables.Prefs.GROUP + "," + Tables.Prefs.PREF + ") ON CONFLICT REPLACE)",

            "CREATE TABLE IF NOT EXISTS " + Tables.FILES_MAP + "(" +
                    Tables.FilesMap.ID + " " + Tables._FilesMap.ID + "," +
                    Tables.FilesMap.REGION + " " + Tables._FilesMap.REGION + "," +
                    Tables.FilesMap.AREA + " " + Tables._FilesMap.AREA + "," +
                    // NULL - is good for 'PATH' field, so don't specify NOT_NULL flag.
                    // But be careful when dealing with non-null 'INSERT OR REPLACE'-quries,
                    // there two or more rows with NULL 'path'-fields may be inserted accidentally!
                    Tables.FilesMap.PATH + " " + Tables._FilesMap.PATH + "," +
                    Tables.FilesMap.URL + " " + Tables._FilesMap.URL + "," +
                    Tables.FilesMap.SIZE_FULL + " " + Tables._FilesMap.SIZE_FULL + "," +
                    Tables.FilesMap.STATUS + " " + Tables._FilesMap.STATUS + "," +
                    Tables.FilesMap.MODIF + " " + Tables._FilesMap.MODIF + "," +
                    Tables.FilesMap.PROGRESS + " " + Tables._FilesMap.PROGRESS + "," +
                    "UNIQUE (" + Tables.FilesMap.PATH + ") ON CONFLICT REPLACE," +
                    "UNIQUE (" + Tables.FilesMap.URL + ") ON CONFLICT REPLACE)",

            "CREATE TABLE IF NOT EXISTS " + Tables.FAVORITES + "(" +
                    Tables.Favorites.ID + " " + Tables._Favorites.ID + "," +
                    Tables.Favorites.OBJECT_ID + " " + Tables._Favorites.OBJECT_ID + "," +
                    "UNIQUE (" + Tables.Favorites.OBJECT_ID + ") ON CONFLICT REPLACE)",
    };

    private static final String TAG = AppDB.class.getName();

    private static AppDB sInstance = null;
    /**
     * Number of getInstance calls not yet matched by releaseInstanse; it and sInstance change only
     * inside synchronized static methods, so under the class lock.
     */
    private static int sInstanceCount = 0;

    /**
     * Creates the object on first use; mDatabase stays null until init is called on it.
     */
    public static synchronized AppDB getInstance() {
        if (null == sInstance) {
            sInstance = new AppDB();
        }
        ++sInstanceCount;
        return sInstance;
    }

    /**
     * Closes only when the count lands exactly on zero: after two getInstance calls, the first
     * release leaves 1 and the second closes the database and clears sInstance.
     */
    public static synchronized void releaseInstanse() {
        --sInstanceCount;
        if (null != sInstance && 0 == sInstanceCount) {
            sInstance.mDatabase.close();
            sInstance = null;
        }
    }

    /**
     * Building the helper does not touch the file; nothing is opened until getWritableDatabase.
     */
    private AppDB() {
        final File dbFile = getFile();
        mOpenHelper = new OpenHelper(App.getContext(), dbFile.getAbsolutePath());
    }

    /**
     * Static, so the database file can be located without an instance; the path is "app.db" in the
     * context's database directory.
     */
    public static File getFile() {
        return App.getContext().getDatabasePath(DB_NAME);
    }

    public boolean init() {
        // On first open this creates the file and calls onCreate; if the stored version is lower
        // than DB_VERSION it calls onUpgrade.
        mDatabase = mOpenHelper.getWritableDatabase();
        releaseInstanse();
        return null != mDatabase;
    }

    /**
     * A failing statement throws from execSQL and the remaining ones are not run.
     */
    private static void execPatch(final SQLiteDatabase db, final String[] patch) {
        for(final String p : patch) {
            db.execSQL(p);
        }
    }

    private SQLiteOpenHelper mOpenHelper = null;
    private SQLiteDatabase mDatabase = null;

    private static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String dbFullPath) {
            super(context, dbFullPath, null, DB_VERSION);
        }
        /**
         * Runs only when the database file has no schema version yet, inside the transaction
         * SQLiteOpenHelper opens for it.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            execPatch(db, PATCH_CREATE_ALL);
        }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
