/*
 * Keeps a local SQLite store of places and their users, rankings, activities, feature metadata,
 * images, products, packages and deals, and refreshes it through an in-memory staging copy. A
 * reference-counted singleton opens the file through OpenHelper, which builds the schema or drops
 * and rebuilds it by DB_VERSION, while a separate merge instance opens the same file directly.
 * Both attach an in-memory tempdb holding the same tables plus the app database, then compile the
 * DatabaseUpdater statements against them. Callers fill tempdb row by row, derive the price, pets
 * and booking columns, and merge each table into the main one: rows missing from tempdb are
 * deleted, unchanged staged rows are dropped, and the rest are copied over. Queries and
 * transactions each take every permit of one semaphore, so they run one at a time, and upDataBase
 * replaces the file with the bundled seed copy when the stored version name or the upgrade flag
 * calls for it.
 */
package nz.co.brivonix.freecampingnz.work;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenrera.common.tools.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.work.map.MarkersManager;

/**
 * One class serves two roles: the shared reader and writer of the main file, and the owner of the
 * staging tables used to refresh it. Callers that take a reference through getInstance must hand
 * it back through releaseInstanse so the connection can be closed.
 */
public class Database {

    // IMPORTANT!!!
    // Don't forget to update the updater if you change the database structure!
    public static final int MAX_TRANS_PERMITS = 2;

    private static final String TAG = Database.class.getSimpleName();
    /**
     * Shared instance for ordinary use, created lazily by getInstance and dropped by
     * releaseInstanse once the reference count falls back to zero.
     */
    private static Database sInstance = null;
    /**
     * Separate instance for merge work, opened without OpenHelper, so opening it never runs the
     * create or upgrade callbacks; it is not reference counted.
     */
    private static Database sMergeInstance = null;
    /**
     * Number of getInstance calls not yet matched by releaseInstanse; only the shared instance is
     * counted, never the merge instance.
     */
    private static int sInstanceCount = 0;

    /**
     * File name inside App.getDatabaseDir(); isNeedCreateBase, createDataBase, upDataBase and both
     * constructors all build the same path from it.
     */
    private static final String DB_NAME = "data.db";
    /**
     * Schema version given to OpenHelper; when the file on disk carries a lower version, onUpgrade
     * drops every table and recreates them empty, so raising it discards all stored rows.
     */
    private static final int DB_VERSION = 10;

    /**
     * Alias for the in-memory database attached on each open; the table names ending in an
     * underscore in Tables are prefixed with it.
     */
    private static final String TEMP_DB = "tempdb";

    /**
     * Used both as the SharedPreferences file name and as the key within that file.
     */
    private static final String VERSION_NAME_PREF = "version_number";
    // Stored after the bundled database has been recreated for this app version
    private static final String CURRENT_VERSION_NAME = "3.6.1";

    /**
     * Column type text for integer id columns that must be present.
     */
    static final String PRODUCT_ID = "INTEGER NOT NULL";
    /**
     * Set by OpenHelper.onUpgrade on the shared instance and read by upDataBase, where true forces
     * the seed copy even when the stored version name already matches; upDataBase clears it.
     */
    public boolean isNewVersion = false;

    /**
     * Meta type and value ids as they appear in t_object_future.type_id and value_id.
     * SQL_UPDATE_OBJECTS_PARAMS maps them to the price, pets and booking columns.
     */
    public interface SpecificID {
        public static final long META_TYPE_PRICE = 2;
        public static final long META_VAL_PRICE_FREE  = 3;
        public static final long META_VAL_PRICE_HIGHT = 5;
        public static final long META_VAL_PRICE_LOW   = 4;
        public static final long META_VAL_PRICE_PREMIUM = 127;

        public static final long META_TYPE_DUMP = 6;

        public static final long META_TYPE_PETS = 19;
        public static final long META_VAL_BOOL_NO  = 2;
        public static final long META_VAL_BOOL_YES = 1;

        public static final long META_TYPE_BOOKING = 25;
        public static final long META_VAL_BOOKING_NOT_REQUIRED = 42;
        public static final long META_VAL_BOOKING_REQUIRED = 41;

        public static final long ACTIVITY_DOC = 4141;
        public static final long ACTIVITY_DUMP = 4138;
        public static final long ACTIVITY_ISITE = 4140;
    }

    /**
     * Only set by the default constructor and by upDataBase; the merge instance leaves it null and
     * opens its connection itself.
     */
    private SQLiteOpenHelper mOpenHelper = null;
    /**
     * The open connection; null until init runs on the shared instance, set at once in the merge
     * constructor.
     */
    private SQLiteDatabase mDatabase = null;
    /**
     * Guards query, rawQuery and the transaction pairs; stays null when the database directory
     * cannot be found.
     */
    private Semaphore mTransactionsLocker = null;

    /**
     * Holds the compiled staging statements; it is an inner class, so its statements use this
     * instance's mDatabase and must be compiled only after the connection and tempdb exist.
     */
    private DatabaseUpdater mDatabaseUpdater = new DatabaseUpdater();

    /**
     * Prepares the helper but does not open the file; the connection appears only when init calls
     * getWritableDatabase.
     */
    private Database() {
        File dbDir = App.getDatabaseDir();
        // Without a directory the helper and locker stay null and the constructor returns early;
        // the instance is still stored by getInstance.
        if (dbDir == null) {
            Log.e("App", TAG + "> construct error(path not found)");
            return;
        }
        final File dbFile = new File(dbDir, DB_NAME);
        mOpenHelper = new OpenHelper(App.getContext(), dbFile.getAbsolutePath());
        // The semaphore starts with MAX_TRANS_PERMITS, so the first caller that asks for all of
        // them gets them at once.
        mTransactionsLocker = new Semaphore(MAX_TRANS_PERMITS);
        Log.i("App", TAG + "> construct succeeded");
    }

    /**
     * Opens the file directly and wires it the same way init does; any argument other than true
     * only logs and leaves every field null.
     */
    private Database(boolean manuallyOpen) {
        if (manuallyOpen == true) {
            File dbDir = App.getDatabaseDir();
            if (dbDir == null) {
                Log.e("App", TAG + "> manual construct error(path not found)");
                return;
            }
            final File dbFile = new File(dbDir, DB_NAME);
            // CREATE_IF_NECESSARY makes an empty file when none exists, and since no OpenHelper is
            // involved, no schema is created or upgraded here.
            mDatabase = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
                                                    null,
                                                    SQLiteDatabase.CREATE_IF_NECESSARY
                                                  | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                                                  | SQLiteDatabase.OPEN_READWRITE
                                                    );
            // tempdb has to be attached and its tables created before mDatabaseUpdater.init,
            // because compiling a statement fails when the tables it names do not exist yet.
            execPatch(PATCH_ATTACH_TEMP);

            // The app database is attached under the alias app on the same connection, so SQL run
            // through this instance can reach its tables by that prefix.
            final String appDbPath = AppDB.getFile().getAbsolutePath();
            final String attachAppDbSql = String.format(SQL_ATTACH_APP_DB, appDbPath);
            Log.i("TAG", attachAppDbSql);
            mDatabase.execSQL(attachAppDbSql);

            // Compiles every staging and merge statement against this connection, after both
            // attachments.
            mDatabaseUpdater.init();

            mTransactionsLocker = new Semaphore(MAX_TRANS_PERMITS);
            Log.i("App", TAG + "> manual construct succeeded");
        } else {
            Log.e("App", TAG + "> manual construct bad call!");
        }
    }

    /**
     * Lazily creates the shared instance and counts one more holder on every call, even when the
     * instance already exists; each call must be matched by one releaseInstanse.
     */
    public static synchronized Database getInstance() {
        if (sInstance == null) {
            sInstance = new Database();
        }
        sInstanceCount++;
        return sInstance;
    }

    /**
     * Closes only the connection; the merge instance object stays in sMergeInstance.
     */
    public void closeMergeDatabase() {
        mDatabase.close();
    }

    /**
     * Creates the merge instance on first use and returns the same object afterwards; no count is
     * kept, so callers do not release it.
     */
    public static synchronized Database getMergeInstance() {
        if (sMergeInstance == null) {
            sMergeInstance = new Database(true);
        }
        return sMergeInstance;
    }

    /**
     * Drops one holder; when the count reaches zero the connection is closed and the next
     * getInstance builds a fresh instance that must be initialised again.
     */
    public static synchronized void releaseInstanse() {
        sInstanceCount--;

        // Example: two getInstance calls bring the count to 2; the first release leaves 1 and
        // keeps the connection open, and the second brings it to 0 and closes it.
        if(sInstance != null && sInstanceCount == 0) {
            if (sInstance.mDatabase != null) {
                sInstance.mDatabase.close();
            }
            sInstance = null;
        }
    }

    /**
     * True when the directory is unknown or the file is absent, false only when the file already
     * exists.
     */
    public static boolean isNeedCreateBase() {
        File dbDir = App.getDatabaseDir();
        if (dbDir != null) {
            File dbFile = new File(dbDir, DB_NAME);
            if (dbFile.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the bundled seed_data.db asset over the database file and returns true once the whole
     * asset has been written and flushed; a missing directory or any IO error gives false.
     */
    public static boolean createDataBase() {

        File dbDir = App.getDatabaseDir();
        if (dbDir != null) {
            File dbFile = new File(dbDir, DB_NAME);
            AssetManager am = App.getContext().getAssets();
            // FileOutputStream truncates an existing file, so the seed replaces whatever was
            // there; try-with-resources closes both streams on every path.
            try (OutputStream output = new FileOutputStream(dbFile.getAbsolutePath())) {
                byte[] buffer = new byte[1024];
                int length;
                String fn = "seed_data.db";
                Log.i("[Database]", "SEEDING!!!!");
                try (InputStream is = am.open(fn)) {
                    // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte
                    // asset takes reads of 1024, 1024 and 452 bytes.
                    while((length = is.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                }
                output.flush();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns true when the file was replaced with the seed and reopened, false when nothing had
     * to change or the old file could not be deleted. The shared connection and helper are closed
     * along the way, so every open cursor and compiled statement from before becomes unusable.
     */
    public boolean upDataBase() {

        // Example: on first launch the preference is missing and reads as "0", which differs from
        // "3.6.1", so the seed is copied; on later launches the two match and only isNewVersion
        // can force another copy.
        String newVN = CURRENT_VERSION_NAME;
        String storedVN = getVersionNameFromSharedPreference();

        // Both checks must pass to skip: a matching version name alone is not enough once
        // onUpgrade has set the flag.
        if(!isNewVersion && storedVN.equals(newVN))
            return false;

        // The flag is cleared before init below, so an onUpgrade run while reopening the new file
        // sets it again for the next call.
        isNewVersion = false;

        // Saved before the file work starts, so a failed delete below is not retried on the next
        // call unless isNewVersion is set again.
        updateVersionNameInSharedPreference();
        File dbDir = App.getDatabaseDir();
        File dbFile = new File(dbDir, DB_NAME);
        // When the directory does not exist there is nothing to delete and the seed copy below is
        // attempted anyway.
        if (dbDir.exists()) {
            // The connection and the helper are both closed before the delete so no handle stays
            // on the old file.
            if(mDatabase != null && mDatabase.isOpen()){
                mDatabase.close();
            }
            if(mOpenHelper != null) {
                mOpenHelper.close();
            }
           // A failed delete returns false with the version name already saved, leaving the old
           // file in place.
           if(!dbFile.delete()) {
               return false;
           }
        }

        // The seed copy already carries a schema version. OpenHelper compares it with DB_VERSION
        // when init() opens the file, and may drop and recreate every table. A failed copy is not
        // marked done, so the next start seeds again.
        if (!createDataBase()) {
            // Removing the key makes the next read return "0", so the next call sees a mismatch
            // and tries the seed copy again.
            App.getContext().getSharedPreferences(VERSION_NAME_PREF, Context.MODE_PRIVATE).edit().remove(VERSION_NAME_PREF).commit();
        }
        // A new helper is needed because the old one was closed above.
        mOpenHelper = new OpenHelper(App.getContext(), dbFile.getAbsolutePath());
        // Opens the new file, attaches tempdb and the app database, and recompiles the updater
        // statements; its boolean result is ignored here.
        init();
        return true;
    }

    /**
     * Returns "0" when nothing has been stored yet.
     */
    private String getVersionNameFromSharedPreference(){
        SharedPreferences sharedPref = App.getContext().getSharedPreferences(
                VERSION_NAME_PREF, Context.MODE_PRIVATE);
        return sharedPref.getString(VERSION_NAME_PREF,"0");
    }

    /**
     * commit writes synchronously, so the value is on disk before the file work in upDataBase
     * starts.
     */
    private void updateVersionNameInSharedPreference(){
        SharedPreferences sharedPref = App.getContext().getSharedPreferences(
                VERSION_NAME_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(VERSION_NAME_PREF, CURRENT_VERSION_NAME);
        editor.commit();
    }

    /**
     * Package-level access to the staging API; the statements it uses exist only after init or the
     * merge constructor has run.
     */
    DatabaseUpdater getUpdater() {
        return mDatabaseUpdater;
    }

    /**
     * Takes every semaphore permit, then begins a SQLite transaction; returns false without a
     * transaction when the wait is interrupted, and in that case the matching end call must not be
     * made.
     */
    public boolean beginSimpleTransaction() {
        return beginTransaction(MAX_TRANS_PERMITS);
    }

    /**
     * Must follow a successful begin; it ends the transaction and only then returns the permits,
     * so no query can run in between. A thread holding the transaction must not call query or
     * rawQuery first, because the semaphore is not reentrant and would wait for the permits that
     * thread already holds.
     */
    public void endSimpleTransaction() {
        endTransaction(MAX_TRANS_PERMITS);
    }

    /**
     * Takes the same number of permits as the simple variant, so the two kinds exclude each other
     * as well as all queries.
     */
    public boolean beginSyncTransaction() {
        return beginTransaction(MAX_TRANS_PERMITS);
    }

    public void endSyncTransaction() {
        endTransaction(MAX_TRANS_PERMITS);
    }

    /**
     * Must be called between a begin and the matching end; without it, endTransaction rolls back
     * every change made in the transaction.
     */
    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    /**
     * Empties every tempdb table before a new round of staging; it is the same set as
     * DatabaseUpdater.clearTables, in a different order.
     */
    public void tempClear() {
        clearTable(Tables.ACTIVITIES_);
        clearTable(Tables.AREAS_);
        clearTable(Tables.IMAGES_);
        clearTable(Tables.META_TYPES_);
        clearTable(Tables.META_VALUES_);
        clearTable(Tables.OBJECT_ACTIVITY_);
        clearTable(Tables.OBJECT_FEATURE_);
        clearTable(Tables.OBJECTS_);
        clearTable(Tables.RANKINGS_);
        clearTable(Tables.USERS_);
        clearTable(Tables.PACKAGE_);
        clearTable(Tables.PRODUCT_);
        clearTable(Tables.PRODUCT_IMAGE_);
        clearTable(Tables.DEALS_);
    }

    /**
     * The name is formatted straight into "DELETE FROM %s", so it must be a literal table name
     * such as Tables.OBJECTS_, never outside input.
     */
    public void clearTable(String tableName) {
        mDatabase.execSQL(String.format(SQL_CLEAR_TABLE, tableName));
    }

    /**
     * These three writes are serialized on the instance monitor but take no semaphore permits, so
     * they can run while another thread holds a query or a transaction.
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        return mDatabase.delete(table, whereClause, whereArgs);
    }

    public synchronized long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails, which logs the error
        // instead of throwing.
        return mDatabase.insert(table, null, values);
    }

    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * Delegates with no limit clause.
     */
    public Cursor query(String table, String[]columns, String selection, String[] selectionArgs, String sortOrder) {
        return query(table, columns, selection, selectionArgs, sortOrder, null);
    }

    /**
     * Delegates with no GROUP BY.
     */
    public Cursor query(String table, String[]columns, String selection, String[] selectionArgs,  String sortOrder, String limitClause) {
        return query(table, columns, selection, selectionArgs, null, sortOrder, limitClause);
    }

    /**
     * Full form of the query; the HAVING argument is always null. Returns null when the thread is
     * interrupted while waiting for the permits.
     */
    public Cursor query(String table, String[]columns, String selection, String[] selectionArgs, String groupBy, String sortOrder, String limitClause) {

        int simpleTransMaxCount = MAX_TRANS_PERMITS;
        if(!lockerAcquire(simpleTransMaxCount)) {
            return null;
        }
        try {
            // The permits are held only while the cursor is created and are returned in finally
            // before the caller reads any rows.
            return mDatabase.query(table, columns, selection, selectionArgs, groupBy, null, sortOrder, limitClause);
        }
        finally {
            lockerRelease(simpleTransMaxCount);
        }
    }

    /**
     * Runs caller-supplied SQL under the same all-permits lock as query and logs the full text
     * first; returns null when the wait is interrupted.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        int simpleTransMaxCount = MAX_TRANS_PERMITS;

        Log.d("Database", ">>>>>> RAW QUERY <<<<<");
        Log.d("Database", "//   sql: " + sql);

        if(!lockerAcquire(simpleTransMaxCount)) {
            return null;
        }
        try {
            return mDatabase.rawQuery(sql, selectionArgs);
        }
        finally {
            lockerRelease(simpleTransMaxCount);
        }
    }

    /**
     * Blocks until all requested permits are free; an interrupt is printed and reported as false,
     * and in that case no permits are held.
     */
    private boolean lockerAcquire(int permits) {
        try {
            mTransactionsLocker.acquire(permits);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Must get the same count that was acquired, or the semaphore would drift away from
     * MAX_TRANS_PERMITS.
     */
    private void lockerRelease(int permits) {
        mTransactionsLocker.release(permits);
    }

    /**
     * The lock is taken before beginTransaction, so a transaction never starts while a query holds
     * the permits.
     */
    private boolean beginTransaction(int permits) {

        if(!lockerAcquire(permits)) {
            return false;
        }
        mDatabase.beginTransaction();
        return true;
    }

    /**
     * Ends the SQLite transaction first and releases the permits afterwards, keeping the whole
     * transaction inside the lock.
     */
    private void endTransaction(int permits) {
        mDatabase.endTransaction();
        lockerRelease(permits);
    }

//    ------------------------------- DatabaseUpdater -------------------------------
    class DatabaseUpdater {
        /**
         * One compiled statement per staging insert and per merge step, compiled once and reused;
         * each call binds its parameters again, and a parameter that a call never binds keeps its
         * earlier value, NULL from the start.
         */
        private class Statements {
            SQLiteStatement mTempObjectsInsert = null;
            SQLiteStatement mTempObjectActivityInsert = null;
            SQLiteStatement mTempObjectFeatureInsert = null;
            SQLiteStatement mTempObjectImageInsert = null;
            SQLiteStatement mTempProductInsert = null;
            SQLiteStatement mTempProductImageInsert = null;
            SQLiteStatement mTempPackageInsert = null;
            SQLiteStatement mTempObjectRankingInsert = null;
            SQLiteStatement mTempObjectDealInsert = null;
            SQLiteStatement mTempUsersInsert = null;
            SQLiteStatement mTempActivityInsert = null;
            SQLiteStatement mTempMetatypeInsert = null;
            SQLiteStatement mTempMetavalueInsert = null;
            SQLiteStatement mTempObjectsMergeDelete = null;
            SQLiteStatement mTempObjectsMergeTempDelete = null;
            SQLiteStatement mTempObjectsMergeInsert = null;
            SQLiteStatement mTempUsersMergeDelete = null;
            SQLiteStatement mTempUsersMergeTempDelete = null;
            SQLiteStatement mTempUsersMergeInsert = null;
            SQLiteStatement mTempImagesMergeDelete = null;
            SQLiteStatement mTempImagesMergeTempDelete = null;
            SQLiteStatement mTempImagesMergeInsert = null;
            SQLiteStatement mTempRankingsMergeDelete = null;
            SQLiteStatement mTempRankingsMergeTempDelete = null;
            SQLiteStatement mTempRankingsMergeInsert = null;
            SQLiteStatement mTempDealsMergeDelete = null;
            SQLiteStatement mTempDealsMergeTempDelete = null;
            SQLiteStatement mTempDealsMergeInsert = null;
            SQLiteStatement mTempObjectFeatureMergeDelete = null;
            SQLiteStatement mTempObjectFeatureMergeTempDelete = null;
            SQLiteStatement mTempObjectFeatureMergeInsert = null;
            SQLiteStatement mTempProductMergeDelete = null;
            SQLiteStatement mTempProductMergeTempDelete = null;
            SQLiteStatement mTempProductMergeInsert = null;
            SQLiteStatement mTempProductImageMergeDelete = null;
            SQLiteStatement mTempProductImageMergeTempDelete = null;
            SQLiteStatement mTempProductImageMergeInsert = null;
            SQLiteStatement mTempPackageMergeDelete = null;
            SQLiteStatement mTempPackageMergeTempDelete = null;
            SQLiteStatement mTempPackageMergeInsert = null;
            SQLiteStatement mTempObjectActivityMergeDelete = null;
            SQLiteStatement mTempObjectActivityMergeTempDelete = null;
            SQLiteStatement mTempObjectActivityMergeInsert = null;
            SQLiteStatement mTempActivitiesMergeDelete = null;
            SQLiteStatement mTempActivitiesMergeTempDelete = null;
            SQLiteStatement mTempActivitiesMergeInsert = null;
            SQLiteStatement mTempMetatypesMergeDelete = null;
            SQLiteStatement mTempMetatypesMergeTempDelete = null;
            SQLiteStatement mTempMetatypesMergeInsert = null;
            SQLiteStatement mTempMetavaluesMergeDelete = null;
            SQLiteStatement mTempMetavaluesMergeTempDelete = null;
            SQLiteStatement mTempMetavaluesMergeInsert = null;

            /**
             * Runs SQL_UPDATE_OBJECTS_PARAMS, which fills price, pets and booking on every tempdb
             * object from its feature rows.
             */
            SQLiteStatement mTempObjectExtParams = null;

            /**
             * Compiling checks every table and column the SQL names, so it throws when tempdb or
             * any main table is missing; this is why both constructors and init attach and create
             * tempdb first.
             */
            void init() {
                // Java assertions are off by default, so this line normally checks nothing at
                // runtime.
                assert (mDatabase != null);
                mTempObjectsInsert = mDatabase.compileStatement(SQL_TEMP_OBJECTS_INSERT);
                mTempObjectActivityInsert = mDatabase.compileStatement(SQL_TEMP_OBJECT_ACTIVITY_INSERT);
                mTempObjectFeatureInsert = mDatabase.compileStatement(SQL_TEMP_OBJECT_FEATURE_INSERT);
                mTempObjectImageInsert = mDatabase.compileStatement(SQL_TEMP_OBJECT_IMAGE_INSERT);
                mTempObjectRankingInsert = mDatabase.compileStatement(SQL_TEMP_OBJECT_RANKING_INSERT);
                mTempObjectDealInsert = mDatabase.compileStatement(SQL_TEMP_OBJECT_DEAL_INSERT);
                mTempUsersInsert = mDatabase.compileStatement(SQL_TEMP_USERS_INSERT);
                mTempProductInsert = mDatabase.compileStatement(SQL_TEMP_PRODUCT_INSERT);
                mTempProductImageInsert = mDatabase.compileStatement(SQL_TEMP_PRODUCTIMAGE_INSERT);
                mTempPackageInsert = mDatabase.compileStatement(SQL_TEMP_PACKAGE_INSERT);
                mTempActivityInsert = mDatabase.compileStatement(SQL_TEMP_ACTIVITY_INSERT);
                mTempMetatypeInsert = mDatabase.compileStatement(SQL_TEMP_METATYPE_INSERT);
                mTempMetavalueInsert = mDatabase.compileStatement(SQL_TEMP_METAVALUE_INSERT);
                mTempObjectsMergeDelete = mDatabase.compileStatement(SQL_TEMP_OBJECTS_MERGE_DELETE);
                mTempObjectsMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_OBJECTS_MERGE_TEMP_DELETE);
                mTempObjectsMergeInsert = mDatabase.compileStatement(SQL_TEMP_OBJECTS_MERGE_INSERT);
                mTempUsersMergeDelete = mDatabase.compileStatement(SQL_TEMP_USERS_MERGE_DELETE);
                mTempUsersMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_USERS_MERGE_TEMP_DELETE);
                mTempUsersMergeInsert = mDatabase.compileStatement(SQL_TEMP_USERS_MERGE_INSERT);
                mTempImagesMergeDelete = mDatabase.compileStatement(SQL_TEMP_IMAGES_MERGE_DELETE);
                mTempImagesMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_IMAGES_MERGE_TEMP_DELETE);
                mTempImagesMergeInsert = mDatabase.compileStatement(SQL_TEMP_IMAGES_MERGE_INSERT);
                mTempRankingsMergeDelete = mDatabase.compileStatement(SQL_TEMP_RANKINGS_MERGE_DELETE);
                mTempRankingsMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_RANKINGS_MERGE_TEMP_DELETE);
                mTempRankingsMergeInsert = mDatabase.compileStatement(SQL_TEMP_RANKINGS_MERGE_INSERT);
                mTempDealsMergeDelete = mDatabase.compileStatement(SQL_TEMP_DEALS_MERGE_DELETE);
                mTempDealsMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_DEALS_MERGE_TEMP_DELETE);
                mTempDealsMergeInsert = mDatabase.compileStatement(SQL_TEMP_DEALS_MERGE_INSERT);
                mTempObjectFeatureMergeDelete = mDatabase.compileStatement(SQL_TEMP_OBJECTFEATURES_MERGE_DELETE);
                mTempObjectFeatureMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_OBJECTFEATURES_MERGE_TEMP_DELETE);
                mTempObjectFeatureMergeInsert = mDatabase.compileStatement(SQL_TEMP_OBJECTFEATURES_MERGE_INSERT);
                mTempObjectActivityMergeDelete = mDatabase.compileStatement(SQL_TEMP_OBJECTACTIVITIES_MERGE_DELETE);
                mTempObjectActivityMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_OBJECTACTIVITIES_MERGE_TEMP_DELETE);
                mTempObjectActivityMergeInsert = mDatabase.compileStatement(SQL_TEMP_OBJECTACTIVITIES_MERGE_INSERT);
                mTempProductMergeDelete = mDatabase.compileStatement(SQL_TEMP_PRODUCT_MERGE_DELETE);
                mTempProductMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_PRODUCT_MERGE_TEMP_DELETE);
                mTempProductMergeInsert = mDatabase.compileStatement(SQL_TEMP_PRODUCT_MERGE_INSERT);
                mTempProductImageMergeDelete = mDatabase.compileStatement(SQL_TEMP_PRODUCTIMAGE_MERGE_DELETE);
                mTempProductImageMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_PRODUCTIMAGE_MERGE_TEMP_DELETE);
                mTempProductImageMergeInsert = mDatabase.compileStatement(SQL_TEMP_PRODUCTIMAGE_MERGE_INSERT);
                mTempPackageMergeDelete = mDatabase.compileStatement(SQL_TEMP_PACKAGE_MERGE_DELETE);
                mTempPackageMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_PACKAGE_MERGE_TEMP_DELETE);
                mTempPackageMergeInsert = mDatabase.compileStatement(SQL_TEMP_PACKAGE_MERGE_INSERT);
                mTempActivitiesMergeDelete = mDatabase.compileStatement(SQL_TEMP_ACTIVITIES_MERGE_DELETE);
                mTempActivitiesMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_ACTIVITIES_MERGE_TEMP_DELETE);
                mTempActivitiesMergeInsert = mDatabase.compileStatement(SQL_TEMP_ACTIVITIES_MERGE_INSERT);
                mTempMetatypesMergeDelete = mDatabase.compileStatement(SQL_TEMP_METATYPES_MERGE_DELETE);
                mTempMetatypesMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_METATYPES_MERGE_TEMP_DELETE);
                mTempMetatypesMergeInsert = mDatabase.compileStatement(SQL_TEMP_METATYPES_MERGE_INSERT);
                mTempMetavaluesMergeDelete = mDatabase.compileStatement(SQL_TEMP_METAVALUES_MERGE_DELETE);
                mTempMetavaluesMergeTempDelete = mDatabase.compileStatement(SQL_TEMP_METAVALUES_MERGE_TEMP_DELETE);
                mTempMetavaluesMergeInsert = mDatabase.compileStatement(SQL_TEMP_METAVALUES_MERGE_INSERT);
                mTempObjectExtParams = mDatabase.compileStatement(SQL_UPDATE_OBJECTS_PARAMS);
            }
        }
        /**
         * Null until init runs; every staging and merge method dereferences it.
         */
        private Statements mStatements = null;

        private DatabaseUpdater() {
        }

        /**
         * Replaces any earlier statement set with a new one bound to the current mDatabase; always
         * returns true, and any compile failure surfaces as an exception instead.
         */
        private boolean init() {
            mStatements = new Statements();
            mStatements.init();
            return true;
        }

        /**
         * Empties every tempdb table so the next staging round starts from nothing; always returns
         * true.
         */
        public boolean clearTables() {
            clearTable(Tables.ACTIVITIES_);
            clearTable(Tables.AREAS_);
            clearTable(Tables.IMAGES_);
            clearTable(Tables.META_TYPES_);
            clearTable(Tables.META_VALUES_);
            clearTable(Tables.OBJECT_ACTIVITY_);
            clearTable(Tables.OBJECT_FEATURE_);
            clearTable(Tables.OBJECTS_);
            clearTable(Tables.RANKINGS_);
            clearTable(Tables.USERS_);
            clearTable(Tables.PRODUCT_);
            clearTable(Tables.PRODUCT_IMAGE_);
            clearTable(Tables.PACKAGE_);
            clearTable(Tables.DEALS_);
            return true;
        }
        //NEED UPDATE ON DATABASE_version changes
        public long tempObjectInsert(long _id, long modif, String name, String descr,
                                     Long ranking, String address, String phone, String website, String mobile,
                                     String email, double longitude, double latitude, String region, int type,
                                     long free, long hideMultiplePhotos, long hidePricingDetails, long hideContactDetails,
                                     String directBookingAffiliateLink) {
            // Only logs the three listed types; every type is inserted the same way.
            if(type == PrefsManager.OBJECT_TYPE_PETROL_STATION || type == PrefsManager.OBJECT_TYPE_SUPERMARKET || type == PrefsManager.OBJECT_TYPE_FREE_WIFI){
                Log.i(TAG, "tempObjectInsert. Type: " + type);
            }
            // Parameters follow the column order of t_objects: 1 to 14 are _id through type, then
            // the SQL itself writes NULL for price, pets and booking, and 15 to 21 fill
            // longitude_sq through direct_booking_affiliate_link.
            mStatements.mTempObjectsInsert.bindLong(1, _id);
            mStatements.mTempObjectsInsert.bindLong(2, modif);
            bindString(mStatements.mTempObjectsInsert, 3, name);
            bindString(mStatements.mTempObjectsInsert, 4, descr);
            // ranking is nullable, so the null-aware helper binds SQL NULL when it is absent.
            bindLong(mStatements.mTempObjectsInsert, 5, ranking);
            bindString(mStatements.mTempObjectsInsert, 6, address);
            bindString(mStatements.mTempObjectsInsert, 7, phone);
            bindString(mStatements.mTempObjectsInsert, 8, website);
            bindString(mStatements.mTempObjectsInsert, 9, mobile);
            bindString(mStatements.mTempObjectsInsert, 10, email);
            mStatements.mTempObjectsInsert.bindDouble(11, longitude);
            mStatements.mTempObjectsInsert.bindDouble(12, latitude);
            bindString(mStatements.mTempObjectsInsert, 13, region);
            mStatements.mTempObjectsInsert.bindLong(14, type);
            // Integer values computed by MarkersManager from the coordinates fill the NOT NULL
            // longitude_sq and latitude_sq columns, which the main schema indexes.
            long longitude_sq = MarkersManager.calcLongitudeSq(longitude);
            long latitude_sq  = MarkersManager.calcLatitudeSq(latitude);
            mStatements.mTempObjectsInsert.bindLong(15, longitude_sq);
            mStatements.mTempObjectsInsert.bindLong(16, latitude_sq);
            mStatements.mTempObjectsInsert.bindLong(17, free);
            mStatements.mTempObjectsInsert.bindLong(18, hideMultiplePhotos);
            mStatements.mTempObjectsInsert.bindLong(19, hidePricingDetails);
            mStatements.mTempObjectsInsert.bindLong(20, hideContactDetails);
            // The link text is stored in a column declared INTEGER DEFAULT 0; with SQLite type
            // affinity, text that does not look like a number stays text.
            bindString(mStatements.mTempObjectsInsert, 21, directBookingAffiliateLink);
            // Returns the row id, which equals _id because _id is the INTEGER PRIMARY KEY; a
            // repeated _id makes this plain INSERT throw a constraint exception.
            return mStatements.mTempObjectsInsert.executeInsert();
        }

        /**
         * Staged pairs are unique on (object_id, activity_id) with ON CONFLICT REPLACE, so
         * repeating a pair deletes the earlier row and inserts a new one with a new _id.
         */
        public long tempObjectActivityInsert(long objectid, long activityid) {
            mStatements.mTempObjectActivityInsert.bindLong(1, objectid);
            mStatements.mTempObjectActivityInsert.bindLong(2, activityid);
            return mStatements.mTempObjectActivityInsert.executeInsert();
        }
        /**
         * Unique on (object_id, type_id) with ON CONFLICT REPLACE, so the last value staged for
         * one object and type wins; example: staging (7, 19, 1) and then (7, 19, 2) leaves only
         * value 2.
         */
        public long tempObjectFeatureInsert(long objectid, long typeid, long valueid) {
            mStatements.mTempObjectFeatureInsert.bindLong(1, objectid);
            mStatements.mTempObjectFeatureInsert.bindLong(2, typeid);
            mStatements.mTempObjectFeatureInsert.bindLong(3, valueid);
            return mStatements.mTempObjectFeatureInsert.executeInsert();
        }
        /**
         * Unique on (object_id, thumb, full) with ON CONFLICT IGNORE; an exact repeat is skipped
         * and executeInsert returns -1. SQLite treats NULLs as distinct in UNIQUE, so two rows
         * with NULL thumbs are both kept.
         */
        public long tempObjectImageInsert(long objectid, String thumb, String full) {
            mStatements.mTempObjectImageInsert.bindLong(1, objectid);
            bindString(mStatements.mTempObjectImageInsert, 2, thumb);
            bindString(mStatements.mTempObjectImageInsert, 3, full);
            return mStatements.mTempObjectImageInsert.executeInsert();
        }
        /**
         * Binding indices follow the t_product columns after _id: 1 description, 2 name, 3
         * position, 4 summary, 5 object_id, 6 product_id. The method's argument order differs, so
         * the index, not the line order, decides where a value goes.
         */
        public long tempProductInsert(long objectid, long productid, long position, String summary, String description, String name) {
            // A null name reaches a NOT NULL column and makes executeInsert throw; a repeated
            // productid replaces the earlier staged row because of UNIQUE (product_id) ON CONFLICT
            // REPLACE.
            bindString(mStatements.mTempProductInsert, 2, name);//NAME
            bindString(mStatements.mTempProductInsert, 1, description);//Description
            bindString(mStatements.mTempProductInsert, 4, summary);//Summary
            mStatements.mTempProductInsert.bindLong(3, position);//Position

            mStatements.mTempProductInsert.bindLong(5, objectid);//OBJECT_ID
            mStatements.mTempProductInsert.bindLong(6, productid);//PRODUCT_ID
            return mStatements.mTempProductInsert.executeInsert();
        }
        public long tempProductImagesInsert(long id, String thumb, String full) {
            // Indices follow t_product_image: 1 full, 2 product_id, 3 thumb. thumb is NOT NULL, so
            // a null thumb throws, and a repeated (thumb, full) pair is ignored with -1 returned.
            bindString(mStatements.mTempProductImageInsert, 1, full);//FULL
            mStatements.mTempProductImageInsert.bindLong(2, id);//PRODUCT_ID
            bindString(mStatements.mTempProductImageInsert, 3, thumb);//Thumb
            return mStatements.mTempProductImageInsert.executeInsert();
        }
        public long tempPackagesInsert(long position, String name, String description, String symbol, String total_dollars, long product_id) {
            // Indices follow t_package: 1 description, 2 name, 3 position, 4 price_amount, 5
            // price_symbol, 6 product_id.
            bindString(mStatements.mTempPackageInsert, 1, description);//Description

            bindString(mStatements.mTempPackageInsert, 2, name);//NAME
            mStatements.mTempPackageInsert.bindLong(3, position);//Position
            // The amount arrives as text into a REAL column, and SQLite's type affinity converts
            // numeric text; example: "12.50" is stored as 12.5, while text that is not a number
            // stays text.
            bindString(mStatements.mTempPackageInsert, 4, total_dollars);//Price amount
            bindString(mStatements.mTempPackageInsert, 5, symbol);//Symbol
            // product_id is a TEXT column, so the long is bound as its decimal string; example: 42
            // becomes "42".
            bindString(mStatements.mTempPackageInsert, 6, ""+product_id);//Product id
            return mStatements.mTempPackageInsert.executeInsert();

        }
        /**
         * Binds the whole row including the server _id, so a repeated _id in one staging round
         * throws a constraint exception.
         */
        public long tempObjectRankingInsert(long _id, long objectId, long userId, String comments, long rank, long modif) {
            mStatements.mTempObjectRankingInsert.bindLong(1, _id);
            mStatements.mTempObjectRankingInsert.bindLong(2, objectId);
            mStatements.mTempObjectRankingInsert.bindLong(3, userId);
            bindString(mStatements.mTempObjectRankingInsert, 4, comments);
            mStatements.mTempObjectRankingInsert.bindLong(5, rank);
            mStatements.mTempObjectRankingInsert.bindLong(6, modif);
            return mStatements.mTempObjectRankingInsert.executeInsert();
        }

        /**
         * Parameter 1 is never bound by any call, so it stays NULL and SQLite assigns _id itself;
         * binding starts at 2.
         */
        public long tempObjectDealInsert(
                long objectId
                , String name
                , String shortName
                , String description
                , String content
                , double discountPortion
                , String startOn
                , String endOn
                , String dealType) {

            /* _id is NULL field */
            mStatements.mTempObjectDealInsert.bindLong(2, objectId);
            bindString(mStatements.mTempObjectDealInsert, 3, name);
            bindString(mStatements.mTempObjectDealInsert, 4, shortName);
            bindString(mStatements.mTempObjectDealInsert, 5, description);
            bindString(mStatements.mTempObjectDealInsert, 6, content);
            // discount_portion is NOT NULL, but a primitive double can never be null, so this
            // binding always succeeds.
            mStatements.mTempObjectDealInsert.bindDouble(7, discountPortion);
            bindString(mStatements.mTempObjectDealInsert, 8, startOn);
            bindString(mStatements.mTempObjectDealInsert, 9, endOn);
            bindString(mStatements.mTempObjectDealInsert, 10, dealType);

            return mStatements.mTempObjectDealInsert.executeInsert();
        }

        /**
         * The INSERT OR IGNORE means the first row staged for an _id wins; later ones with the
         * same _id are skipped and return -1.
         */
        public long tempUserInsert(long _id, String name, String country, long sex) {
            mStatements.mTempUsersInsert.bindLong(1, _id);
            bindString(mStatements.mTempUsersInsert, 2, name);
            bindString(mStatements.mTempUsersInsert, 3, country);
            mStatements.mTempUsersInsert.bindLong(4, sex);
            return mStatements.mTempUsersInsert.executeInsert();
        }
        /**
         * Also INSERT OR IGNORE: a repeated _id keeps the first staged row, and name must not be
         * null.
         */
        public long tempActivityInsert(long _id, String name, String title, String descr, String slug) {
            mStatements.mTempActivityInsert.bindLong(1, _id);
            bindString(mStatements.mTempActivityInsert, 2, name);
            bindString(mStatements.mTempActivityInsert, 3, title);
            bindString(mStatements.mTempActivityInsert, 4, descr);
            bindString(mStatements.mTempActivityInsert, 5, slug);
            return mStatements.mTempActivityInsert.executeInsert();
        }
        /**
         * Indices 1 to 7 match _id, name, descr, name2, name_plural, descr_plural, modif; a
         * repeated _id is ignored.
         */
        public long tempMetatypeInsert(long _id, String name, String descr, String name2, String namep, String descrp, Long modif) {
            mStatements.mTempMetatypeInsert.bindLong(1, _id);
            bindString(mStatements.mTempMetatypeInsert, 2, name);
            bindString(mStatements.mTempMetatypeInsert, 3, descr);
            bindString(mStatements.mTempMetatypeInsert, 4, name2);
            bindString(mStatements.mTempMetatypeInsert, 5, namep);
            bindString(mStatements.mTempMetatypeInsert, 6, descrp);
            mStatements.mTempMetatypeInsert.bindLong(7, modif);
            return mStatements.mTempMetatypeInsert.executeInsert();
        }
        /**
         * The three range and flag values and modif are nullable boxed longs bound through the
         * null-aware helper; a repeated _id is ignored.
         */
        public long tempMetavalueInsert(long _id, String name, String type, String descr, String name2,
                                                    Long valfrom, Long valto, Long valbool,
                                                    String imgtype, String imgname, Long modif) {
            mStatements.mTempMetavalueInsert.bindLong(1, _id);
            bindString(mStatements.mTempMetavalueInsert, 2, name);
            bindString(mStatements.mTempMetavalueInsert, 3, type);
            bindString(mStatements.mTempMetavalueInsert, 4, descr);
            bindString(mStatements.mTempMetavalueInsert, 5, name2);
            bindLong(mStatements.mTempMetavalueInsert, 6, valfrom);
            bindLong(mStatements.mTempMetavalueInsert, 7, valto);
            bindLong(mStatements.mTempMetavalueInsert, 8, valbool);
            bindString(mStatements.mTempMetavalueInsert, 9, imgtype);
            bindString(mStatements.mTempMetavalueInsert, 10, imgname);

            bindLong(mStatements.mTempMetavalueInsert, 11, modif);
            return mStatements.mTempMetavalueInsert.executeInsert();
        }

        /**
         * Must run after all objects and their feature rows are staged and before
         * tempMergeObjects, because the price, pets and booking columns are staged as NULL and
         * only this UPDATE fills them. For each object a LEFT JOIN subquery fetches the value_id
         * of its feature of one meta type, and CASE maps it to a PrefsManager value; example:
         * feature (7, 2, 5) gives OBJECT_PRICE_HIGHT, and no pets feature gives
         * FILTER_VALUE_IGNORE through ELSE.
         */
        public void tempObjectsUpdateExtParams() {
            mStatements.mTempObjectExtParams.executeInsert();
        }
//      Merge: drop rows missing from the temp copy, drop unchanged temp rows, then copy the rest
        public long tempMergeObjects() {
            // Objects count as unchanged when modif matches. Example: main holds ids 1, 2, 3 with
            // modif 10 and tempdb holds 2 (modif 10), 3 (modif 11) and 4; step one deletes 1, step
            // two drops staged 2, step three replaces 3 and adds 4. Returns 0 in every case.
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.OBJECTS);
            // This step must come before the staged delete: if unchanged rows were dropped from
            // tempdb first, their ids would be missing there and this step would delete them from
            // the main table too.
            mStatements.mTempObjectsMergeDelete.execute();
            mStatements.mTempObjectsMergeTempDelete.execute();
            // INSERT OR REPLACE overwrites changed rows by _id and adds new ones; SELECT * relies
            // on the staged and main tables having the same column order.
            mStatements.mTempObjectsMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.OBJECTS);
            return 0;
        }
        /**
         * Users count as unchanged when name, sex and country are all equal; since NULL = NULL is
         * not true in SQL, a user with a NULL in any of them is always rewritten, with the same
         * content.
         */
        public long tempMergeUsers() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.USERS);
            mStatements.mTempUsersMergeDelete.execute();
            mStatements.mTempUsersMergeTempDelete.execute();
            mStatements.mTempUsersMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.USERS);
            return 0;
        }
        /**
         * Images are matched by content, not by _id: a main row survives only when a staged row
         * has the same object_id, thumb and full, with two NULLs counted as equal. Example: main
         * (5, a, b) and staged (5, a, b) plus (5, c, d) keeps the first main row and adds only (5,
         * c, d).
         */
        public long tempMergeImages() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.IMAGES);
            mStatements.mTempImagesMergeDelete.execute();
            mStatements.mTempImagesMergeTempDelete.execute();
            mStatements.mTempImagesMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.IMAGES);
            return 0;
        }
        /**
         * Rankings compare by modif, like objects; the same delete, drop, copy order applies.
         */
        public long tempMergeRankings() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.RANKINGS);
            mStatements.mTempRankingsMergeDelete.execute();
            mStatements.mTempRankingsMergeTempDelete.execute();
            mStatements.mTempRankingsMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.RANKINGS);
            return 0;
        }

        /**
         * Deals count as unchanged only when every content column is equal; a NULL in description,
         * content, start_on or end_on makes the row count as changed, so it is rewritten.
         */
        public long tempMergeDeals() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.DEALS);
            mStatements.mTempDealsMergeDelete.execute();
            mStatements.mTempDealsMergeTempDelete.execute();
            mStatements.mTempDealsMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.DEALS);
            return 0;
        }

        /**
         * Features are matched on object, type and value. Example: main (5, 2, 4) and staged (5,
         * 2, 3): step one deletes the main row because no exact match exists, step two drops
         * nothing, and step three inserts (5, 2, 3) with a new _id.
         */
        public long tempMergeObjectFeatures() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.OBJECT_FEATURE);
            mStatements.mTempObjectFeatureMergeDelete.execute();
            mStatements.mTempObjectFeatureMergeTempDelete.execute();
            mStatements.mTempObjectFeatureMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.OBJECT_FEATURE);
            return 0;
        }
        /**
         * Activity links are matched on the (object_id, activity_id) pair alone, so an existing
         * link keeps its main _id and only new pairs are copied.
         */
        public long tempMergeObjectActivities() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.OBJECT_ACTIVITY);
            mStatements.mTempObjectActivityMergeDelete.execute();
            mStatements.mTempObjectActivityMergeTempDelete.execute();
            mStatements.mTempObjectActivityMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.OBJECT_ACTIVITY);
            return 0;
        }
        /**
         * Activities count as unchanged when name, title and descr are equal; slug is not
         * compared, so a change in slug alone is not copied, and a NULL title or descr always
         * triggers a rewrite.
         */
        public long tempMergeActivities() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.ACTIVITIES);
            mStatements.mTempActivitiesMergeDelete.execute();
            mStatements.mTempActivitiesMergeTempDelete.execute();
            mStatements.mTempActivitiesMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.ACTIVITIES);
            return 0;
        }
        /**
         * Meta types compare by modif.
         */
        public long tempMergeMetatypes() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.META_TYPES);
            mStatements.mTempMetatypesMergeDelete.execute();
            mStatements.mTempMetatypesMergeTempDelete.execute();
            mStatements.mTempMetatypesMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.META_TYPES);
            return 0;
        }
        /**
         * Meta values compare by modif.
         */
        public long tempMergeMetavalues() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.META_VALUES);
            mStatements.mTempMetavaluesMergeDelete.execute();
            mStatements.mTempMetavaluesMergeTempDelete.execute();
            mStatements.mTempMetavaluesMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.META_VALUES);
            return 0;
        }

        /**
         * Products compare on every column; a NULL description or summary always counts as
         * changed.
         */
        public long tempMergeProduct() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.PRODUCT);
            mStatements.mTempProductMergeDelete.execute();
            mStatements.mTempProductMergeTempDelete.execute();
            mStatements.mTempProductMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.PRODUCT);
            return 0;
        }

        /**
         * Product images compare full, product_id and thumb by _id; a NULL full always counts as
         * changed.
         */
        public long tempMergeProductImage() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.PRODUCT_IMAGE);
            mStatements.mTempProductImageMergeDelete.execute();
            mStatements.mTempProductImageMergeTempDelete.execute();
            mStatements.mTempProductImageMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.PRODUCT_IMAGE);
            return 0;
        }

        /**
         * Packages compare on every column after _id; a NULL description, price or symbol always
         * counts as changed.
         */
        public long tempMergePackage() {
            Log.d(TAG, "TEMPUPDATE START>>> " + Tables.PACKAGE);
            mStatements.mTempPackageMergeDelete.execute();
            mStatements.mTempPackageMergeTempDelete.execute();
            mStatements.mTempPackageMergeInsert.execute();
            Log.d(TAG, "TEMPUPDATE FINISH>>> " + Tables.PACKAGE);
            return 0;
        }

        /**
         * Binds SQL NULL for a missing boxed value instead of unboxing it, which would throw.
         */
        private void bindLong(SQLiteStatement s, int n, Long val) {
            if (val == null)    s.bindNull(n);
            else                s.bindLong(n, val);
        }
        /**
         * Binds SQL NULL for a null string; SQLiteStatement.bindString itself rejects null with an
         * exception.
         */
        private void bindString(SQLiteStatement s, int n, String val) {
            if (val == null)    s.bindNull(n);
            else                s.bindString(n, val);
        }
        private void bindDouble(SQLiteStatement s, int n, Double val) {
            if (val == null)    s.bindNull(n);
            else                s.bindDouble(n, val);
        }
    }

    /**
     * Runs only from onUpgrade and deletes every table and the view, so an upgrade loses all data
     * until the tables are filled again; t_object_future is dropped through Tables.OBJECT_FEATURE.
     */
    private static final String[] PATCH_DROP_ALL = {
            "DROP TABLE IF EXISTS " + Tables.ACTIVITIES,
            "DROP TABLE IF EXISTS " + Tables.IMAGES,
            "DROP TABLE IF EXISTS " + Tables.AREAS,
            "DROP TABLE IF EXISTS " + Tables.META_TYPES,
            "DROP TABLE IF EXISTS " + Tables.META_VALUES,
            "DROP TABLE IF EXISTS " + Tables.OBJECT_ACTIVITY,
            "DROP TABLE IF EXISTS " + Tables.OBJECTS,
            "DROP TABLE IF EXISTS " + Tables.OBJECT_FEATURE,
            "DROP TABLE IF EXISTS " + Tables.RANKINGS,
            "DROP TABLE IF EXISTS " + Tables.USERS,
            "DROP TABLE IF EXISTS " + Tables.PRODUCT,
            "DROP TABLE IF EXISTS " + Tables.PRODUCT_IMAGE,
            "DROP TABLE IF EXISTS " + Tables.PACKAGE,
            "DROP TABLE IF EXISTS " + Tables.DEALS,
            "DROP VIEW IF EXISTS " + Tables.MAP_OBJECTS,
    };
    /**
     * Run on a fresh file and after the drops in onUpgrade; the table texts must match the staging
     * copies in PATCH_ATTACH_TEMP column for column, because every merge copies rows with SELECT
     * *. The indexes serve coordinate, type, filter and modif lookups, and map_objects is a view
     * exposing all columns of t_objects.
     */
    private static final String[] PATCH_CREATE_ALL = {
            "CREATE TABLE t_objects(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,modif INTEGER DEFAULT 0,name TEXT NOT NULL,descr TEXT NULL,ranking INTEGER DEFAULT 0,address TEXT NULL,phone TEXT NULL,website TEXT NULL,mobile TEXT NULL,email TEXT NULL,longitude REAL NOT NULL,latitude REAL NOT NULL,region TEXT NOT NULL,type INTEGER DEFAULT 0,price INTEGER DEFAULT 0,pets pets,booking booking,longitude_sq INTEGER NOT NULL,latitude_sq INTEGER NOT NULL,free INTEGER DEFAULT 0,hide_multiple_photos INTEGER DEFAULT 0,hide_pricing_details INTEGER DEFAULT 0,hide_contact_details INTEGER DEFAULT 0,direct_booking_affiliate_link INTEGER DEFAULT 0)",
            "CREATE TABLE t_images(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,thumb TEXT NULL,full TEXT NULL,UNIQUE (object_id,thumb,full) ON CONFLICT IGNORE)",
            "CREATE TABLE t_activities(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,title TEXT NULL,descr TEXT NULL,slug TEXT NULL)",
            "CREATE TABLE t_meta_types(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,descr TEXT NULL,name2 TEXT NULL,name_plural TEXT NULL,descr_plural TEXT NULL,modif INTEGER DEFAULT 0)",
            "CREATE TABLE t_meta_values(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,type TEXT NULL,descr TEXT NULL,name2 TEXT NULL,val_from INTEGER NULL,val_to INTEGER NULL,val_bool INTEGER NULL,img_type TEXT NULL,img_name TEXT NULL,modif INTEGER DEFAULT 0)",
            "CREATE TABLE t_areas(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,longitude REAL NULL,latitude REAL NULL,UNIQUE (name) ON CONFLICT REPLACE)",
            "CREATE TABLE t_users(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NULL,country TEXT NULL,sex INTEGER DEFAULT 0)",
            "CREATE TABLE t_rankings(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,user_id INTEGER NOT NULL,comments TEXT DEFAULT '',rank INTEGER DEFAULT 0,modif INTEGER DEFAULT 0)",
            "CREATE TABLE t_object_activity(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,activity_id INTEGER NOT NULL,UNIQUE(object_id,activity_id) ON CONFLICT REPLACE)",
            "CREATE TABLE t_object_future(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,type_id INTEGER NOT NULL,value_id INTEGER NOT NULL,UNIQUE (object_id,type_id) ON CONFLICT REPLACE)",
            "CREATE TABLE t_product(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,summary TEXT NULL,object_id INTEGER NOT NULL,product_id INTEGER NOT NULL,UNIQUE (product_id) ON CONFLICT REPLACE)",
            "CREATE TABLE t_product_image(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,full TEXT NULL,product_id INTEGER NOT NULL,thumb TEXT NOT NULL,UNIQUE (thumb,full) ON CONFLICT IGNORE)",
            "CREATE TABLE t_package(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,price_amount REAL NULL,price_symbol TEXT NULL,product_id TEXT NULL)",
            "CREATE TABLE t_deals(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,name TEXT NOT NULL,short_name TEXT NOT NULL,description TEXT NULL,content TEXT NULL,discount_portion REAL NOT NULL,start_on TEXT NULL,end_on TEXT NULL,deal_type TEXT NOT NULL)",

            "CREATE INDEX " + "idx_t_rankings__id ON " + Tables.RANKINGS + "(" + Tables.Rankings.OBJECT_ID + ")",

            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.LONGITUDE_SQ + " ON " + Tables.OBJECTS + "(" + Tables.Objects.LONGITUDE_SQ + ")",
            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.LATITUDE_SQ + " ON " + Tables.OBJECTS + "(" + Tables.Objects.LATITUDE_SQ + ")",
            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.TYPE + " ON " + Tables.OBJECTS + "(" + Tables.Objects.TYPE + ")",

            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.PETS + " ON " + Tables.OBJECTS + "(" + Tables.Objects.PETS + ")",
            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.BOOKING + " ON " + Tables.OBJECTS + "(" + Tables.Objects.BOOKING + ")",

            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.PRICE + " ON " + Tables.OBJECTS + "(" + Tables.Objects.PRICE + ")",

            "CREATE INDEX " + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.MODIF + " ON " + Tables.OBJECTS + "(" + Tables.Objects.MODIF + ")",

            "CREATE VIEW " + Tables.MAP_OBJECTS
                    + " AS SELECT " + Tables.OBJECTS + ".*"
                    + " FROM " + Tables.OBJECTS
    };

    // NEED UPDATE ON DATABASE_version changes
    private static final String[] PATCH_ATTACH_TEMP = {
            "ATTACH DATABASE ':memory:' AS " + TEMP_DB,
            "CREATE TABLE tempdb.t_objects(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,modif INTEGER DEFAULT 0,name TEXT NOT NULL,descr TEXT NULL,ranking INTEGER DEFAULT 0,address TEXT NULL,phone TEXT NULL,website TEXT NULL,mobile TEXT NULL,email TEXT NULL,longitude REAL NOT NULL,latitude REAL NOT NULL,region TEXT NOT NULL,type INTEGER DEFAULT 0,price INTEGER DEFAULT 0,pets pets,booking booking,longitude_sq INTEGER NOT NULL,latitude_sq INTEGER NOT NULL,free INTEGER DEFAULT 0,hide_multiple_photos INTEGER DEFAULT 0,hide_pricing_details INTEGER DEFAULT 0,hide_contact_details INTEGER DEFAULT 0,direct_booking_affiliate_link INTEGER DEFAULT 0)",
            "CREATE TABLE tempdb.t_images(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,thumb TEXT NULL,full TEXT NULL,UNIQUE (object_id,thumb,full) ON CONFLICT IGNORE)",
            "CREATE TABLE tempdb.t_activities(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,title TEXT NULL,descr TEXT NULL,slug TEXT NULL)",
            "CREATE TABLE tempdb.t_meta_types(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,descr TEXT NULL,name2 TEXT NULL,name_plural TEXT NULL,descr_plural TEXT NULL,modif INTEGER DEFAULT 0)",
            "CREATE TABLE tempdb.t_meta_values(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,type TEXT NULL,descr TEXT NULL,name2 TEXT NULL,val_from INTEGER NULL,val_to INTEGER NULL,val_bool INTEGER NULL,img_type TEXT NULL,img_name TEXT NULL,modif INTEGER DEFAULT 0)",
            "CREATE TABLE tempdb.t_areas(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,longitude REAL NULL,latitude REAL NULL,UNIQUE (name) ON CONFLICT REPLACE)",
            "CREATE TABLE tempdb.t_users(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NULL,country TEXT NULL,sex INTEGER DEFAULT 0)",
            "CREATE TABLE tempdb.t_rankings(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,user_id INTEGER NOT NULL,comments TEXT DEFAULT '',rank INTEGER DEFAULT 0,modif INTEGER DEFAULT 0)",
            "CREATE TABLE tempdb.t_object_activity(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,activity_id INTEGER NOT NULL,UNIQUE(object_id,activity_id) ON CONFLICT REPLACE)",
            "CREATE TABLE tempdb.t_object_future(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,type_id INTEGER NOT NULL,value_id INTEGER NOT NULL,UNIQUE (object_id,type_id) ON CONFLICT REPLACE)",
            "CREATE TABLE tempdb.t_product(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,summary TEXT NULL,object_id INTEGER NOT NULL,product_id INTEGER NOT NULL,UNIQUE (product_id) ON CONFLICT REPLACE)",
            "CREATE TABLE tempdb.t_product_image(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,full TEXT NULL,product_id INTEGER NOT NULL,thumb TEXT NOT NULL,UNIQUE (thumb,full) ON CONFLICT IGNORE)",
            "CREATE TABLE tempdb.t_package(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,price_amount REAL NULL,price_symbol TEXT NULL,product_id TEXT NULL)",
            "CREATE TABLE tempdb.t_deals(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,name TEXT NOT NULL,short_name TEXT NOT NULL,description TEXT NULL,content TEXT NULL,discount_portion REAL NOT NULL,start_on TEXT NULL,end_on TEXT NULL,deal_type TEXT NOT NULL)",

            "CREATE INDEX " + TEMP_DB + ".idx_t_rankings__id ON " + Tables.RANKINGS + "(" + Tables.Rankings.OBJECT_ID + ")",

            "CREATE INDEX " + TEMP_DB + "." + "idx_" + Tables.OBJECTS + "_" + Tables.Objects.MODIF + " ON " + Tables.OBJECTS + "(" + Tables.Objects.MODIF + ")"
    };

    /**
     * Of 24 columns, 21 are parameters: price, pets and booking are written as NULL here and
     * filled later by SQL_UPDATE_OBJECTS_PARAMS.
     */
    private static final String SQL_TEMP_OBJECTS_INSERT = "INSERT INTO " + Tables.OBJECTS_ + " VALUES (?,?,?,?, ?,?,?,?, ?,?,?,?, ?, ?,NULL,NULL,NULL, ?,?,?,?,?,?,?)";
    /**
     * The NULL first value lets SQLite assign _id for link, feature, image, product, product image
     * and package rows, so these tables never receive server ids.
     */
    private static final String SQL_TEMP_OBJECT_ACTIVITY_INSERT = "INSERT INTO " + Tables.OBJECT_ACTIVITY_ + " VALUES (NULL, ?,?)";
    private static final String SQL_TEMP_OBJECT_FEATURE_INSERT = "INSERT INTO " + Tables.OBJECT_FEATURE_ + " VALUES (NULL, ?,?,?)";
    private static final String SQL_TEMP_OBJECT_IMAGE_INSERT = "INSERT INTO " + Tables.IMAGES_ + " VALUES (NULL, ?,?,?)";
    private static final String SQL_TEMP_PRODUCT_INSERT = "INSERT INTO " + Tables.PRODUCT_ + " VALUES (NULL, ?,?,?,?,?,?)";
    private static final String SQL_TEMP_PRODUCTIMAGE_INSERT = "INSERT INTO " + Tables.PRODUCT_IMAGE_ + " VALUES (NULL, ?,?,?)";
    private static final String SQL_TEMP_PACKAGE_INSERT = "INSERT INTO " + Tables.PACKAGE_ + " VALUES (NULL, ?,?,?,?,?,?)";
    /**
     * Ranking and deal rows list every column as a parameter; deals leave parameter 1 unbound,
     * which SQLite treats as NULL.
     */
    private static final String SQL_TEMP_OBJECT_RANKING_INSERT = "INSERT INTO " + Tables.RANKINGS_ + " VALUES (?,?,?,?,?,?)";
    private static final String SQL_TEMP_OBJECT_DEAL_INSERT = "INSERT INTO " + Tables.DEALS_ + " VALUES (?,?,?,?,?,?,?,?,?,?)";
    /**
     * OR IGNORE on users, activities, meta types and meta values keeps the first row per _id and
     * skips repeats without error.
     */
    private static final String SQL_TEMP_USERS_INSERT = "INSERT OR IGNORE INTO " + Tables.USERS_ + " VALUES (?,?,?,?)";
    private static final String SQL_TEMP_ACTIVITY_INSERT = "INSERT OR IGNORE INTO " + Tables.ACTIVITIES_ + " VALUES (?,?,?,?,?)";
    private static final String SQL_TEMP_METATYPE_INSERT = "INSERT OR IGNORE INTO " + Tables.META_TYPES_ + " VALUES (?,?,?,?,?, ?,?)";
    private static final String SQL_TEMP_METAVALUE_INSERT = "INSERT OR IGNORE INTO " + Tables.META_VALUES_ + " VALUES (?,?,?,?,?, ?,?,?,?,?, ?)";

    // Derives the price, pets and booking filter columns from the object features
    private static final String SQL_UPDATE_OBJECTS_PARAMS = "UPDATE tempdb.t_objects SET price= CASE ( SELECT value_id FROM tempdb.t_objects AS obj LEFT JOIN tempdb.t_object_future AS fut  ON fut.object_id=obj._id AND fut.type_id=" + SpecificID.META_TYPE_PRICE + " WHERE obj._id=tempdb.t_objects._id) WHEN "
            + SpecificID.META_VAL_PRICE_HIGHT + " THEN " + PrefsManager.OBJECT_PRICE_HIGHT + " WHEN " + SpecificID.META_VAL_PRICE_PREMIUM + " THEN " + PrefsManager.OBJECT_PRICE_PREMIUM
            + " WHEN " + SpecificID.META_VAL_PRICE_LOW + " THEN " + PrefsManager.OBJECT_PRICE_LOW + " WHEN " + SpecificID.META_VAL_PRICE_FREE + " THEN " + PrefsManager.OBJECT_PRICE_FREE
            + " ELSE " + PrefsManager.OBJECT_PRICE_UNKNOWN + " END, pets= CASE ( SELECT value_id FROM tempdb.t_objects AS obj LEFT JOIN tempdb.t_object_future AS fut  ON fut.object_id=obj._id AND fut.type_id=" + SpecificID.META_TYPE_PETS + " WHERE obj._id=tempdb.t_objects._id) WHEN " + SpecificID.META_VAL_BOOL_YES + " THEN "
            + PrefsManager.FILTER_VALUE_ALLOW + " WHEN " + SpecificID.META_VAL_BOOL_NO + " THEN " + PrefsManager.FILTER_VALUE_NOT_ALLOW + " ELSE "
            + PrefsManager.FILTER_VALUE_IGNORE
            + " END, booking= CASE ( SELECT value_id FROM tempdb.t_objects AS obj LEFT JOIN tempdb.t_object_future AS fut  ON fut.object_id=obj._id AND fut.type_id=" + SpecificID.META_TYPE_BOOKING + " WHERE obj._id=tempdb.t_objects._id) WHEN " + SpecificID.META_VAL_BOOKING_REQUIRED + " THEN "
            + PrefsManager.FILTER_VALUE_ALLOW + " WHEN " + SpecificID.META_VAL_BOOKING_NOT_REQUIRED + " THEN " + PrefsManager.FILTER_VALUE_NOT_ALLOW + " ELSE "
            + PrefsManager.FILTER_VALUE_IGNORE + " END";

    /**
     * Step one of the object merge: any main row whose _id is absent from tempdb is removed.
     */
    private static final String SQL_TEMP_OBJECTS_MERGE_DELETE = "DELETE FROM t_objects WHERE _id NOT IN  (SELECT _id FROM tempdb.t_objects)";
    /**
     * Step two: staged rows whose modif equals the main row's are dropped so step three leaves
     * them untouched.
     */
    private static final String SQL_TEMP_OBJECTS_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_objects WHERE _id IN  (SELECT a._id FROM tempdb.t_objects as a  INNER JOIN t_objects as b  ON a._id=b._id WHERE a.modif=b.modif)";
    /**
     * Step three: whatever is still staged is new or changed and replaces the main row with the
     * same _id.
     */
    private static final String SQL_TEMP_OBJECTS_MERGE_INSERT = " INSERT OR REPLACE INTO t_objects SELECT * FROM tempdb.t_objects";

    /**
     * Same three steps for users, keyed on _id.
     */
    private static final String SQL_TEMP_USERS_MERGE_DELETE = "DELETE FROM t_users WHERE _id NOT IN  (SELECT _id FROM tempdb.t_users)";
    private static final String SQL_TEMP_USERS_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_users WHERE _id IN  (SELECT a._id FROM tempdb.t_users as a  INNER JOIN t_users as b  ON a._id=b._id WHERE a.name=b.name AND a.sex=b.sex AND a.country=b.country)";
    private static final String SQL_TEMP_USERS_MERGE_INSERT = " INSERT OR REPLACE INTO t_users SELECT * FROM tempdb.t_users";

    /**
     * Keeps a main image only when tempdb has an identical (object_id, thumb, full) row, treating
     * two NULLs as equal; everything else is removed from the main table.
     */
    private static final String SQL_TEMP_IMAGES_MERGE_DELETE = "DELETE FROM t_images WHERE _id NOT IN  (SELECT a._id FROM t_images as a INNER JOIN tempdb.t_images as b  ON a.object_id=b.object_id AND (a.thumb=b.thumb OR (a.thumb IS NULL AND b.thumb IS NULL)) AND (a.full=b.full OR (a.full IS NULL AND b.full IS NULL)))";
    /**
     * Drops from tempdb each staged image that already has an identical main row, using the same
     * NULL-aware comparison.
     */
    private static final String SQL_TEMP_IMAGES_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_images WHERE _id IN  (SELECT b._id FROM t_images as a INNER JOIN tempdb.t_images as b  ON a.object_id=b.object_id AND (a.thumb=b.thumb OR (a.thumb IS NULL AND b.thumb IS NULL)) AND (a.full=b.full OR (a.full IS NULL AND b.full IS NULL)))";
    /**
     * Rows are copied without their tempdb ids and get fresh ones, so no kept main row is replaced.
     */
    private static final String SQL_TEMP_IMAGES_MERGE_INSERT = " INSERT OR REPLACE INTO t_images (object_id,thumb,full) SELECT object_id,thumb,full FROM tempdb.t_images";

    /**
     * Rankings follow the _id and modif pattern of objects.
     */
    private static final String SQL_TEMP_RANKINGS_MERGE_DELETE = "DELETE FROM t_rankings WHERE _id NOT IN  (SELECT _id FROM tempdb.t_rankings)";
    private static final String SQL_TEMP_RANKINGS_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_rankings WHERE _id IN  (SELECT a._id FROM tempdb.t_rankings as a  INNER JOIN t_rankings as b  ON a._id=b._id WHERE a.modif=b.modif)";
    private static final String SQL_TEMP_RANKINGS_MERGE_INSERT = " INSERT OR REPLACE INTO t_rankings SELECT * FROM tempdb.t_rankings";

    /**
     * Deals keyed on _id and compared on every content column.
     */
    private static final String SQL_TEMP_DEALS_MERGE_DELETE = "DELETE FROM t_deals WHERE _id NOT IN  (SELECT _id FROM tempdb.t_deals)";
    private static final String SQL_TEMP_DEALS_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_deals WHERE _id IN  (SELECT a._id FROM tempdb.t_deals as a  INNER JOIN t_deals as b  ON a._id=b._id WHERE a.name=b.name AND a.short_name=b.short_name AND a.description=b.description AND a.content=b.content AND a.object_id=b.object_id AND a.discount_portion=b.discount_portion AND a.start_on=b.start_on AND a.end_on=b.end_on AND a.deal_type=b.deal_type)";
    private static final String SQL_TEMP_DEALS_MERGE_INSERT = " INSERT OR REPLACE INTO t_deals SELECT * FROM tempdb.t_deals";

    /**
     * Keeps a main feature only when tempdb has exactly the same object, type and value.
     */
    private static final String SQL_TEMP_OBJECTFEATURES_MERGE_DELETE = "DELETE FROM t_object_future WHERE _id NOT IN  (SELECT a._id FROM t_object_future as a INNER JOIN tempdb.t_object_future as b  ON a.object_id=b.object_id AND a.type_id=b.type_id AND a.value_id=b.value_id)";
    /**
     * Drops staged features that are already present in the main table in exactly this form.
     */
    private static final String SQL_TEMP_OBJECTFEATURES_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_object_future WHERE _id IN  (SELECT b._id FROM t_object_future as a INNER JOIN tempdb.t_object_future as b  ON a.object_id=b.object_id AND a.type_id=b.type_id AND a.value_id=b.value_id)";
    /**
     * Only the three data columns are copied, so new rows get main-table ids; OR REPLACE also
     * resolves the UNIQUE (object_id, type_id) constraint by replacing.
     */
    private static final String SQL_TEMP_OBJECTFEATURES_MERGE_INSERT = " INSERT OR REPLACE INTO t_object_future (object_id,type_id,value_id) SELECT object_id,type_id,value_id FROM tempdb.t_object_future";

    /**
     * Keeps a main link only when the same object and activity pair is staged.
     */
    private static final String SQL_TEMP_OBJECTACTIVITIES_MERGE_DELETE = "DELETE FROM t_object_activity WHERE _id NOT IN  (SELECT a._id FROM t_object_activity as a INNER JOIN tempdb.t_object_activity as b  ON a.object_id=b.object_id AND a.activity_id=b.activity_id)";
    private static final String SQL_TEMP_OBJECTACTIVITIES_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_object_activity WHERE _id IN  (SELECT b._id FROM t_object_activity as a INNER JOIN tempdb.t_object_activity as b  ON a.object_id=b.object_id AND a.activity_id=b.activity_id)";
    /**
     * Copies new pairs without their staged ids.
     */
    private static final String SQL_TEMP_OBJECTACTIVITIES_MERGE_INSERT = " INSERT OR REPLACE INTO t_object_activity (object_id,activity_id) SELECT object_id,activity_id FROM tempdb.t_object_activity";

    /**
     * Products keyed on _id; since staged products get SQLite-assigned ids, a product matches its
     * main row only when it received the same _id.
     */
    private static final String SQL_TEMP_PRODUCT_MERGE_DELETE = "DELETE FROM t_product WHERE _id NOT IN  (SELECT _id FROM tempdb.t_product)";
    private static final String SQL_TEMP_PRODUCT_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_product WHERE _id IN  (SELECT a._id FROM tempdb.t_product as a  INNER JOIN t_product as b  ON a._id=b._id WHERE a.description=b.description AND a.name=b.name AND a.position=b.position AND a.summary=b.summary AND a.object_id=b.object_id AND a.product_id=b.product_id)";
    private static final String SQL_TEMP_PRODUCT_MERGE_INSERT = " INSERT OR REPLACE INTO t_product SELECT * FROM tempdb.t_product";

    /**
     * Product images keyed on _id like products.
     */
    private static final String SQL_TEMP_PRODUCTIMAGE_MERGE_DELETE = "DELETE FROM t_product_image WHERE _id NOT IN  (SELECT _id FROM tempdb.t_product_image)";
    private static final String SQL_TEMP_PRODUCTIMAGE_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_product_image WHERE _id IN  (SELECT a._id FROM tempdb.t_product_image as a  INNER JOIN t_product_image as b  ON a._id=b._id WHERE a.full=b.full AND a.product_id=b.product_id AND a.thumb=b.thumb)";
    private static final String SQL_TEMP_PRODUCTIMAGE_MERGE_INSERT = " INSERT OR REPLACE INTO t_product_image SELECT * FROM tempdb.t_product_image";

    /**
     * Packages keyed on _id like products.
     */
    private static final String SQL_TEMP_PACKAGE_MERGE_DELETE = "DELETE FROM t_package WHERE _id NOT IN  (SELECT _id FROM tempdb.t_package)";
    private static final String SQL_TEMP_PACKAGE_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_package WHERE _id IN  (SELECT a._id FROM tempdb.t_package as a  INNER JOIN t_package as b  ON a._id=b._id WHERE a.description=b.description AND a.name=b.name AND a.position=b.position AND a.price_amount=b.price_amount AND a.price_symbol=b.price_symbol AND a.product_id=b.product_id)";
    private static final String SQL_TEMP_PACKAGE_MERGE_INSERT = " INSERT OR REPLACE INTO t_package SELECT * FROM tempdb.t_package";

    /**
     * Activities keyed on the server _id.
     */
    private static final String SQL_TEMP_ACTIVITIES_MERGE_DELETE = "DELETE FROM t_activities WHERE _id NOT IN  (SELECT _id FROM tempdb.t_activities)";
    private static final String SQL_TEMP_ACTIVITIES_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_activities WHERE _id IN  (SELECT a._id FROM tempdb.t_activities as a  INNER JOIN t_activities as b  ON a._id=b._id WHERE a.name=b.name AND a.title=b.title AND a.descr=b.descr)";
    private static final String SQL_TEMP_ACTIVITIES_MERGE_INSERT = " INSERT OR REPLACE INTO t_activities SELECT * FROM tempdb.t_activities";

    /**
     * Meta types keyed on _id and compared by modif.
     */
    private static final String SQL_TEMP_METATYPES_MERGE_DELETE = "DELETE FROM t_meta_types WHERE _id NOT IN  (SELECT _id FROM tempdb.t_meta_types)";
    private static final String SQL_TEMP_METATYPES_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_meta_types WHERE _id IN  (SELECT a._id FROM tempdb.t_meta_types as a  INNER JOIN t_meta_types as b  ON a._id=b._id WHERE a.modif=b.modif)";
    private static final String SQL_TEMP_METATYPES_MERGE_INSERT = " INSERT OR REPLACE INTO t_meta_types SELECT * FROM tempdb.t_meta_types";

    /**
     * Meta values keyed on _id and compared by modif.
     */
    private static final String SQL_TEMP_METAVALUES_MERGE_DELETE = "DELETE FROM t_meta_values WHERE _id NOT IN  (SELECT _id FROM tempdb.t_meta_values)";
    private static final String SQL_TEMP_METAVALUES_MERGE_TEMP_DELETE = "DELETE FROM tempdb.t_meta_values WHERE _id IN  (SELECT a._id FROM tempdb.t_meta_values as a  INNER JOIN t_meta_values as b  ON a._id=b._id WHERE a.modif=b.modif)";
    private static final String SQL_TEMP_METAVALUES_MERGE_INSERT = " INSERT OR REPLACE INTO t_meta_values SELECT * FROM tempdb.t_meta_values";

    /**
     * The path is quoted into the SQL text, so a path containing a single quote would break the
     * statement.
     */
    private static final String SQL_ATTACH_APP_DB   = "ATTACH DATABASE '%s' AS app";
    /**
     * Format template used by clearTable.
     */
    private static final String SQL_CLEAR_TABLE     = "DELETE FROM %s";

    /**
     * For each table: a main table name, an interface of bare column names, one of table-qualified
     * names, a private one of column type texts, and a tempdb-qualified name ending in an
     * underscore for staging. Names inherited from AppDB.Tables are also reachable through this
     * class.
     */
    public static class Tables extends AppDB.Tables {
        public static final String ACTIVITIES = "t_activities";
        /**
         * Repeats the column list in PATCH_CREATE_ALL; keep them identical when the schema
         * changes.
         */
        private static final String ACTIVITIES_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,title TEXT NULL,descr TEXT NULL,slug TEXT NULL";

        public static interface Activities {
            public static final String ID   = "_id";
            public static final String NAME = "name";
            public static final String TITLE= "title";
            public static final String DESCR= "descr";
            public static final String SLUG= "slug";
        }
        /**
         * Qualified names avoid ambiguity when a query joins tables that share column names such
         * as _id or name.
         */
        public static interface Activities_ {
            public static final String ID   = "t_activities._id";
            public static final String NAME = "t_activities.name";
            public static final String TITLE= "t_activities.title";
            public static final String DESCR= "t_activities.descr";
            public static final String SLUG= "t_activities.slug";
        }
        private static interface _Activities {
            public static final String ID   = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String NAME = "TEXT NOT NULL";
            public static final String TITLE= "TEXT NULL";
            public static final String DESCR= "TEXT NULL";
            public static final String SLUG= "TEXT NULL";
        }
        /**
         * Used for staging inserts and clears; example: "tempdb.t_activities".
         */
        public static final String ACTIVITIES_ = TEMP_DB + "." + ACTIVITIES;

        public static final String AREAS = "t_areas";
        /**
         * Areas are created and cleared, but no staging insert or merge step exists for them.
         */
        private static final String AREAS_FILEDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,longitude REAL NULL,latitude REAL NULL,UNIQUE (name) ON CONFLICT REPLACE";
        public static interface Areas {
            public static final String ID   = "_id";
            public static final String NAME = "name";
            public static final String LONGITUDE = "longitude";
            public static final String LATITUDE  = "latitude";
        }
        public static interface Areas_ {
            public static final String ID   = "t_areas._id";
            public static final String NAME = "t_areas.name";
            public static final String LONGITUDE = "t_areas.longitude";
            public static final String LATITUDE  = "t_areas.latitude";
        }
        private static interface _Areas {
            public static final String ID   = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String NAME = "TEXT NOT NULL";
            public static final String LONGITUDE = "REAL NULL";
            public static final String LATITUDE  = "REAL NULL";
        }
        public static final String AREAS_ = TEMP_DB + "." + AREAS;

        public static final String USERS = "t_users";
        private static final String USERS_FILEDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NULL,country TEXT NULL,sex INTEGER DEFAULT 0";
        public static interface Users {
            public static final String ID       = "_id";
            public static final String NAME     = "name";
            public static final String COUNTRY  = "country";
            public static final String SEX      = "sex";
        }
        public static interface Users_ {
            public static final String ID       = "t_users._id";
            public static final String NAME     = "t_users.name";
            public static final String COUNTRY  = "t_users.country";
            public static final String SEX      = "t_users.sex";
        }
        private static interface _Users {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String NAME     = "TEXT NULL";
            public static final String COUNTRY  = "TEXT NULL";
            public static final String SEX      = "INTEGER DEFAULT 0";
        }
        public static final String USERS_ = TEMP_DB + "." + USERS;

        public static final String RANKINGS = "t_rankings";
        private static final String RANKINGS_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,user_id INTEGER NOT NULL,comments TEXT DEFAULT '',rank INTEGER DEFAULT 0,modif INTEGER DEFAULT 0";
        public static interface Rankings {
            public static final String ID       = "_id";
            public static final String OBJECT_ID= "object_id";
            public static final String USER_ID  = "user_id";
            public static final String COMMENTS = "comments";
            public static final String RANK     = "rank";
            public static final String MODIF    = "modif";
        }
        public static interface Rankings_ {
            public static final String ID       = "t_rankings._id";
            public static final String OBJECT_ID= "t_rankings.object_id";
            public static final String USER_ID  = "t_rankings.user_id";
            public static final String COMMENTS = "t_rankings.comments";
            public static final String RANK     = "t_rankings.rank";
            public static final String MODIF    = "t_rankings.modif";
        }
        private static interface _Rankings {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String OBJECT_ID= "INTEGER NOT NULL";
            public static final String USER_ID  = "INTEGER NOT NULL";
            public static final String COMMENTS = "TEXT DEFAULT ''";
            public static final String RANK     = "INTEGER DEFAULT 0";
            public static final String MODIF    = "INTEGER DEFAULT 0";
        }
        /**
         * The tempdb rankings table; PATCH_ATTACH_TEMP also builds an object_id index on it.
         */
        public static final String RANKINGS_ = TEMP_DB + "." + RANKINGS;

        /**
         * View over every column of t_objects, created with the schema and dropped first in
         * PATCH_DROP_ALL.
         */
        public static final String MAP_OBJECTS = "map_objects";
        public static final String IMAGES = "t_images";
        private static final String IMAGES_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,thumb TEXT NULL,full TEXT NULL,UNIQUE (object_id,thumb,full) ON CONFLICT IGNORE";
        public static interface Images {
            public static final String ID       = "_id";
            public static final String OBJECT_ID= "object_id";
            public static final String THUMB    = "thumb";
            public static final String FULL     = "full";
        }
        public static interface Images_ {
            public static final String ID       = "t_images._id";
            public static final String OBJECT_ID= "t_images.object_id";
            public static final String THUMB    = "t_images.thumb";
            public static final String FULL     = "t_images.full";
        }
        private static interface _Images {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String OBJECT_ID= "INTEGER NOT NULL";
            public static final String THUMB    = "TEXT NULL";
            public static final String FULL     = "TEXT NULL";
        }
        public static final String IMAGES_ = TEMP_DB + "." + IMAGES;

        public static final String META_VALUES = "t_meta_values";
        private static final String META_VALUES_FILEDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,type TEXT NULL,descr TEXT NULL,name2 TEXT NULL,val_from INTEGER NULL,val_to INTEGER NULL,val_bool INTEGER NULL,img_type TEXT NULL,img_name TEXT NULL,modif INTEGER DEFAULT 0";
        public static interface MetaValues {
            public static final String ID       = "_id";
            public static final String NAME     = "name";
            public static final String TYPE     = "type";
            public static final String DESCR    = "descr";
            public static final String NAME2    = "name2";
            public static final String VAL_FROM = "val_from";
            public static final String VAL_TO   = "val_to";
            public static final String VAL_BOOL = "val_bool";
            public static final String IMG_TYPE = "img_type";
            public static final String IMG_NAME = "img_name";
            public static final String MODIF    = "modif";
        }
        public static interface MetaValues_ {
            public static final String ID       = "t_meta_values._id";
            public static final String NAME     = "t_meta_values.name";
            public static final String TYPE     = "t_meta_values.type";
            public static final String DESCR    = "t_meta_values.descr";
            public static final String NAME2    = "t_meta_values.name2";
            public static final String VAL_FROM = "t_meta_values.val_from";
            public static final String VAL_TO   = "t_meta_values.val_to";
            public static final String VAL_BOOL = "t_meta_values.val_bool";
            public static final String IMG_TYPE = "t_meta_values.img_type";
            public static final String IMG_NAME = "t_meta_values.img_name";
            public static final String MODIF    = "t_meta_values.modif";
        }
        private static interface _MetaValues {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String NAME     = "TEXT NOT NULL";
            public static final String TYPE     = "TEXT NULL";
            public static final String DESCR    = "TEXT NULL";
            public static final String NAME2    = "TEXT NULL";
            public static final String VAL_FROM = "INTEGER NULL";
            public static final String VAL_TO   = "INTEGER NULL";
            public static final String VAL_BOOL = "INTEGER NULL";
            public static final String IMG_TYPE = "TEXT NULL";
            public static final String IMG_NAME = "TEXT NULL";
            public static final String MODIF    = "INTEGER DEFAULT 0";
        }
        public static final String META_VALUES_ = TEMP_DB + "." + META_VALUES;

        public static final String META_TYPES = "t_meta_types";
        private static final String META_TYPES_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,descr TEXT NULL,name2 TEXT NULL,name_plural TEXT NULL,descr_plural TEXT NULL,modif INTEGER DEFAULT 0";
        public static interface MetaTypes {
            public static final String ID       = "_id";
            public static final String NAME     = "name";
            public static final String DESCR    = "descr";
            public static final String NAME2    = "name2";
            public static final String NAME_PLURAL  = "name_plural";
            public static final String DESCR_PLURAL = "descr_plural";
            public static final String MODIF    = "modif";
        }
        public static interface MetaTypes_ {
            public static final String ID       = "t_meta_types._id";
            public static final String NAME     = "t_meta_types.name";
            public static final String DESCR    = "t_meta_types.descr";
            public static final String NAME2    = "t_meta_types.name2";
            public static final String NAME_PLURAL  = "t_meta_types.name_plural";
            public static final String DESCR_PLURAL = "t_meta_types.descr_plural";
            public static final String MODIF    = "t_meta_types.modif";
        }
        private static interface _MetaTypes {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String NAME     = "TEXT NOT NULL";
            public static final String DESCR    = "TEXT NULL";
            public static final String NAME2    = "TEXT NULL";
            public static final String NAME_PLURAL  = "TEXT NULL";
            public static final String DESCR_PLURAL = "TEXT NULL";
            public static final String MODIF    = "INTEGER DEFAULT 0";
        }
        public static final String META_TYPES_ = TEMP_DB + "." + META_TYPES;

        public static final String OBJECT_ACTIVITY = "t_object_activity";
        private static final String OBJECT_ACTIVITY_FILEDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,activity_id INTEGER NOT NULL,UNIQUE(object_id,activity_id) ON CONFLICT REPLACE";
        public static interface ObjectActivity {
            public static final String ID           = "_id";
            public static final String OBJECT_ID    = "object_id";
            public static final String ACTIVITY_ID  = "activity_id";
        }
        public static interface ObjectActivity_ {
            public static final String ID           = "t_object_activity._id";
            public static final String OBJECT_ID    = "t_object_activity.object_id";
            public static final String ACTIVITY_ID  = "t_object_activity.activity_id";
        }
        private static interface _ObjectActivity {
            public static final String ID           = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String OBJECT_ID    = "INTEGER NOT NULL";
            public static final String ACTIVITY_ID  = "INTEGER NOT NULL";
        }
        public static final String OBJECT_ACTIVITY_ = TEMP_DB + "." + OBJECT_ACTIVITY;

        /**
         * The feature table is named t_object_future; its staging and merge SQL above uses that
         * name directly.
         */
        public static final String OBJECT_FEATURE = "t_object_future";
        private static final String OBJECT_FEATURE_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,type_id INTEGER NOT NULL,value_id INTEGER NOT NULL,UNIQUE (object_id,type_id) ON CONFLICT REPLACE";
        public static interface ObjectFeature {
            public static final String ID           = "_id";
            public static final String OBJECT_ID    = "object_id";
            public static final String TYPE_ID      = "type_id";
            public static final String VALUE_ID     = "value_id";
        }
        public static interface ObjectFeature_ {
            public static final String ID           = "t_object_future._id";
            public static final String OBJECT_ID    = "t_object_future.object_id";
            public static final String TYPE_ID      = "t_object_future.type_id";
            public static final String VALUE_ID     = "t_object_future.value_id";
        }
        private static interface _ObjectFeature {
            public static final String ID           = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String OBJECT_ID    = "INTEGER NOT NULL";
            public static final String TYPE_ID      = "INTEGER NOT NULL";
            public static final String VALUE_ID     = "INTEGER NOT NULL";
        }
        public static final String OBJECT_FEATURE_ = TEMP_DB + "." + OBJECT_FEATURE;

        public static final String OBJECTS = "t_objects";
        /**
         * Column order here, in both create patches and in SQL_TEMP_OBJECTS_INSERT must stay the
         * same, since inserts and merges go by position.
         */
        private static final String OBJECTS_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,modif INTEGER DEFAULT 0,name TEXT NOT NULL,descr TEXT NULL,ranking INTEGER DEFAULT 0,address TEXT NULL,phone TEXT NULL,website TEXT NULL,mobile TEXT NULL,email TEXT NULL,longitude REAL NOT NULL,latitude REAL NOT NULL,region TEXT NOT NULL,type INTEGER DEFAULT 0,price INTEGER DEFAULT 0,pets pets,booking booking,longitude_sq INTEGER NOT NULL,latitude_sq INTEGER NOT NULL,free INTEGER DEFAULT 0,hide_multiple_photos INTEGER DEFAULT 0,hide_pricing_details INTEGER DEFAULT 0,hide_contact_details INTEGER DEFAULT 0,direct_booking_affiliate_link INTEGER DEFAULT 0";
        public static interface Objects {
            public static final String ID           = "_id";
            public static final String MODIF        = "modif";
            public static final String NAME         = "name";
            public static final String DESCR        = "descr";
            public static final String RANKING      = "ranking";
            public static final String ADDRESS      = "address";
            public static final String PHONE        = "phone";
            public static final String WEBSITE      = "website";
            public static final String MOBILE       = "mobile";
            public static final String EMAIL        = "email";
            public static final String LONGITUDE    = "longitude";
            public static final String LATITUDE     = "latitude";
            public static final String REGION       = "region";
            public static final String TYPE         = "type";
            public static final String PRICE        = "price";
            public static final String PETS         = "pets";
            public static final String BOOKING      = "booking";
            public static final String LONGITUDE_SQ = "longitude_sq";
            public static final String LATITUDE_SQ  = "latitude_sq";
            public static final String FREE  = "free";
            public static final String HIDE_MULTIPLE_PHOTOS  = "hide_multiple_photos";
            public static final String HIDE_PRICING_DETAILS  = "hide_pricing_details";
            public static final String HIDE_CONTACT_DETAILS  = "hide_contact_details";
            public static final String DIRECT_BOOKING_AFFILIATE_LINK  = "direct_booking_affiliate_link";
        }
        public static interface Objects_ {
            public static final String ID           = "t_objects._id";
            public static final String MODIF        = "t_objects.modif";
            public static final String NAME         = "t_objects.name";
            public static final String DESCR        = "t_objects.descr";
            public static final String RANKING      = "t_objects.ranking";
            public static final String ADDRESS      = "t_objects.address";
            public static final String PHONE        = "t_objects.phone";
            public static final String WEBSITE      = "t_objects.website";
            public static final String MOBILE       = "t_objects.mobile";
            public static final String EMAIL        = "t_objects.email";
            public static final String LONGITUDE    = "t_objects.longitude";
            public static final String LATITUDE     = "t_objects.latitude";
            public static final String REGION       = "t_objects.region";
            public static final String TYPE         = "t_objects.type";
            public static final String PRICE        = "t_objects.price";
            public static final String PETS         = "t_objects.pets";
            public static final String BOOKING      = "t_objects.booking";
            /**
             * These two constants hold bare column names, without the t_objects prefix used by the
             * others in this interface.
             */
            public static final String LONGITUDE_SQ = "longitude_sq";
            public static final String LATITUDE_SQ  = "latitude_sq";
            public static final String FREE  = "t_objects.free";
            public static final String HIDE_MULTIPLE_PHOTOS  = "t_objects.hide_multiple_photos";
            public static final String HIDE_PRICING_DETAILS  = "t_objects.hide_pricing_details";
            public static final String HIDE_CONTACT_DETAILS  = "t_objects.hide_contact_details";
            public static final String DIRECT_BOOKING_AFFILIATE_LINK  = "t_objects.direct_booking_affiliate_link";
        }
        private static interface _Objects {
            public static final String ID           = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String MODIF        = "INTEGER DEFAULT 0";
            public static final String NAME         = "TEXT NOT NULL";
            public static final String DESCR        = "TEXT NULL";
            public static final String RANKING      = "INTEGER DEFAULT 0";
            public static final String ADDRESS      = "TEXT NULL";
            public static final String PHONE        = "TEXT NULL";
            public static final String WEBSITE      = "TEXT NULL";
            public static final String MOBILE       = "TEXT NULL";
            public static final String EMAIL        = "TEXT NULL";
            public static final String LONGITUDE    = "REAL NOT NULL";
            public static final String LATITUDE     = "REAL NOT NULL";
            public static final String REGION       = "TEXT NOT NULL";
            public static final String TYPE         = "INTEGER DEFAULT 0";
            public static final String PRICE        = "INTEGER DEFAULT 0";
            /**
             * Built at class load from PrefsManager.FILTER_VALUE_NOT_ALLOW.
             */
            public static final String PETS         = "INTEGER DEFAULT " + PrefsManager.FILTER_VALUE_NOT_ALLOW;
            public static final String BOOKING      = "INTEGER DEFAULT " + PrefsManager.FILTER_VALUE_NOT_ALLOW;
            public static final String LONGITUDE_SQ = "INTEGER NOT NULL";
            public static final String LATITUDE_SQ  = "INTEGER NOT NULL";

            public static final String FREE  = "INTEGER DEFAULT 0";
            public static final String HIDE_MULTIPLE_PHOTOS  = "INTEGER DEFAULT 0";
            public static final String HIDE_PRICING_DETAILS  = "INTEGER DEFAULT 0";
            public static final String HIDE_CONTACT_DETAILS  = "INTEGER DEFAULT 0";
            public static final String DIRECT_BOOKING_AFFILIATE_LINK  = "INTEGER DEFAULT 0";
        }
        /**
         * Example: "tempdb.t_objects", used by the staging insert and clearTable.
         */
        public static final String OBJECTS_ = TEMP_DB + "." + OBJECTS;

        public static final String OFFLINE_MAPS = "offline_maps";

        public static final String PRODUCT_IMAGE = "t_product_image";
        private static final String PRODUCT_IMAGE_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,full TEXT NULL,product_id INTEGER NOT NULL,thumb TEXT NOT NULL,UNIQUE (thumb,full) ON CONFLICT IGNORE";

        public static interface ProductImage {
            public static final String ID       = "_id";
            public static final String FULL     = "full";
            public static final String PRODUCT_ID= "product_id";
            public static final String THUMB    = "thumb";
        }
        public static interface ProductImage_ {
            public static final String ID       = "t_product_image._id";
            public static final String FULL     = "t_product_image.full";
            public static final String PRODUCT_ID= "t_product_image.product_id";
            public static final String THUMB    = "t_product_image.thumb";
        }
        private static interface _ProductImage {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String FULL     = "TEXT NULL";
            public static final String PRODUCT_ID= "INTEGER NOT NULL";
            public static final String THUMB    = "TEXT NOT NULL";
        }
        /**
         * Staging name for product images.
         */
        public static final String PRODUCT_IMAGE_ = TEMP_DB + "." + PRODUCT_IMAGE;

        public static final String PRODUCT = "t_product";
        private static final String PRODUCT_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,summary TEXT NULL,object_id INTEGER NOT NULL,product_id INTEGER NOT NULL,UNIQUE (product_id) ON CONFLICT REPLACE";

        public static interface Product {
            public static final String ID       = "_id";
            public static final String DESCRIPTION = "description";
            public static final String NAME     = "name";
            public static final String POSITION = "position";
            public static final String SUMMARY  = "summary";
            public static final String OBJECT_ID= "object_id";
            public static final String PRODUCT_ID= "product_id";
        }
        public static interface Product_ {
            public static final String ID       = "t_product._id";
            public static final String DESCRIPTION = "t_product.description";
            public static final String NAME     = "t_product.name";
            public static final String POSITION = "t_product.position";
            public static final String SUMMARY  = "t_product.summary";
            public static final String OBJECT_ID= "t_product.object_id";
            public static final String PRODUCT_ID= "t_product.product_id";
        }
        private static interface _Product {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String DESCRIPTION = "TEXT NULL";
            public static final String NAME     = "TEXT NOT NULL";
            public static final String POSITION = "INTEGER NOT NULL";
            public static final String SUMMARY  = "TEXT NULL";
            public static final String OBJECT_ID= "INTEGER NOT NULL";
            public static final String PRODUCT_ID= "INTEGER NOT NULL";
        }
        /**
         * Staging name for products.
         */
        public static final String PRODUCT_ = TEMP_DB + "." + PRODUCT;

        public static final String PACKAGE = "t_package";
        private static final String PACKAGE_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,price_amount REAL NULL,price_symbol TEXT NULL,product_id TEXT NULL";

        public static interface Package {
            public static final String ID       = "_id";
            public static final String DESCRIPTION = "description";
            public static final String NAME = "name";
            public static final String POSITION= "position";
            public static final String PRICE_AMOUNT = "price_amount";
            public static final String PRICE_SYMBOL = "price_symbol";
            public static final String PRODUCT_ID= "product_id";
        }
        public static interface Package_ {
            public static final String ID       = "t_package._id";
            public static final String DESCRIPTION = "t_package.description";
            public static final String NAME = "t_package.name";
            public static final String POSITION= "t_package.position";
            public static final String PRICE_AMOUNT = "t_package.price_amount";
            public static final String PRICE_SYMBOL = "t_package.price_symbol";
            public static final String PRODUCT_ID= "t_package.product_id";
        }
        private static interface _Package {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String DESCRIPTION = "TEXT NULL";
            public static final String NAME     = "TEXT NOT NULL";
            public static final String POSITION = "INTEGER NOT NULL";
            public static final String PRICE_AMOUNT= "REAL NULL";
            public static final String PRICE_SYMBOL= "TEXT NULL";
            public static final String PRODUCT_ID= "TEXT NULL";
        }
        /**
         * Staging name for packages.
         */
        public static final String PACKAGE_ = TEMP_DB + "." + PACKAGE;

        public static final String DEALS = "t_deals";
        private static final String DEALS_FIELDS = "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,name TEXT NOT NULL,short_name TEXT NOT NULL,description TEXT NULL,content TEXT NULL,discount_portion REAL NOT NULL,start_on TEXT NULL,end_on TEXT NULL,deal_type TEXT NOT NULL";

        public static interface Deals {
            public static final String ID               = "_id";
            public static final String OBJECT_ID        = "object_id";
            public static final String NAME             = "name";
            public static final String SHORT_NAME       = "short_name";
            public static final String DESCRIPTION      = "description";
            public static final String CONTENT          = "content";
            public static final String DISCOUNT_PORTION = "discount_portion";
            public static final String START_ON         = "start_on";
            public static final String END_ON           = "end_on";
            public static final String DEAL_TYPE        = "deal_type";
        }
        public static interface Deals_ {
            public static final String ID               = "t_deals._id";
            public static final String OBJECT_ID        = "t_deals.object_id";
            public static final String NAME             = "t_deals.name";
            public static final String SHORT_NAME       = "t_deals.short_name";
            public static final String DESCRIPTION      = "t_deals.description";
            public static final String CONTENT          = "t_deals.content";
            public static final String DISCOUNT_PORTION = "t_deals.discount_portion";
            public static final String START_ON         = "t_deals.start_on";
            public static final String END_ON           = "t_deals.end_on";
            public static final String DEAL_TYPE        = "t_deals.deal_type";
        }
        private static interface _Deals {
            public static final String ID       = "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT";
            public static final String OBJECT_ID = "INTEGER NOT NULL";
            public static final String NAME     = "TEXT NOT NULL";
            public static final String SHORT_NAME = "TEXT NOT NULL";
            public static final String DESCRIPTION = "TEXT NULL";
            public static final String CONTENT = "TEXT NULL";
            public static final String DISCOUNT_PORTION= "REAL NOT NULL";
            public static final String START_ON  = "TEXT NULL";
            public static final String END_ON = "TEXT NULL";
            public static final String DEAL_TYPE    = "TEXT NOT NULL";
        }

        /**
         * Staging name for deals.
         */
        public static final String DEALS_ = TEMP_DB + "." + DEALS;
    }

    /**
     * Creates the schema on a file with no version and rebuilds it when the file's version is
     * below DB_VERSION; both callbacks run inside getWritableDatabase during init.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        /**
         * The full path is passed as the database name, and DB_VERSION is the version it checks
         * against the file.
         */
        public OpenHelper(Context context, String dbFullPath) {
            super(context, dbFullPath, null, DB_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("[Database]", "onCreate");
            execPatch(db, PATCH_CREATE_ALL);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("[Database]", "onUpgrade");
            // Drops first so the CREATE statements in onCreate do not fail on existing tables.
            execPatch(db, PATCH_DROP_ALL);
            onCreate(db);
            // Goes through getInstance and not through the instance being opened, so the flag
            // lands on the shared singleton, which upDataBase then checks; the reference is
            // released at once.
            Database.getInstance().isNewVersion = true;
            Database.releaseInstanse();
        }
    }

    /**
     * Runs the patch on this instance's connection.
     */
    private void execPatch(String[] patch) {
        execPatch(mDatabase, patch);
    }
    
    /**
     * Runs the statements in order; the first failing one throws and leaves the earlier ones
     * applied.
     */
    private static void execPatch(SQLiteDatabase db, String[] patch) {
        for(String sql : patch) {
            db.execSQL(sql);
        }
    }

    /**
     * Opens the shared file through the helper, which may run onCreate or onUpgrade, then attaches
     * tempdb and the app database and compiles the updater; must be called after getInstance and
     * again after upDataBase replaces the file.
     */
    public boolean init() {
        // Reopening reuses an already open connection from the same helper, so a second init
        // without closing it would try to attach tempdb again on a connection where the alias is
        // taken; upDataBase avoids this by closing the helper and building a new one.
        mDatabase = mOpenHelper.getWritableDatabase();
        if (mDatabase == null) {
            return false;
        }
        // The in-memory tempdb is new and empty on each open and vanishes when the connection
        // closes, so staged rows never outlive the connection.
        execPatch(PATCH_ATTACH_TEMP);

        final String appDbPath = AppDB.getFile().getAbsolutePath();
        final String attachAppDbSql = String.format(SQL_ATTACH_APP_DB, appDbPath);
        Log.i("TAG", attachAppDbSql);
        mDatabase.execSQL(attachAppDbSql);

        // Must come after both attachments so every statement compiles against existing tables.
        mDatabaseUpdater.init();
        return true;
    }
}
