/*
 * Stores app settings as integer rows of group, pref and value in a content-provider table reached
 * through App.getMediaResolver(), and keeps two UI values in the default SharedPreferences.
 * getInstance() hands out one shared instance, and init() seeds each missing row from the DEFAULTS
 * triples. After that, the typed getters and setters each find a single row by group and pref
 * through private helpers. The setters only update rows that already exist, so init() or
 * setDefaults() must run before they can change anything. getFilters and getCampgroundFilters read
 * whole groups at once into maps keyed by a combined group and pref code, while favorites go to a
 * separate provider table.
 */
package nz.co.brivonix.freecampingnz.work;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.HashMap;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.MediaProvider;

/**
 * Apart from mPrefs it holds no per-instance state; everything else lives in the provider table,
 * so separate instances read and write the same rows.
 */
public class PrefsManager {

    /**
     * Created lazily by getInstance() and then reused for the rest of the process.
     */
    private static PrefsManager sInstance = null;

    /**
     * ON and OFF are boxed Integers; the code below compares them through intValue(), so values
     * are compared by number rather than by reference.
     */
    public static final Integer ON = 1;
    public static final Integer OFF = 0;

    /**
     * Public object-type codes; the P_CURRENT_FILTER row stores one of these and starts at
     * OBJECT_TYPE_CAMPGROUNDS (6).
     */
    public static final int OBJECT_TYPE_OTHER = 0;
    public static final int OBJECT_TYPE_DUMP = 1;
    public static final int OBJECT_TYPE_DOC = 2;
    public static final int OBJECT_TYPE_VISITOR_CENTRE = 3;
    public static final int OBJECT_TYPE_TOP = 4;
    public static final int OBJECT_TYPE_FAVORITES = 5;
    public static final int OBJECT_TYPE_CAMPGROUNDS = 6;
    public static final int OBJECT_TYPE_DOC_SITE = 7;
    public static final int OBJECT_TYPE_SITE_I = 8;
    public static final int OBJECT_TYPE_DEALS = 9;
    public static final int OBJECT_TYPE_PETROL_STATION = 10;
    public static final int OBJECT_TYPE_SUPERMARKET = 11;
    public static final int OBJECT_TYPE_FREE_WIFI = 12;
    public static final int OBJECT_TYPE_CAMPGROUNDS_PETS = 13;
    public static final int OBJECT_TYPE_CAMPGROUNDS_SELF_CONTAINED = 14;
    public static final int OBJECT_TYPE_CAMPGROUNDS_NON_SELF_CONTAINED = 15;
    public static final int OBJECT_TYPE_CAMPGROUNDS_DOC = 16;
    public static final int OBJECT_TYPE_CAMPGROUNDS_CONSERVATION = 17;
    public static final int OBJECT_TYPE_CAMPGROUNDS_TENT = 18;
    public static final int OBJECT_TYPE_EVERYTHING = 19;
    public static final int OBJECT_TYPE_CAMPGROUNDS_FREE = 20;
    public static final int OBJECT_TYPE_CAMPGROUNDS_HOLIDAY_PARK = 21;
    public static final int OBJECT_TYPE_CAMPGROUNDS_TOP_RANKED = 22;

    /**
     * Price codes; the price filter prefs reuse the same numbers for free, low, high and premium
     * (0, 1, 2 and 5).
     */
    public static final int OBJECT_PRICE_FREE = 0;
    public static final int OBJECT_PRICE_LOW = 1;
    public static final int OBJECT_PRICE_HIGHT = 2;
    public static final int OBJECT_PRICE_NOT = 3;
    public static final int OBJECT_PRICE_UNKNOWN = 4;
    public static final int OBJECT_PRICE_PREMIUM = 5;

    public static final int OBJECT_PET_NOPREF = 0;
    public static final int OBJECT_PET_ALLOWED = 1;
    public static final int OBJECT_PET_NOTALLOWED = 2;

    public static final long USER_SEX_TRANS = 0;
    public static final long USER_SEX_MALE = 1;
    public static final long USER_SEX_FEMALE = 2;

    /**
     * Pref numbers inside G_GENERAL; a row is identified by its group and pref together, never by
     * pref alone.
     */
    private static final int P_FILTER_FAV =          1;
    private static final int P_FILTER_EXT =          2;
    private static final int P_COUNT_EXPERIENCES =   3;
    private static final int P_COUNT_REVIEWS =       4;
    private static final int P_LAST_CHECK_UPDATE_TIME = 5;
    private static final int P_LAST_UPDATE_TIME = 6;
    private static final int P_UPDATE_LOCATIONS_STATE = 7;
    private static final int P_UPDATE_LOCATIONS_PROGRESS = 8;
    private static final int P_UPDATE_DOWNLOAD_PROGRESS = 9;
    private static final int P_CURRENT_FILTER = 10;
    private static final int P_AUCKLAND_MESSAGE_SEEN = 11;

    /**
     * Pref numbers inside G_FILTER_TYPES; they share numbers with the OBJECT_TYPE codes of the
     * same name, e.g. campgrounds is 6 and deals is 9 in both, and no type pref uses 7 or 8.
     */
    private static final int P_FILTER_TYPE_OTHERS = 0;
    private static final int P_FILTER_TYPE_DUMPS = 1;
    private static final int P_FILTER_TYPE_DOCS = 2;
    private static final int P_FILTER_TYPE_SITES = 3;
    private static final int P_FILTER_TYPE_TOP = 4;
    private static final int P_FILTER_TYPE_FAVORITES = 5;
    private static final int P_FILTER_TYPE_CAMPGROUNDS = 6;
    private static final int P_FILTER_TYPE_DEALS = 9;
    private static final int P_FILTER_TYPE_PETROL_STATION = 10;
    private static final int P_FILTER_TYPE_SUPERMARKET = 11;
    private static final int P_FILTER_TYPE_FREE_WIFI = 12;

    /**
     * Price prefs live in G_FILTER_PRICE, so they can reuse numbers such as 0 and 1 that the type
     * prefs also use without addressing the same row.
     */
    private static final int P_FILTER_PRICE_FREE = 0;
    private static final int P_FILTER_PRICE_LOW = 1;
    private static final int P_FILTER_PRICE_HIGHT = 2;
    private static final int P_FILTER_PRICE_PREMIUM = 5;
    /**
     * These campground type prefs have no entry in DEFAULTS, so init() seeds no row for them, and
     * updateFilterValue called with one of them returns false.
     */
    private static final int P_FILTER_TYPE_CAMPGROUNDS_PETS = 13;
    private static final int P_FILTER_TYPE_CAMPGROUNDS_SELF_CONTAINED = 14;
    private static final int P_FILTER_TYPE_CAMPGROUNDS_NON_SELF_CONTAINED = 15;
    private static final int P_FILTER_TYPE_CAMPGROUNDS_DOC = 16;
    private static final int P_FILTER_TYPE_CAMPGROUNDS_CONSERVATION = 17;
    private static final int P_FILTER_TYPE_CAMPGROUNDS_TENT = 18;

    /**
     * Group numbers stored in the pref_group column; getUniquePreferenceCode multiplies the group
     * by 10 to build map keys.
     */
    private static final int G_GENERAL = 0;
    private static final int G_FILTER_TYPES = 1;
    private static final int G_FILTER_PRICE = 2;
    private static final int G_FILTER_PETS  = 3;
    private static final int G_FILTER_BOOKING = 4;

    /**
     * Pets and booking each have a single row in their own group, so both can use pref 0; the
     * stored value is one of FILTER_VALUE_NOT_ALLOW, ALLOW or IGNORE.
     */
    private static final int P_FILTER_PETS = 0;
    private static final int P_FILTER_BOOKING = 0;

    /**
     * Seed values for the two counters; init() writes them only when the row is missing, while
     * setDefaults() writes them every time.
     */
    private static final Integer DEFAULT_COUNT_EXPERIENCES = 4394;
    private static final Integer DEFAULT_COUNT_REVIEWS = 44359;
    /**
     * States for the P_UPDATE_LOCATIONS_STATE row, which is seeded as NONE (1); its getter falls
     * back to 0 only when the row is missing.
     */
    public static final Integer UPDATE_LOCATIONS_STATE_NONE = 1;
    public static final Integer UPDATE_LOCATIONS_STATE_DOWNLADING = 2;
    public static final Integer UPDATE_LOCATIONS_STATE_DOWNLOADED = 3;
    public static final Integer UPDATE_LOCATIONS_STATE_INSTALLING = 4;
    /**
     * Three-way values for the pets and booking prefs, unlike the ON/OFF type and price prefs;
     * both rows are seeded as IGNORE (2).
     */
    public static final Integer FILTER_VALUE_NOT_ALLOW = 0;
    public static final Integer FILTER_VALUE_ALLOW = 1;
    public static final Integer FILTER_VALUE_IGNORE = 2;

    // Triples of group, preference and default value.
    private static final Object[] DEFAULTS = {


            //GENERAL
            G_GENERAL,              P_FILTER_FAV,                       OFF,
            G_GENERAL,              P_FILTER_EXT,                       OFF,
            G_GENERAL,              P_COUNT_EXPERIENCES,                DEFAULT_COUNT_EXPERIENCES,
            G_GENERAL,              P_COUNT_REVIEWS,                    DEFAULT_COUNT_REVIEWS,
            G_GENERAL,              P_LAST_CHECK_UPDATE_TIME,           0,
            G_GENERAL,              P_LAST_UPDATE_TIME,                 0,
            G_GENERAL,              P_UPDATE_LOCATIONS_STATE,           UPDATE_LOCATIONS_STATE_NONE,
            G_GENERAL,              P_UPDATE_LOCATIONS_PROGRESS,        0,
            G_GENERAL,              P_UPDATE_DOWNLOAD_PROGRESS,         0,
            G_GENERAL,              P_CURRENT_FILTER,                   OBJECT_TYPE_CAMPGROUNDS,
            G_GENERAL,              P_AUCKLAND_MESSAGE_SEEN,            OFF,

            //TYPES
            G_FILTER_TYPES,        P_FILTER_TYPE_OTHERS,               OFF,
            G_FILTER_TYPES,        P_FILTER_TYPE_DUMPS,                ON,
            G_FILTER_TYPES,        P_FILTER_TYPE_DOCS,                 ON,
            G_FILTER_TYPES,        P_FILTER_TYPE_SITES,                ON,
            G_FILTER_TYPES,        P_FILTER_TYPE_TOP,                  OFF,
            G_FILTER_TYPES,        P_FILTER_TYPE_FAVORITES,            OFF,
            G_FILTER_TYPES,        P_FILTER_TYPE_DEALS,                ON,
            G_FILTER_TYPES,        P_FILTER_TYPE_PETROL_STATION,       OFF,
            G_FILTER_TYPES,        P_FILTER_TYPE_SUPERMARKET,          OFF,
            G_FILTER_TYPES,        P_FILTER_TYPE_FREE_WIFI,            OFF,
            G_FILTER_TYPES,        P_FILTER_TYPE_CAMPGROUNDS,          ON,

            //PRICES
            G_FILTER_PRICE,         P_FILTER_PRICE_FREE,                ON,
            G_FILTER_PRICE,         P_FILTER_PRICE_LOW,                 ON,
            G_FILTER_PRICE,         P_FILTER_PRICE_HIGHT,               ON,
            G_FILTER_PRICE,         P_FILTER_PRICE_PREMIUM,             ON,

            //PETS
            G_FILTER_PETS,          P_FILTER_PETS,                      FILTER_VALUE_IGNORE,

            //BOOKING
            G_FILTER_BOOKING,       P_FILTER_BOOKING,                   FILTER_VALUE_IGNORE

    };

    /**
     * Set once in the constructor and used only for the tab tag and the action bar item.
     */
    private SharedPreferences mPrefs = null;

    /**
     * Keys for the two values kept in SharedPreferences instead of the provider table.
     */
    private static final class KEY {
        public static final String CURRENT_TAB_FRAGMENT_TAG = "current_tab_fragment_tag";
        public static final String CURRENT_ACTION_BAR_ITEM = "current_action_bar_item";
       }

    /**
     * Synchronized so that concurrent first calls still create a single instance; the constructor
     * is public, so only callers that go through here share this one.
     */
    public static synchronized PrefsManager getInstance(){

        if (sInstance == null) {
            sInstance = new PrefsManager();
        }
        return sInstance;

    }

    /**
     * Each field is true only when the matching G_FILTER_TYPES row holds ON. As a non-static inner
     * class it needs an enclosing instance, which getFilters supplies.
     */
    public class Filters {
        public boolean campgroundsFilters;
        public boolean publicDumpStations;
        public boolean docAndSiteCentres;
        public boolean topVotedActivities;
        public boolean favorites;
        public boolean deals;
        public boolean petrolStations;
        public boolean supermarkets;
        public boolean freeWifi;
    }

    /**
     * The booleans come from ON/OFF rows, while pets and bookingRequired hold the raw FILTER_VALUE
     * code for their row.
     */
    public class CampgroundFilters {
        public boolean campgroundsFilters;
        public boolean overnightCostFree;
        public boolean overnightCostLow;
        public boolean overnightCostHigh;
        public boolean overnightCostPremium;
        public int pets;
        public int bookingRequired;
    }

    /**
     * Inserts any row listed in DEFAULTS that is missing and leaves existing values untouched, so
     * it can run at every start; it always returns true.
     */
    public boolean init() {

        return setDefaults(false);
    }

    /**
     * Overwrites every row in DEFAULTS, including counters, update times, update state and the
     * current filter, and inserts any that are missing.
     */
    public boolean setDefaults() {

        return setDefaults(true);
    }

    /**
     * The 0 fallback applies only to a missing row; after init() the value starts at
     * DEFAULT_COUNT_EXPERIENCES.
     */
    public int getCountExperiences() {

        Integer tmp = getPrefsValue(G_GENERAL, P_COUNT_EXPERIENCES);
        return (tmp != null) ? tmp : 0;
    }

    /**
     * Returns false and stores nothing when the row has not been seeded, because updatePrefsValue
     * never inserts.
     */
    public boolean setCountExperiences(int value) {

        return updatePrefsValue(G_GENERAL, P_COUNT_EXPERIENCES, value);
    }

    public int getCountReviews() {

        Integer tmp = getPrefsValue(G_GENERAL, P_COUNT_REVIEWS);
        return (tmp != null) ? tmp : 0;
    }

    public boolean setCountReviews(int value) {

        return updatePrefsValue(G_GENERAL, P_COUNT_REVIEWS, value);
    }

    /**
     * Read with getLong because a time can exceed the int range; it shares the val_int column with
     * the int prefs.
     */
    public long getLastCheckUpdateTime() {

        Long tmp = getPrefsLongValue(G_GENERAL, P_LAST_CHECK_UPDATE_TIME);
        return (tmp != null) ? tmp : 0l;
    }

    public boolean setLastCheckUpdateTime(long value) {

        return updatePrefsLongValue(G_GENERAL, P_LAST_CHECK_UPDATE_TIME, value);
    }

    public long getLastUpdateTime() {

        Long tmp = getPrefsLongValue(G_GENERAL, P_LAST_UPDATE_TIME);
        return (tmp != null) ? tmp : 0l;
    }

    public boolean setLastUpdateTime(long value) {

        return updatePrefsLongValue(G_GENERAL, P_LAST_UPDATE_TIME, value);
    }

    public int getUpdateLocationsState() {

        Integer tmp = getPrefsValue(G_GENERAL, P_UPDATE_LOCATIONS_STATE);
        return (tmp != null) ? tmp : 0;
    }

    public boolean setUpdateLocationsState(int value) {

        return updatePrefsValue(G_GENERAL, P_UPDATE_LOCATIONS_STATE, value);
    }

    public int getUpdateLocationsProgress() {

        Integer tmp = getPrefsValue(G_GENERAL, P_UPDATE_LOCATIONS_PROGRESS);
        return (tmp != null) ? tmp : 0;
    }

    public boolean setUpdateLocationsProgress(int value) {

        return updatePrefsValue(G_GENERAL, P_UPDATE_LOCATIONS_PROGRESS, value);
    }

    public int getDownloadUpdateLocationsProgress() {

        Integer tmp = getPrefsValue(G_GENERAL, P_UPDATE_DOWNLOAD_PROGRESS);
        return (tmp != null) ? tmp : 0;
    }

    public boolean setDownloadUpdateLocationsProgress(int value) {

        return updatePrefsValue(G_GENERAL, P_UPDATE_DOWNLOAD_PROGRESS, value);
    }

    /**
     * The fallback is OBJECT_TYPE_CAMPGROUNDS, the same value that init() seeds, so a missing row
     * and a fresh install read the same.
     */
    public int getCurrentFilter() {

        Integer tmp = getPrefsValue(G_GENERAL, P_CURRENT_FILTER);
        return (tmp != null) ? tmp : OBJECT_TYPE_CAMPGROUNDS;
    }

    public boolean setCurrentFilter(int value) {
        return updatePrefsValue(G_GENERAL, P_CURRENT_FILTER, value);
    }

    /**
     * The boxed OFF is unboxed to 0 for the fallback.
     */
    public int getAucklandMessageSeen() {

        Integer tmp = getPrefsValue(G_GENERAL, P_AUCKLAND_MESSAGE_SEEN);
        return (tmp != null) ? tmp : OFF;
    }

    public boolean setAucklandMessageSeen(int value) {
        return updatePrefsValue(G_GENERAL, P_AUCKLAND_MESSAGE_SEEN, value);
    }

    /**
     * Adds or removes the experience id in the favorites table, not the prefs table; both branches
     * return true whatever the provider call did.
     */
    public boolean updateFavoritesStateForExperience(boolean isFavorite, long experienceId) {

        boolean updated = false;

        if (isFavorite){

            ContentValues values = new ContentValues();
            values.put("id", experienceId);
            App.getMediaResolver().insert(MediaProvider.URI_FAVORITES, values);
            updated = true;

        }else {
            // Removes every favorites row whose id equals experienceId.
            App.getMediaResolver().delete(MediaProvider.URI_FAVORITES, "id=" + experienceId, null);
            updated = true;

        }

        return updated;
    }

    public Filters getFilters() {

        Filters filters = new Filters();

        // Selects every row of the types group, including the others and sites rows that no field
        // reads.
        String sl1 = "pref_group=" + G_FILTER_TYPES;
        Cursor c1 = App.getMediaResolver().query(MediaProvider.URI_PREFS, null , sl1, null, null);
        HashMap<Integer, Integer> prefsMap1 = new HashMap<Integer, Integer>();

        // If the cursor is null or empty, every field keeps its default of false.
        if (c1 != null) {

            if (c1.moveToFirst()) {

                do {
                    // The projection is null, so all columns come back; columns 1, 2 and 3 are
                    // read by position as group, pref and value.
                    int group = c1.getInt(1);
                    int pref = c1.getInt(2);
                    int value = c1.getInt(3);

                    // Within this query every group is 1 and every pref is at most 12, so the
                    // codes run from 10 to 22 and stay distinct; e.g. campgrounds gives 1*10+6 =
                    // 16.
                    int id = getUniquePreferenceCode(group, pref);
                    prefsMap1.put(id, value);

                } while (c1.moveToNext());

                // Each lookup expects the row to exist, which init() ensures for each type listed
                // in DEFAULTS; the map value is unboxed and compared with 1.
                filters.campgroundsFilters = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_CAMPGROUNDS)) == ON.intValue();
                filters.publicDumpStations = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_DUMPS)) == ON.intValue();
                // docAndSiteCentres follows the DOCS row alone; the SITES row is never read here.
                filters.docAndSiteCentres = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_DOCS)) == ON.intValue();
                filters.topVotedActivities = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_TOP)) == ON.intValue();
                filters.favorites = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_FAVORITES)) == ON.intValue();
                filters.deals = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_DEALS)) == ON.intValue();
                filters.petrolStations = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_PETROL_STATION)) == ON.intValue();
                filters.supermarkets = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_SUPERMARKET)) == ON.intValue();
                filters.freeWifi = prefsMap1.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_FREE_WIFI)) == ON.intValue();
            }
        }

        // The cursor is closed on every path, including when no rows came back.
        if (c1 != null && !c1.isClosed()) {
            c1.close();
        }

        return filters;
    }

    public CampgroundFilters getCampgroundFilters() {

        CampgroundFilters filters = new CampgroundFilters();

        // A single query returns the campgrounds type row together with every price, pets and
        // booking row.
        String sl2 = "(pref_group=" + G_FILTER_TYPES + " AND pref=" + P_FILTER_TYPE_CAMPGROUNDS + ") "
                + "OR "
                + "(pref_group=" + G_FILTER_PRICE + ") "
                + "OR "
                + "(pref_group=" + G_FILTER_PETS + ") "
                + "OR "
                + "(pref_group=" + G_FILTER_BOOKING + ")";
        Cursor c2 = App.getMediaResolver().query(MediaProvider.URI_PREFS, null , sl2, null, null);
        HashMap<Integer, Integer> prefsMap2 = new HashMap<Integer, Integer>();

        if (c2 != null) {

            if (c2.moveToFirst()) {

                do {

                    int group = c2.getInt(1);
                    int pref = c2.getInt(2);
                    int value = c2.getInt(3);

                    int id = getUniquePreferenceCode(group, pref);
                    // The codes in this result are 16, 20, 21, 22, 25, 30 and 40, so no two rows
                    // share a key.
                    prefsMap2.put(id, value);

                } while (c2.moveToNext());

                filters.campgroundsFilters = prefsMap2.get(getUniquePreferenceCode(G_FILTER_TYPES, P_FILTER_TYPE_CAMPGROUNDS)) == ON.intValue();
                filters.overnightCostFree = prefsMap2.get(getUniquePreferenceCode(G_FILTER_PRICE, P_FILTER_PRICE_FREE)) == ON.intValue();
                filters.overnightCostLow = prefsMap2.get(getUniquePreferenceCode(G_FILTER_PRICE, P_FILTER_PRICE_LOW)) == ON.intValue();
                filters.overnightCostHigh = prefsMap2.get(getUniquePreferenceCode(G_FILTER_PRICE, P_FILTER_PRICE_HIGHT)) == ON.intValue();
                filters.overnightCostPremium = prefsMap2.get(getUniquePreferenceCode(G_FILTER_PRICE, P_FILTER_PRICE_PREMIUM)) == ON.intValue();
                // pets and bookingRequired are unboxed as the stored three-way code rather than
                // turned into a boolean.
                filters.pets = prefsMap2.get(getUniquePreferenceCode(G_FILTER_PETS, P_FILTER_PETS));
                filters.bookingRequired = prefsMap2.get(getUniquePreferenceCode(G_FILTER_BOOKING, P_FILTER_BOOKING));

            }
        }

        if (c2 != null && !c2.isClosed()) {
            c2.close();
        }

        return filters;
    }

    /**
     * Writes the same row as updateFilterValue with pref 6.
     */
    public boolean updateCampgroundFilters(boolean isOn) {
        return updatePrefsValue(G_FILTER_TYPES, P_FILTER_TYPE_CAMPGROUNDS, (isOn) ? ON : OFF);
    }

    /**
     * filter is used directly as the pref number, e.g. 9 selects the deals row; a number with no
     * seeded row makes this return false.
     */
    public boolean updateFilterValue(int filter, boolean isOn) {
        return updatePrefsValue(G_FILTER_TYPES, filter, (isOn) ? ON : OFF);
    }

    /**
     * Valid pref numbers here are 0, 1, 2 and 5, the same as the matching OBJECT_PRICE codes.
     */
    public boolean updatePriceFilterValue(int filter, boolean isOn) {
        return updatePrefsValue(G_FILTER_PRICE, filter, (isOn) ? ON : OFF);
    }

    public boolean updatePetsFilterValue(int value) {
        return updatePrefsValue(G_FILTER_PETS, P_FILTER_PETS, value);
    }

    public boolean updateBookingFilterValue(int value) {
        return updatePrefsValue(G_FILTER_BOOKING, P_FILTER_BOOKING, value);
    }

    /**
     * Restores every non-general row from DEFAULTS, but unlike setDefaults it only updates rows
     * that exist and never inserts; it returns true even when nothing changed.
     */
    public boolean resetFiltersToDefaults() {

        boolean updated = false;

        for (int n = 0; n < DEFAULTS.length; n += 3){

            Integer pref_group = (Integer )DEFAULTS[n];
            // An Integer compared with an int is unboxed, so this is a numeric test; it leaves
            // counters, times, update state, the current filter and the message flag unchanged.
            if (pref_group == G_GENERAL) continue;

            Integer pref = (Integer )DEFAULTS[n + 1];
            Integer val = (Integer )DEFAULTS[n + 2];

            String sl = "pref_group=" + pref_group + " AND pref=" + pref;
            Cursor c = App.getMediaResolver().query(MediaProvider.URI_PREFS, new String[] {"_id"}, sl, null, null);

            if (c != null) {

                if (c.moveToFirst()) {

                    long id = c.getLong(0);
                    ContentValues values = new ContentValues();
                    values.put("pref_group", pref_group);
                    values.put("pref", pref);
                    values.put("val_int", val);
                    App.getMediaResolver().update(MediaProvider.URI_PREFS, values, "_id=" + id, null);
                }
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        updated = true;

        return updated;
    }

    /**
     * commit() writes synchronously; null removes the key, so the getter returns null again.
     */
    public synchronized void setCurrentTabFragmentTag(String tag) {

        if (tag == null) {
            mPrefs.edit().remove(KEY.CURRENT_TAB_FRAGMENT_TAG).commit();
            return;
        }

        mPrefs.edit().putString(KEY.CURRENT_TAB_FRAGMENT_TAG, tag).commit();
    }

    public synchronized String getCurrentTabFragmentTag() {
        return mPrefs.getString(KEY.CURRENT_TAB_FRAGMENT_TAG, null);
    }

    /**
     * Any negative value removes the key; because the getter's fallback is -1, storing a negative
     * value and never setting one read back the same.
     */
    public synchronized void setCurrentActionBarItem(int type) {

        if (type < 0) {
            mPrefs.edit().remove(KEY.CURRENT_ACTION_BAR_ITEM).commit();
            return;
        }

        mPrefs.edit().putInt(KEY.CURRENT_ACTION_BAR_ITEM, type).commit();
    }

    public synchronized int getCurrentActionBarItem() {
        return mPrefs.getInt(KEY.CURRENT_ACTION_BAR_ITEM, -1);
    }

    /**
     * App.getContext() must already be available when the first instance is created.
     */
    public PrefsManager() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    /**
     * Returns null when no row matches; when several rows match, the first one the cursor returns
     * is used.
     */
    private Integer getPrefsValue(Integer group, Integer pref){

        Integer value = null;
        String sl = "pref_group=" + group + " AND pref=" + pref;
        // Only val_int is requested, so it is column 0.
        Cursor c = App.getMediaResolver().query(MediaProvider.URI_PREFS, new String[] {"val_int"}, sl, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getInt(0);
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return value;
    }

    /**
     * Looks up the row's _id first and then updates by _id; returns false when no row exists and
     * never inserts one.
     */
    private boolean updatePrefsValue(Integer group, Integer pref, Integer value){

        boolean updated = false;

        String sl = "pref_group=" + group + " AND pref=" + pref;
        Cursor c = App.getMediaResolver().query(MediaProvider.URI_PREFS, new String[] {"_id"}, sl, null, null);

        if (c != null) {

            if (c.moveToFirst()) {

                long id = c.getLong(0);
                ContentValues values = new ContentValues();
                // Group and pref are written back unchanged, so only val_int actually changes.
                values.put("pref_group", group);
                values.put("pref", pref);
                values.put("val_int", value);
                App.getMediaResolver().update(MediaProvider.URI_PREFS, values, "_id=" + id, null);
                updated = true;
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return updated;

    }

    /**
     * Same lookup as getPrefsValue, but reads the column as a long so larger values such as times
     * survive.
     */
    private Long getPrefsLongValue(Integer group, Integer pref){

        Long value = null;
        String sl = "pref_group=" + group + " AND pref=" + pref;
        Cursor c = App.getMediaResolver().query(MediaProvider.URI_PREFS, new String[] {"val_int"}, sl, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getLong(0);
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return value;
    }

    /**
     * Long counterpart of updatePrefsValue, writing into the same val_int column.
     */
    private boolean updatePrefsLongValue(Integer group, Integer pref, Long value){

        boolean updated = false;

        String sl = "pref_group=" + group + " AND pref=" + pref;
        Cursor c = App.getMediaResolver().query(MediaProvider.URI_PREFS, new String[] {"_id"}, sl, null, null);

        if (c != null) {

            if (c.moveToFirst()) {

                long id = c.getLong(0);
                ContentValues values = new ContentValues();
                values.put("pref_group", group);
                values.put("pref", pref);
                values.put("val_int", value);
                App.getMediaResolver().update(MediaProvider.URI_PREFS, values, "_id=" + id, null);
                updated = true;
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return updated;

    }

    /**
     * For each triple it looks up the row, overwrites it only when replaceExisting is true, and
     * inserts it when absent; a null cursor counts as a missing row. It always returns true.
     */
    private boolean setDefaults(boolean replaceExisting) {

        for (int n = 0; n < DEFAULTS.length; n += 3){

            // Each slot is cast to Integer, so every entry in DEFAULTS must be an int or a boxed
            // Integer; a long default would throw ClassCastException here.
            Integer pref_group = (Integer )DEFAULTS[n];
            Integer pref = (Integer )DEFAULTS[n + 1];
            Integer val = (Integer )DEFAULTS[n + 2];

            String sl = "pref_group=" + pref_group + " AND pref=" + pref;
            Cursor c = App.getMediaResolver().query(MediaProvider.URI_PREFS, new String[] {"_id"}, sl, null, null);

            // The short-circuit keeps moveToFirst from being called on a null cursor and sends
            // that case to the insert branch.
            if (c != null && c.moveToFirst()) {

                if (replaceExisting) {

                    long id = c.getLong(0);
                    ContentValues values = new ContentValues();
                    values.put("pref_group", pref_group);
                    values.put("pref", pref);
                    values.put("val_int", val);
                    App.getMediaResolver().update(MediaProvider.URI_PREFS, values, "_id=" + id, null);
                }
            } else {

                ContentValues values = new ContentValues();
                values.put("pref_group", pref_group);
                values.put("pref", pref);
                values.put("val_int", val);
                App.getMediaResolver().insert(MediaProvider.URI_PREFS, values);
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return true;
    }

    /**
     * Key for the filter maps: group times 10 plus pref, e.g. price group 2 with premium pref 5
     * gives 25. Codes are distinct only while prefs stay below 10 or the groups are kept apart:
     * group 1 pref 12 and group 2 pref 2 both give 22, so each map is filled from a query whose
     * rows give distinct codes.
     */
    private int getUniquePreferenceCode(int group, int pref) {

        return (group * 10) + pref;
    }
}
