/*
 * Downloads an update summary, a controls file and an objects file into the app's JSON directory,
 * then streams the two data files into staging tables and merges them into the live database,
 * reporting state and progress through PrefsManager. Downloads and installs both run on one
 * single-thread executor, so a download and an install queued together run one after the other and
 * never in parallel. An install first reads the two counts from the summary, then parses and
 * merges the controls (activities, metadata types, metadata options). It then parses the objects
 * one at a time, classifies each, stages it with its nested rows, and merges everything in one
 * transaction. mIsRunning, guarded by the instance lock, keeps a second install from being queued,
 * and a cancel sets a volatile flag that the parser checks between objects.
 */
package nz.co.brivonix.freecampingnz.work;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nz.co.brivonix.freecampingnz.App;
import nz.co.brivonix.freecampingnz.util.CloudFile;
import nz.co.brivonix.freecampingnz.util.JsonReader;
import nz.co.brivonix.freecampingnz.util.JsonToken;
import nz.co.brivonix.freecampingnz.util.Utils;

/**
 * Reached through getInstance, which creates one shared instance on first use; the check,
 * download, update and cancel entry points below synchronize on that instance.
 */
public class UpdateManager {

    protected static final String TAG = UpdateManager.class.getSimpleName();

    /**
     * Local file names, each resolved against App.getJSONFilesDir(): meta receives the controls
     * download, objects the experiences download, and update_meta the small summary that holds the
     * expected experience and review counts.
     */
    public static final String FILE_META = "meta";
    public static final String FILE_OBJECTS = "objects";
    public static final String FILE_UPDATE_META = "update_meta";
    public static final String FILE_CHECKSUM = "";

    public static final int METADATA_TYPE_OVERNIGHT_STAY_RULES_ID = 1;
    public static final int METADATA_TYPE_CONSERVATION_CAMPGROUNDS = 64;
    /**
     * Read by isFreeWifiHotspotOnly, where a feature pair matches only if its type equals this id
     * and its option equals METADATA_OPTION_FREE_WIFI_ID.
     */
    public static final int METADATA_TYPE_WIFI_ID = 38;
    public static final int METADATA_OPTION_FREE_WIFI_ID = 191;
    public static final int METADATA_OPTION_FREE_WITH_CAMPSITE_PASS = 190;

    public static final int METADATA_OPTION_CAMPING_AND_ANY_VEHICLE = 9;
    public static final int METADATA_OPTION_CAMPING_ONLY = 10;

    public static final String METADATA_OPTION_DOC_CAMPGROUNDS = "105,38,37,36,39,40,195";
    public static final int METADATA_OPTION_SELF_CONTAINED_ONLY_ID = 7;
    public static final int METADATA_TYPE_DOC_CAMPGROUNDS = 24;

    public static final int ACTIVITY_ID_CAMPGROUNDS_HOLIDAY_PARKS = 4115;

    /**
     * Created on the first getInstance call and never reset, so the executor, the reused
     * UpdateCommand and the flags below last for the whole process.
     */
    private static UpdateManager sInstance = null;

    /**
     * Constants for the objects file: category slugs compared against an object's categories
     * array, and activity ids compared against its activities list by the single-activity helpers
     * near the end of UpdateCommand.
     */
    private interface JSONCategorie {
        String VISITOR_CENTRES_CATEGORY = "visitor-centres";
        String ANIMAL_ATTRACTIONS = "animal-attractions";
        String ART_AND_CULTURE_ATTRACTIONS = "art-culture-attractions";
        String NATURAL_ATTRACTIONS = "natural-attractions";
        String LAND_ACTIVITIES = "land-activities";
        String WATER_ACTIVITIES = "water-activities";
        String AIR_ACTIVITIES = "air-activities";
        String LAND_TRANSPORT = "land-transport";
        String ISITE_VISITOR_CENTER_KEY = "i-SITE";
        long ISITE_VISITOR_CENTER_ACTIVITY = 4140;
        String DOC_VISITOR_CENTER_KEY = "DOC";
        long DOC_VISITOR_CENTER_ACTIVITY = 4141;
        long PETROL_STATION_ACTIVITY = 4158;
        long SUPERMARKET_ACTIVITY = 4225;
        long VISITOR_CENTER_ACTIVITY = 4143;

        /**
         * While categories are read, any slug in this set sets the object type to OBJECT_TYPE_TOP;
         * because this test runs after the camping-grounds test for every slug, the last matching
         * slug in the array decides the type.
         */
        Set<String> TOP_VOTED_CATEGORIES = new HashSet<>(Arrays.asList(ANIMAL_ATTRACTIONS, ART_AND_CULTURE_ATTRACTIONS, NATURAL_ATTRACTIONS, LAND_ACTIVITIES, WATER_ACTIVITIES, AIR_ACTIVITIES, LAND_TRANSPORT));
    }

    /**
     * Keys inside a package's nested price object; any other key there is skipped.
     */
    private interface JSONPackagePrice {
        String AMOUNT = "amount";
        String SYMBOL = "symbol";
    }

    /**
     * Keys of one entry in a product's packages array; price is itself an object and is read with
     * JSONPackagePrice.
     */
    private interface JSONPackage {
        String NAME = "name";
        String DESCRIPTION = "description";
        String POSITION = "position";
        String PRICE = "price";
        String IMAGES = "images";
    }

    /**
     * Keys of one entry in a product's images array; the full-size key here is full, whereas an
     * object's own images use large (JSONImage).
     */
    private interface JSONProductImage {
        String FULL = "full";
        String THUMB = "thumb";
    }


    /**
     * Keys of one entry in an object's products array; a product also holds images and packages
     * arrays, matched with JSONObject.IMAGES and JSONObject.PACKAGES.
     */
    private interface JSONProduct {
        String PRODUCT_ID = "id";
        String POSITION = "position";
        String SUMMARY = "summary";
        String NAME = "name";
        String DESCRIPTION = "description";
    }

    /**
     * Keys of the update summary file, the only two that checkAvailableUpdateResponse reads; other
     * keys are skipped.
     */
    private interface JSONUpdateMeta {
        String COUNT_EXPERIENCES = "experiences_count";
        String COUNT_REVIEWS = "reviews_count";
    }

    /**
     * Keys of the user object nested in a ranking; username fills User.name and sex is mapped to a
     * number in processUser.
     */
    private interface JSONUser {
        String ID = "id";
        String COUNTRY = "country";
        String NAME = "username";
        String SEX = "sex";
    }

    /**
     * Keys of one entry in an object's features array; a feature is kept only when both ids are
     * present.
     */
    private interface JSONObjectFeature {
        String TYPE_ID = "metadata_type_id";
        String VALUE_ID = "metadata_option_id";
    }

    private interface JSONObjectActivity {
    }

    private interface JSONPackageImage {
        String THUMB = "thumb";
        String FULL = "large";
    }

    /**
     * Keys of one entry in an object's own images array; thumb and large become the first and
     * second value of the stored Pair.
     */
    private interface JSONImage {
        String THUMB = "thumb";
        String FULL = "large";
    }

    /**
     * Keys of one deal, read by processDeal; every field except discount_portion is read as a
     * string, so start_on and end_on are stored unparsed.
     */
    private interface JSONDeal {
        String NAME = "name";
        String SHORT_NAME = "short_name";
        String DESCRIPTION = "description";
        String CONTENT = "content";
        String DISCOUNT_PORTION = "discount_portion";
        String START_ON = "start_on";
        String END_ON = "end_on";
        String DEAL_TYPE = "deal_type";
    }

    /**
     * Keys of one review in an object's rankings array; updated_on is read as a number, while
     * metadata timestamps are formatted strings.
     */
    private interface JSONRanking {
        String ID = "id";
        String RANK = "rank";
        String MODIF = "updated_on";
        String COMMENTS = "comment";
        String USER = "user";
    }

    /**
     * Keys of one object in the objects file. ranking is a single number stored as the object's
     * rating, rankings is the array of individual reviews, and contact is a nested object holding
     * mobile, phone, website_url and email.
     */
    private interface JSONObject {
        String ID = "id";
        String CATEGORIES = "categories";
        String ADDRESS = "address";
        String CONTACT = "contact";
        String MOBILE = "mobile";
        String PHONE = "phone";
        String WEBSITE = "website_url";
        String EMAIL = "email";
        String DESCR = "description";
        String ACTIVITIES = "activities";
        String NAME = "name";
        String LONGITUDE = "long";
        String LATITUDE = "lat";
        String REGION = "region";
        String MODIF = "updated_at";
        String IMAGES = "images";
        String FEATURES = "features";
        String PRODUCTS = "products";
        String PACKAGES = "packages";
        String RANKING = "ranking";
        String RANKINGS = "rankings";
        String DEALS = "deals";
        String FREE = "free";
        String HIDE_MULTIPLE_PHOTOS = "hide_multiple_photos";
        String HIDE_PRICING_DETAILS = "hide_pricing_details";
        String HIDE_CONTACT_DETAILS = "hide_contact_details";
        String DIRECT_BOOKING_AFFILIATE_LINK = "direct_booking_affiliate_link";
    }

    /**
     * Keys of one metadata option in the controls file; updated_at is a date string parsed with
     * mDateFormatter, and boolean_value is stored as 1 or 0.
     */
    private interface JSONMetaoption {
        String ID = "id";
        String NAME = "name";
        String TYPE = "data_type";
        String DESCR = "description";
        String NAME2 = "alternative_name";
        String VAL_FROM = "range_start_value";
        String VAL_TO = "range_end_value";
        String VAL_BOOL = "boolean_value";
        String IMG_TYPE = "image_content_type";
        String IMG_NAME = "image_file_name";
        String MODIF = "updated_at";
    }

    /**
     * Keys of one metadata type in the controls file; updated_at is parsed the same way as for
     * options.
     */
    private interface JSONMetatype {
        String ID = "id";
        String NAME = "name";
        String NAME2 = "alternative_name";
        String DESCR = "description";
        String NAME_PLURAL = "name_plural";
        String DESCR_PLURAL = "description_plural";
        String MODIF = "updated_at";
    }

    /**
     * Keys of one activity in the controls file; only id and a non-empty name are required to
     * stage it.
     */
    private interface JSONActivity {
        String ID = "id";
        String NAME = "name";
        String TITLE = "title_tag";
        String DESCR = "description";
        String SLUG = "cached_slug";
    }

    /**
     * Top-level keys of the controls file; each holds an array that its own helper stages into its
     * own table.
     */
    private interface JSONControls {
        String ACTIVITIES = "activities";
        String METATYPES = "metadata_types";
        String METAOPTIONS = "metadata_options";
    }

    /**
     * Author of a ranking; sex stays 0 unless processUser reads F (stored as 2) or M (stored as
     * 1).
     */
    class User {
        Long id = null;
        String name = null;
        String country = null;
        Long sex = 0L;
    }

    /**
     * productId stays -1 until the product that holds the image is accepted; processObject uses -1
     * to find images that do not yet have an owner.
     */
    class ProductImages {
        int productId = -1;
        String thumb = null;
        String full = null;
    }

    /**
     * Like ProductImages, productId -1 marks a package not yet tied to an accepted product;
     * position stays -1 when the key is absent.
     */
    class Packages {
        int position = -1;
        String name = null;
        String description = null;
        String priceSymbol = null;
        String priceAmount = null;
        int productId = -1;
    }

    /**
     * Defaults of -1 stand for absent values; a product whose id stays -1 is rejected, while a
     * position of -1 is stored as it is.
     */
    class Product {
        int position = -1;
        String summary = null;
        String name = null;
        String description = null;
        int productId = -1;
    }

    /**
     * discountPortion stays -1.0 when discount_portion is absent or null; deals are kept whatever
     * fields they hold.
     */
    class Deal {
        String name = null;
        String shortName = null;
        String description = null;
        String content = null;
        double discountPortion = -1.0;
        String startOn = null;
        String endOn = null;
        String dealType = null;
    }

    /**
     * A ranking is kept only with both an id and a user, and processRanking attaches a user only
     * when the username is non-empty.
     */
    class Ranking {
        Long id = null;
        Long rank = null;
        Long modif = null;
        String comment = null;
        User user = null;
    }

    /**
     * Broadcast action sent around the object merge; the extra under ACTION is MERGE_BEGIN just
     * before the merge transaction and MERGE_END after it ends, whether the merge succeeded or
     * not.
     */
    public static final String ACTION_MERGE = "nz.co.brivonix.freecampingnz.MERGE";
    public static final String ACTION = "action";
    public static final int MERGE_END = 0;
    public static final int MERGE_BEGIN = 1;


    /**
     * Creates the shared instance on first use; the static lock keeps two first callers from each
     * creating one.
     */
    public static synchronized UpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateManager();
        }
        return sInstance;
    }


    /**
     * One UpdateCommand is reused for every install, so its counters, cancel flag and user set are
     * reset at the start of each run, not when the object is created.
     */
    private UpdateCommand m_updateCommand = new UpdateCommand();
    private CheckAvailableUpdateCommand m_checkAvailableUpdateCommand = null;
    /**
     * Non-null while a download is queued or running; downloadUpdate uses it to refuse a second
     * download, and DownloadUpdateCommand.run clears it on both success and failure.
     */
    private DownloadUpdateCommand m_downloadUpdateCommand = null;


    /**
     * True from just before the MERGE_BEGIN broadcast until the merge's finally block; it is
     * volatile because the executor thread writes it and other threads read it through
     * processMerge.
     */
    private volatile boolean mProcessMergr = false;

    /**
     * Reports whether the object merge transaction is under way, read through the singleton from
     * any thread.
     */
    public static boolean processMerge() {
        return UpdateManager.getInstance().mProcessMergr;
    }

    /**
     * A single worker thread, so downloads and installs handed to it run one at a time in the
     * order they were submitted.
     */
    private Executor mExecutor = Executors.newFixedThreadPool(1);

    /**
     * Both flags are read and written under the instance lock; mIsRunning is set by update and
     * cleared by stopped, which the install's finally block always calls.
     */
    private boolean mIsCancelled = false;
    private boolean mIsRunning = false;

    /**
     * Counts taken from the update summary; when returned, both are non-negative, because
     * checkAvailableUpdateResponse returns null otherwise.
     */
    public class CheckUpdateResponse {
        public int countExperiences;
        public int countReviews;
    }

    /**
     * Reads the summary left by an earlier check and returns its experience and review counts. It
     * returns null if the file is missing, if either count is absent, null or negative, or if an
     * IOException is raised while reading. It does not download anything; run calls it at the
     * start of each install, and the two counts end up as the expected object count and the saved
     * review count.
     */
    public synchronized CheckUpdateResponse checkAvailableUpdateResponse() {
        CheckUpdateResponse response = null;

        File file = new File(App.getJSONFilesDir(), FILE_UPDATE_META);
        if (file.exists()) {

            // -1 marks a count not yet seen; a real count of 0 still passes the >= 0 test below.
            int countExperiences = -1;
            int countReviews = -1;

            JsonReader reader;
            try {
                reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                reader.beginObject();

                // An empty object skips the loop and leaves response null.
                if (reader.hasNext()) {

                    //experiences_count - reviews_count

                    while (reader.hasNext()) {
                        String key = reader.nextName();

                        // A null value is consumed before the key is compared, so a null count
                        // stays at -1 and the method returns null.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();

                        } else if (JSONUpdateMeta.COUNT_EXPERIENCES.equals(key)) {
                            countExperiences = reader.nextInt();

                        } else if (JSONUpdateMeta.COUNT_REVIEWS.equals(key)) {
                            countReviews = reader.nextInt();
                        } else {
                            reader.skipValue();
                        }
                    }

                    if (countExperiences >= 0 && countReviews >= 0) {
                        response = new CheckUpdateResponse();
                        response.countExperiences = countExperiences;
                        response.countReviews = countReviews;
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return response;
    }

    /**
     * Downloads the update summary synchronously on the calling thread, holding the instance lock,
     * and returns whether the download succeeded. The last-check time is stored on both branches,
     * so a failed attempt also counts as a check. The file is not parsed here;
     * checkAvailableUpdateResponse reads it later.
     */
    public synchronized boolean checkAvailableUpdate() {
        File file = new File(App.getJSONFilesDir(), FILE_UPDATE_META);
        CloudFile fileUpdateMeta = new CloudFile("https://data.campsites.example/system/mobile/map-experiences-ios-update-meta.json", file);
        boolean ok = fileUpdateMeta.download();
        if (ok) {
            long time = System.currentTimeMillis();
            PrefsManager.getInstance().setLastCheckUpdateTime(time);
        } else {
            PrefsManager.getInstance().setLastCheckUpdateTime(System.currentTimeMillis());
        }
        return ok;
    }


    /**
     * Queues one DownloadUpdateCommand unless one is already queued or running, in which case the
     * call does nothing. A new command object is created each time, so its progress field starts
     * at 0.
     */
    public synchronized void downloadUpdate() {

        if (m_downloadUpdateCommand == null) {
            m_downloadUpdateCommand = new DownloadUpdateCommand();
            mExecutor.execute(m_downloadUpdateCommand);
        }
    }

    /**
     * Runnable form of checkAvailableUpdate; it downloads the same summary file but stores the
     * check time only when the download succeeds.
     */
    private class CheckAvailableUpdateCommand implements Runnable {

        @Override
        public void run() {

            File file = new File(App.getJSONFilesDir(), FILE_UPDATE_META);
            CloudFile fileUpdateMeta = new CloudFile("https://data.campsites.example/system/mobile/map-experiences-ios-update-meta.json", file);
            boolean ok = fileUpdateMeta.download();
            if (ok) {
                long time = System.currentTimeMillis();
                PrefsManager.getInstance().setLastCheckUpdateTime(time);
                m_checkAvailableUpdateCommand = null;
            }
        }
    }

    /**
     * Downloads the controls file and then the objects file, reporting one combined progress value
     * and the download state through PrefsManager.
     */
    private class DownloadUpdateCommand implements Runnable {
        /**
         * Latest progress of the controls download; the objects listener reads it so that overall
         * progress is half of each download's fraction added together.
         */
        private float m_metaProgress = 0;

        @Override
        public void run() {
            File metaFile = new File(App.getJSONFilesDir(), FILE_META);
            File experiencesFile = new File(App.getJSONFilesDir(), FILE_OBJECTS);

            CloudFile metaCloudFile = new CloudFile("https://data.campsites.example/system/mobile/map-controls-ios.mobile.json", metaFile);
            CloudFile experiencesCloudFile = new CloudFile("https://data.campsites.example/system/mobile/map-experiences-ios.mobile.json", experiencesFile);

            // The state goes to DOWNLOADING here, then to DOWNLOADED if both files arrive, or back
            // to NONE otherwise.
            PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING);

            metaCloudFile.setProgressListener(new CloudFile.ProgressListener() {
                @Override
                public void cloudFileChangedProgress(CloudFile cloudFile, float progress) {
                    Log.i(TAG, "download- meta: " + progress);
                    m_metaProgress = progress;
                    // The controls download is the first half of the bar: a fraction of 0.5 gives
                    // (int) (100 * 0.5 / 2) = 25 percent.
                    PrefsManager.getInstance().setDownloadUpdateLocationsProgress((int) (100 * progress / 2));
                }
            });
            experiencesCloudFile.setProgressListener(new CloudFile.ProgressListener() {
                @Override
                public void cloudFileChangedProgress(CloudFile cloudFile, float progress) {

                    Log.i(TAG, "download- experiences: " + progress + ". All: " +
                            (m_metaProgress / 2.0 + progress / 2.0));

                    // With the controls done (m_metaProgress 1.0) and the objects at 0.4, overall
                    // progress is 1.0 / 2 + 0.4 / 2 = 0.7, stored as 70 percent.
                    double allProgress = m_metaProgress / 2.0 + progress / 2.0;
                    PrefsManager.getInstance().setDownloadUpdateLocationsProgress((int) (100 * allProgress));
                }
            });

            // Both local files go through removeLocalFile before either download starts.
            metaCloudFile.removeLocalFile();
            experiencesCloudFile.removeLocalFile();

            // The objects file is fetched only after the controls download succeeds; if the
            // controls download fails, the objects download is never attempted and the state falls
            // through to NONE.
            boolean ok = metaCloudFile.download();
            if (ok) {

                Log.i(TAG, "UpdateLoad> meta loaded.");

                ok = experiencesCloudFile.download();

                if (ok) {
                    Log.i(TAG, "UpdateLoad> experiences loaded.");

                    PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLOADED);

                    // Clearing the field lets downloadUpdate queue a new download; the failure
                    // path below clears it too.
                    m_downloadUpdateCommand = null;
                    return;
                }
            }

            PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_NONE);
            m_downloadUpdateCommand = null;
        }
    }

    /**
     * Install job that parses the downloaded files into staging tables and merges them into the
     * live tables; the lint suppression covers the SimpleDateFormat built without an explicit
     * Locale.
     */
    @SuppressLint("SimpleDateFormat")
    private class UpdateCommand implements Runnable {

        /**
         * Objects staged so far in this run; it drives progress against mRequiredObjectsCount and
         * the debug log every 100 objects.
         */
        private int mObjectCount = 0;
        /**
         * Expected object count from the summary; when it is 0, processObject skips the progress
         * step altogether.
         */
        private int mRequiredObjectsCount = 0;
        /**
         * Milliseconds spent on parsing and on staging inserts, summed over all objects; logged
         * every 50 objects and once more at the end.
         */
        private long mTotalParseTime = 0L;
        private long mTotalDBOperationsTime = 0L;
        /**
         * Set by cancelUpdate on the caller's thread and checked on the executor thread before
         * each object in processArray and after the array in processObjects.
         */
        private volatile boolean mCancelled = false;
        /**
         * Decided at each run from the platform version; when true, each object's own rows are
         * inserted inside a transaction of their own.
         */
        private boolean mUseTransaction;
        /**
         * User ids already written to the user staging table in this run, so a user with many
         * reviews is inserted once; replaced with a new set at each run start and set to null once
         * parsing ends.
         */
        private HashSet<Long> mUsersSet = new HashSet<>();
        /**
         * SimpleDateFormat keeps parse state between calls; this instance is used only by the
         * metadata readers, which run on the executor's single thread.
         */
        SimpleDateFormat mDateFormatter;

        private UpdateCommand() {
            // The pattern expects year/month/day, a 24-hour time and a numeric zone offset such as
            // +1300, so the parsed millisecond value does not depend on the device's time zone.
            mDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
        }

        @Override
        public void run() {

            // Reset at each start because the same command object is reused; a cancel flag left
            // over from a previous run would otherwise stop this one at once.
            mCancelled = false;
            // ICE_CREAM_SANDWICH is API level 14; on older platforms each object's rows are
            // inserted without a per-object transaction.
            mUseTransaction = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
            PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING);
            PrefsManager.getInstance().setUpdateLocationsProgress(0);

            try {
                // This calls the outer UpdateManager method, which rereads the summary file that
                // the check step downloaded.
                CheckUpdateResponse response = checkAvailableUpdateResponse();

                mObjectCount = 0;
                mTotalParseTime = 0L;
                mTotalDBOperationsTime = 0L;
                mUsersSet = new HashSet<>();
                // A null response (update_meta missing, unreadable or without a count) throws here
                // and ends the run as a failure in the catch below.
                mRequiredObjectsCount = response.countExperiences;
                int countReviews = response.countReviews;

                long start_time;

                start_time = System.currentTimeMillis();
                // Controls are parsed and merged before objects are parsed; each of the two passes
                // begins by clearing the staging tables, so no controls rows remain when the
                // objects are staged.
                processControls();
                //--- objects
                processObjects();

                // Releases the user id set once all objects are staged; the merge steps do not
                // read it.
                mUsersSet = null;

                long time_delta = (System.currentTimeMillis() - start_time);
                float time_delta_sec = time_delta / 1000.0f;
                Log.d(TAG, "FULL time : " + time_delta_sec);

                //experiences
                Cursor experiencesCursor = Database.getInstance().query("t_objects",
                        new String[]{"COUNT(*)"},
                        null,
                        null,
                        null,
                        null,
                        null);

                // The database and summary counts are only logged side by side; a mismatch does
                // not fail the update or change what is saved.
                if (experiencesCursor != null && experiencesCursor.moveToFirst()) {
                    int db_count = experiencesCursor.getInt(0);
                    Log.d(TAG, "Count experiences- db: " + db_count + ". json: " + mRequiredObjectsCount);
                }

                if (experiencesCursor != null && !experiencesCursor.isClosed()) {
                    experiencesCursor.close();
                }

                //reviews
                experiencesCursor = Database.getInstance().query("t_rankings",
                        new String[]{"COUNT(*)"},
                        null,
                        null,
                        null,
                        null,
                        null);

                if (experiencesCursor != null && experiencesCursor.moveToFirst()) {
                    int db_count = experiencesCursor.getInt(0);
                    Log.d(TAG, "Count reviews- db: " + db_count + ". json: " + countReviews);
                }

                if (experiencesCursor != null && !experiencesCursor.isClosed()) {
                    experiencesCursor.close();
                }

                // After a cancel, the run returns without saving counts or the update time;
                // cancelUpdate has already set the state to NONE, and the finally block still
                // calls stopped.
                if (mCancelled) {
                    return;
                }

                // The saved counts come from the summary, not from the database. processControls
                // and processObjects return quietly when their file is missing, so this point is
                // also reached when nothing was imported.
                PrefsManager.getInstance().setCountExperiences(mRequiredObjectsCount);
                PrefsManager.getInstance().setCountReviews(countReviews);
                PrefsManager.getInstance().setLastUpdateTime(System.currentTimeMillis());
                // The state returns to NONE on success, and on failure in the catch below.
                PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_NONE);
                PrefsManager.getInstance().setUpdateLocationsProgress(0);

            } catch (Exception e) {
                // Any exception ends up here, including a null summary, a number that fails to
                // parse, or an error thrown by the merge; the run then stops without saving
                // counts.
                e.printStackTrace();

                // failure
                PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_NONE);
                PrefsManager.getInstance().setUpdateLocationsProgress(0);
            } finally {
                // stopped runs on every exit (normal, cancelled or failed), so update can queue
                // the command again.
                stopped();
            }
        }

        /**
         * Stages activities, metadata types and metadata options from the controls file, then
         * merges all three in one transaction and clears the staging tables. A missing or
         * unreadable file returns before the database is touched. Exceptions from parsing or
         * merging propagate to run, which treats the whole update as failed.
         */
        private void processControls() throws Exception {

            File file = new File(App.getJSONFilesDir(), FILE_META);

            if (!file.exists() || !file.canRead()) {
                // failure
                return;
            }

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();

            // Starts from empty staging tables, so rows left by an earlier, interrupted run are
            // not merged with this one.
            updater.clearTables();

            JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            reader.beginObject();

            // An empty top-level object skips both the parse and the merge, leaving the live
            // tables as they were.
            if (reader.hasNext()) {

                while (reader.hasNext()) {
                    String key = reader.nextName();

                    // A null value for any key is consumed here, so a null array is skipped rather
                    // than opened.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else if (JSONControls.ACTIVITIES.equals(key)) {
                        // The array brackets are handled here and the entries by the helper, which
                        // returns with the reader just before the closing bracket.
                        reader.beginArray();
                        processActivities(reader);
                        reader.endArray();
                    } else if (JSONControls.METATYPES.equals(key)) {
                        reader.beginArray();
                        processMetatypes(reader);
                        reader.endArray();
                    } else if (JSONControls.METAOPTIONS.equals(key)) {
                        reader.beginArray();
                        processMetaoptions(reader);
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                // merge

                db.beginSimpleTransaction();
                // The merge runs as activities, then types, then options. If any step throws,
                // setTransactionSuccessful is skipped and endSimpleTransaction still runs in the
                // finally block.
                try {
                    updater.tempMergeActivities();
                    updater.tempMergeMetatypes();
                    updater.tempMergeMetavalues();
                    db.setTransactionSuccessful();
                } finally {
                    db.endSimpleTransaction();
                }
                // Reached only after a merge that returned normally; an exception from the merge
                // propagates before this line.
                updater.clearTables();
            }

        }

        /**
         * Reads the array of metadata options one object per loop and stages each option that has
         * an id, a non-empty name and a parsable updated_at. Fields that are absent or null stay
         * null. The caller opens and closes the surrounding array.
         */
        private void processMetaoptions(JsonReader reader) throws Exception {

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();

            while (reader.hasNext()) {
                reader.beginObject();

                Long id = null;
                String name = null;
                Long modif = null;

                String type = null;
                String descr = null;
                String name2 = null;
                Long valfrom = null;
                Long valto = null;
                Long valbool = null;
                String imgtype = null;
                String imgname = null;

                while (reader.hasNext()) {
                    String key = reader.nextName();

                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else if (JSONMetaoption.ID.equals(key)) {
                        id = reader.nextLong();
                    } else if (JSONMetaoption.NAME.equals(key)) {
                        name = reader.nextString();
                    } else if (JSONMetaoption.TYPE.equals(key)) {
                        type = reader.nextString();
                    } else if (JSONMetaoption.DESCR.equals(key)) {
                        descr = reader.nextString();
                    } else if (JSONMetaoption.NAME2.equals(key)) {
                        name2 = reader.nextString();
                    } else if (JSONMetaoption.VAL_FROM.equals(key)) {
                        valfrom = reader.nextLong();
                    } else if (JSONMetaoption.VAL_TO.equals(key)) {
                        valto = reader.nextLong();
                    } else if (JSONMetaoption.VAL_BOOL.equals(key)) {
                        // Stored as 1 for true and 0 for false; an absent or null value stays
                        // null.
                        valbool = reader.nextBoolean() ? 1L : 0L;
                    } else if (JSONMetaoption.IMG_TYPE.equals(key)) {
                        imgtype = reader.nextString();
                    } else if (JSONMetaoption.IMG_NAME.equals(key)) {
                        imgname = reader.nextString();
                    } else if (JSONMetaoption.MODIF.equals(key)) {
                        String modifStr = reader.nextString();

                        try {
                            // An unparsable string is only logged and leaves modif null, which
                            // drops this option at the check below; DateFormat.parse reads from
                            // the start of the string and ignores trailing text after a valid
                            // date.
                            Date parsedDate = mDateFormatter.parse(modifStr);
                            modif = parsedDate.getTime();
                        } catch (ParseException pe) {
                            pe.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                // Unlike metadata types, options require modif, so a missing or bad date drops the
                // option entirely.
                if (id != null && modif != null && name != null && name.length() > 0) {
                    updater.tempMetavalueInsert(id, name, type, descr, name2, valfrom, valto, valbool, imgtype, imgname, modif);
                }

                reader.endObject();
            }
        }

        /**
         * Same reading loop as processMetaoptions but for metadata types; a missing or unparsable
         * updated_at does not drop the type, which is staged with a null modif.
         */
        private void processMetatypes(JsonReader reader) throws Exception {

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();

            while (reader.hasNext()) {
                reader.beginObject();

                Long id = null;
                String name = null;
                Long modif = null;

                String name2 = null;
                String descr = null;
                String namep = null;
                String descrp = null;

                while (reader.hasNext()) {
                    String key = reader.nextName();

                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else if (JSONMetatype.ID.equals(key)) {
                        id = reader.nextLong();
                    } else if (JSONMetatype.NAME.equals(key)) {
                        name = reader.nextString();
                    } else if (JSONMetatype.NAME2.equals(key)) {
                        name2 = reader.nextString();
                    } else if (JSONMetatype.DESCR.equals(key)) {
                        descr = reader.nextString();
                    } else if (JSONMetatype.NAME_PLURAL.equals(key)) {
                        namep = reader.nextString();
                    } else if (JSONMetatype.DESCR_PLURAL.equals(key)) {
                        descrp = reader.nextString();
                    } else if (JSONMetatype.MODIF.equals(key)) {
                        String modifStr = reader.nextString();

                        try {
                            // A parse failure is only logged; modif stays null and the type is
                            // still staged when it has an id and a name.
                            Date parsedDate = mDateFormatter.parse(modifStr);
                            modif = parsedDate.getTime();
                        } catch (ParseException pe) {
                            pe.printStackTrace();
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                if (id != null && name != null && name.length() > 0) {
                    updater.tempMetatypeInsert(id, name, descr, name2, namep, descrp, modif);
                }

                reader.endObject();
            }
        }

        /**
         * Stages each activity that has an id and a non-empty name; title, description and slug
         * may be null. No dates are read here.
         */
        private void processActivities(JsonReader reader) throws IOException {

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();

            while (reader.hasNext()) {
                reader.beginObject();

                Long id = null;
                String name = null;
                String titl = null;
                String descr = null;
                String slug = null;

                while (reader.hasNext()) {
                    String key = reader.nextName();

                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else if (JSONActivity.ID.equals(key)) {
                        id = reader.nextLong();
                    } else if (JSONActivity.NAME.equals(key)) {
                        name = reader.nextString();
                    } else if (JSONActivity.TITLE.equals(key)) {
                        titl = reader.nextString();
                    } else if (JSONActivity.DESCR.equals(key)) {
                        descr = reader.nextString();
                    } else if (JSONActivity.SLUG.equals(key)) {
                        slug = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                }

                if (id != null && name != null && name.length() > 0) {
                    updater.tempActivityInsert(id, name, titl, descr, slug);
                }

                reader.endObject();
            }
        }

        /**
         * Streams the objects file into staging and then merges every staging table inside one
         * transaction, with MERGE_BEGIN and MERGE_END broadcasts around it. Only the first
         * top-level key is read, whatever its name, and its value is treated as the objects array.
         * A missing file, or a null first value, returns without merging.
         */
        private void processObjects() throws Exception {
            File file = new File(App.getJSONFilesDir(), FILE_OBJECTS);

            if (!file.exists() || !file.canRead()) {
                // fail
                return;
            }

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();

            // Clears the staging tables again before any object is staged.
            updater.clearTables();

            JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            reader.beginObject();
            if (reader.hasNext()) {

                // The key's name is not checked; whatever the first key is called, its value is
                // parsed as the array of objects.
                reader.nextName();

                // A null first value skips both the parse and the merge, and the method returns
                // normally, so run still saves the counts.
                if (reader.peek() != JsonToken.NULL) {
                    reader.beginArray();
                    processArray(reader);

                    // After a cancel, the method returns in the middle of the document without
                    // closing the array, and no merge takes place.
                    if (mCancelled) {
                        return;
                    }

                    reader.endArray();
                    reader.endObject();

                    float t = (float) mTotalParseTime;
                    Log.i("Update", "Update>>> total parse time: " + t / 1000.0 + " sec");
                    Log.i("Update", "Update>>> total db operations time: " + (float) mTotalDBOperationsTime / 1000.0 + " sec");
                    // Start of the total merge timing, which is logged after the finally block.
                    long time = System.currentTimeMillis();
                    // Tested again here, so a cancel that arrives after processArray's last check
                    // but before this point still prevents the merge.
                    if (!mCancelled) {
                        // Set before the broadcast, so a receiver of MERGE_BEGIN that calls
                        // processMerge sees true.
                        mProcessMergr = true;
                        Intent intent_b = new Intent(ACTION_MERGE);
                        intent_b.putExtra(ACTION, MERGE_BEGIN);
                        App.getContext().sendBroadcast(intent_b);
                        Log.i("Update", "Update>>> start marge");
                        // All merge steps share this one transaction, so they commit together.
                        db.beginSimpleTransaction();
                        try {
                            long merge_time;
                            long time_d;

                            time_d = System.currentTimeMillis();
                            // tempObjectsUpdateExtParams runs first, before any merge; the merges
                            // then follow in a fixed order: objects, users, images, rankings,
                            // features, activities, products, product images, packages, deals.
                            updater.tempObjectsUpdateExtParams();
                            merge_time = (System.currentTimeMillis() - time_d);
                            // Milliseconds converted to seconds for the log; for example, 2500 ms
                            // is logged as 2.5 sec.
                            double merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> merging time: " + merge_time_d + " sec");


                            time_d = System.currentTimeMillis();
                            updater.tempMergeObjects();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeObjects(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeUsers();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeUsers(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeImages();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeImages(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeRankings();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeRankings(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeObjectFeatures();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeObjectFeatures(): " + merge_time_d + " sec");


                            time_d = System.currentTimeMillis();
                            updater.tempMergeObjectActivities();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeObjectActivities(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeProduct();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeProduct(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeProductImage();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeProductImage(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergePackage();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergePackage(): " + merge_time_d + " sec");

                            time_d = System.currentTimeMillis();
                            updater.tempMergeDeals();
                            merge_time = (System.currentTimeMillis() - time_d);
                            merge_time_d = (float) merge_time / 1000.0;
                            Log.i("Update", "Update>>> tempMergeDeals(): " + merge_time_d + " sec");

                            // This is reached only if every merge step returned normally. An
                            // exception skips it, so the transaction rolls back; the flag reset and
                            // the MERGE_END broadcast still follow in the finally block.
                            db.setTransactionSuccessful();
                        } finally {
                            // The finally block always ends the transaction, clears staging,
                            // resets the merge flag and broadcasts MERGE_END, even when a merge
                            // step throws; that exception then propagates to run.
                            db.endSimpleTransaction();
                            updater.clearTables();
                            mProcessMergr = false;
                            Intent intent_e = new Intent(ACTION_MERGE);
                            intent_e.putExtra(ACTION, MERGE_END);
                            App.getContext().sendBroadcast(intent_e);
                        }
                        // time now holds the milliseconds elapsed since just before the merge
                        // started, broadcasts included.
                        time = System.currentTimeMillis() - time;
                        Log.i("Update", "Update>>> merging time: " + (float) time / 1000.0 + " sec");
                    }
                }

            }

        }

        /**
         * Hands each object in the array to processObject. Cancellation is checked before each
         * object, so after a cancel at most the object already in progress is finished.
         */
        private void processArray(JsonReader reader) throws IOException {
            while (reader.hasNext()) {
                if (mCancelled) {
                    return;
                }
                reader.beginObject();

                processObject(reader);
                reader.endObject();
            }
        }

        /**
         * Parses one object into locals and lists, decides its object type, and writes it to
         * staging together with its activities, features, images, rankings, users, deals,
         * products, product images and packages. Parse time and insert time are added separately
         * to the run totals. An object missing its id, name, latitude or longitude is dropped
         * after parsing, along with everything nested in it.
         */
        private void processObject(JsonReader reader) throws IOException {

            long t_start = System.currentTimeMillis();

            String name = null;
            String descr = null;
            String addr = null;
            String phone = null;
            String email = null;
            String mobil = null;
            String webs = null;
            String region = null;

            Long id = null;
            Long modif = null;
            Long rating = null;
            Double latitude = null;
            Double longitude = null;

            // 0 means no type yet; camping and top slugs set it while categories are read, and
            // getTypeForObject is tried later only if it is still 0.
            int objectType = 0;

            boolean free = false;
            boolean hideMultiplePhotos = false;
            boolean hidePricingDetails = false;
            boolean hideContactDetails = false;

            String directBookingAffiliateLink = null;

            // Lists that belong to this object only; they are filled while parsing and written
            // after the object's own fields are known.
            ArrayList<Long> arrActivities = new ArrayList<>();
            ArrayList<Pair<Long, Long>> arrFeatures = new ArrayList<>();
            ArrayList<Pair<String, String>> arrImages = new ArrayList<>();
            ArrayList<Product> arrProducts = new ArrayList<>();
            ArrayList<Packages> arrPackages = new ArrayList<>();
            ArrayList<ProductImages> arrProductImages = new ArrayList<>();

            ArrayList<Ranking> arrRankings = new ArrayList<>();

            ArrayList<Deal> arrDeals = new ArrayList<>();

            ArrayList<String> categories = new ArrayList<>();
            boolean isCamping = false;

            while (reader.hasNext()) {
                String key = reader.nextName();

                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (JSONObject.NAME.equals(key)) {
                    name = reader.nextString();
                    // notEmpty turns an empty string into null, so empty text is stored as null;
                    // the same pattern is used for every text field below.
                    name = notEmpty(name);
                } else if (JSONObject.DESCR.equals(key)) {
                    descr = reader.nextString();
                    descr = notEmpty(descr);
                } else if (JSONObject.REGION.equals(key)) {
                    region = reader.nextString();
                    region = notEmpty(region);
                } else if (JSONObject.ADDRESS.equals(key)) {
                    addr = reader.nextString();
                    addr = notEmpty(addr);
                } else if (JSONObject.CONTACT.equals(key)) {
                    // contact is a nested object whose four fields are read here; unknown keys
                    // inside it are skipped.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // The outer loop reads its own next name, so reusing key for nested names
                        // does not affect it.
                        key = reader.nextName();
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                        } else if (JSONObject.MOBILE.equals(key)) {
                            mobil = reader.nextString();
                            mobil = notEmpty(mobil);
                        } else if (JSONObject.PHONE.equals(key)) {
                            phone = reader.nextString();
                            phone = notEmpty(phone);
                        } else if (JSONObject.WEBSITE.equals(key)) {
                            webs = reader.nextString();
                            webs = notEmpty(webs);
                        } else if (JSONObject.EMAIL.equals(key)) {
                            email = reader.nextString();
                            email = notEmpty(email);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else if (JSONObject.ID.equals(key)) {
                    id = reader.nextLong();
                } else if (JSONObject.LATITUDE.equals(key)) {
                    latitude = reader.nextDouble();
                } else if (JSONObject.LONGITUDE.equals(key)) {
                    longitude = reader.nextDouble();
                } else if (JSONObject.RANKING.equals(key)) {
                    // ranking is one number stored as the object's rating; the individual reviews
                    // come from the rankings key.
                    rating = reader.nextLong();
                } else if (JSONObject.MODIF.equals(key)) {
                    // Unlike metadata dates, the object's updated_at is read directly as a number.
                    modif = reader.nextLong();
                } else if (JSONObject.ACTIVITIES.equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Activity ids are kept in file order; the single-activity helpers in
                        // getTypeForObject match only when exactly one id is present.
                        Long activityId = reader.nextLong();
                        arrActivities.add(activityId);
                    }
                    reader.endArray();
                } else if (JSONObject.PRODUCTS.equals(key)) {
                    // Each product's images and packages are added to object-wide lists with
                    // productId -1. Once all of the product's own keys have been read, they are
                    // either given the product's id or removed, because the images and packages
                    // keys may come before the id key.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Product p = new Product();
                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else if (JSONProduct.DESCRIPTION.equals(key)) {
                                p.description = reader.nextString();
                                p.description = notEmpty(p.description);
                            } else if (JSONProduct.NAME.equals(key)) {
                                p.name = reader.nextString();
                                p.name = notEmpty(p.name);
                            } else if (JSONProduct.PRODUCT_ID.equals(key)) {
                                p.productId = reader.nextInt();
                            } else if (JSONProduct.POSITION.equals(key)) {
                                // The position arrives as a string. An empty value becomes null
                                // through notEmpty and leaves the position at its default.
                                String strPosition = reader.nextString();
                                strPosition = notEmpty(strPosition);
                                if (strPosition != null) {
                                    // Integer.parseInt throws NumberFormatException for text such
                                    // as 3a; that is not an IOException, so it passes through
                                    // every reader and ends the whole run in run's catch block.
                                    p.position = Integer.parseInt(strPosition);
                                }
                            } else if (JSONProduct.SUMMARY.equals(key)) {
                                p.summary = reader.nextString();
                                p.summary = notEmpty(p.summary);
                            } else if (JSONObject.IMAGES.equals(key)) {
                                // Inside a product, the images key names the product's images;
                                // their keys come from JSONProductImage, where the full-size key
                                // is full, not large.
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    ProductImages productImages = new ProductImages();
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        key = reader.nextName();
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else if (JSONProductImage.FULL.equals(key)) {
                                            productImages.full = reader.nextString();
                                            productImages.full = notEmpty(productImages.full);
                                        } else if (JSONProductImage.THUMB.equals(key)) {
                                            productImages.thumb = reader.nextString();
                                            productImages.thumb = notEmpty(productImages.thumb);
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();

                                    // An image with neither URL is not kept.
                                    if (productImages.full != null || productImages.thumb != null) {
                                        arrProductImages.add(productImages);
                                    }
                                }
                                reader.endArray();
                            } else if (JSONObject.PACKAGES.equals(key)) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    reader.beginObject();

                                    Packages packages = new Packages();
                                    while (reader.hasNext()) {
                                        key = reader.nextName();
                                        if (reader.peek() == JsonToken.NULL) {
                                            reader.skipValue();
                                        } else if (JSONPackage.NAME.equals(key)) {
                                            packages.name = reader.nextString();
                                            packages.name = notEmpty(packages.name);
                                        } else if (JSONPackage.POSITION.equals(key)) {
                                            // A package's position is read as a number, whereas a
                                            // product's position above arrives as a string.
                                            packages.position = reader.nextInt();
                                        } else if (JSONPackage.PRICE.equals(key)) {
                                            // The price is a nested object. Only amount and symbol
                                            // are read, and other keys inside it are skipped.
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                key = reader.nextName();
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else if (JSONPackagePrice.AMOUNT.equals(key)) {
                                                    packages.priceAmount = reader.nextString();
                                                    packages.priceAmount = notEmpty(packages.priceAmount);
                                                } else if (JSONPackagePrice.SYMBOL.equals(key)) {
                                                    packages.priceSymbol = reader.nextString();
                                                    packages.priceSymbol = notEmpty(packages.priceSymbol);
                                                } else {
                                                    reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                        } else if (JSONPackage.DESCRIPTION.equals(key)) {
                                            packages.description = reader.nextString();
                                            packages.description = notEmpty(packages.description);
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                    // A package is kept only if it has a non-empty name; every
                                    // other field may be null.
                                    if (packages != null && packages.name != null)
                                        arrPackages.add(packages);
                                }
                                reader.endArray();
                            } else {
                                reader.skipValue();
                            }
                        }

                        // A product needs a non-negative id and a non-empty name and summary. A
                        // rejected product's images and packages are dropped with it.
                        if (p.productId > -1 && p.name != null && p.summary != null &&
                                p.name.length() > 0 && p.summary.length() > 0) {
                            // Example: products with ids 7 and then 9, each with two images. After
                            // product 7, its two images still have -1 and become 7; product 9's
                            // images are added later with -1 and become 9, while product 7's keep
                            // 7.
                            arrProducts.add(p);

                            // packages and images parsed so far without an owner belong to this product
                            for (int i = 0; i < arrPackages.size(); i++) {
                                if (arrPackages.get(i).productId == -1) {
                                    arrPackages.get(i).productId = p.productId;
                                }
                            }

                            for (int i = 0; i < arrProductImages.size(); i++) {
                                if (arrProductImages.get(i).productId == -1) {
                                    arrProductImages.get(i).productId = p.productId;
                                }
                            }
                        } else {
                            // Walks backwards so that removing an entry does not shift the entries
                            // still to be checked.
                            for (int i = arrPackages.size() - 1; i >= 0; i--) {
                                if (arrPackages.get(i).productId == -1) {
                                    arrPackages.remove(i);
                                }
                            }
                            for (int i = arrProductImages.size() - 1; i >= 0; i--) {
                                if (arrProductImages.get(i).productId == -1) {
                                    arrProductImages.remove(i);
                                }
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else if (JSONObject.IMAGES.equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        String thumbUrl = null;
                        String fullUrl = null;

                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else if (JSONImage.THUMB.equals(key)) {
                                thumbUrl = reader.nextString();
                                thumbUrl = notEmpty(thumbUrl);
                            } else if (JSONImage.FULL.equals(key)) {
                                fullUrl = reader.nextString();
                                fullUrl = notEmpty(fullUrl);
                            } else {
                                reader.skipValue();
                            }
                        }

                        // Either URL may be null, but not both; the pair is stored as (thumb,
                        // large).
                        if (thumbUrl != null || fullUrl != null) {
                            arrImages.add(new Pair<String, String>(thumbUrl, fullUrl));
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else if (JSONObject.FEATURES.equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Long type = null;
                        Long option = null;

                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                            } else if (JSONObjectFeature.TYPE_ID.equals(key)) {
                                type = reader.nextLong();
                            } else if (JSONObjectFeature.VALUE_ID.equals(key)) {
                                option = reader.nextLong();
                            } else {
                                reader.skipValue();
                            }
                        }

                        // A feature missing either id is dropped; duplicates are kept as they
                        // appear.
                        if (type != null && option != null) {
                            arrFeatures.add(new Pair<>(type, option));
                        }

                        reader.endObject();
                    }
                    reader.endArray();
                } else if (JSONObject.RANKINGS.equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Ranking rnk = processRanking(reader);
                        // Reviews with no id, or whose user had no username, are skipped.
                        if (rnk.id != null && rnk.user != null) {
                            arrRankings.add(rnk);
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else if (JSONObject.DEALS.equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Deal deal = processDeal(reader);
                        // Every deal is kept, even one whose fields are all null.
                        arrDeals.add(deal);
                        reader.endObject();
                    }
                    reader.endArray();

                } else if (JSONObject.CATEGORIES.equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String categorie = reader.nextString();
                        categories.add(categorie);

                        // Example: categories [camping-grounds, natural-attractions] end as
                        // OBJECT_TYPE_TOP, while [natural-attractions, camping-grounds] end as
                        // OBJECT_TYPE_CAMPGROUNDS; in both cases isCamping is true.
                        if (categorie.equalsIgnoreCase("camping-grounds")) {
                            isCamping = true;
                            objectType = PrefsManager.OBJECT_TYPE_CAMPGROUNDS;
                        }

                        if (JSONCategorie.TOP_VOTED_CATEGORIES.contains(categorie)) {
                            objectType = PrefsManager.OBJECT_TYPE_TOP;
                        }
                    }
                    reader.endArray();
                } else if (JSONObject.FREE.equals(key)) {
                    free = reader.nextBoolean();
                } else if (JSONObject.HIDE_MULTIPLE_PHOTOS.equals(key)) {
                    hideMultiplePhotos = reader.nextBoolean();
                } else if (JSONObject.HIDE_PRICING_DETAILS.equals(key)) {
                    hidePricingDetails = reader.nextBoolean();
                } else if (JSONObject.HIDE_CONTACT_DETAILS.equals(key)) {
                    hideContactDetails = reader.nextBoolean();
                } else if (JSONObject.DIRECT_BOOKING_AFFILIATE_LINK.equals(key)) {
                    directBookingAffiliateLink = reader.nextString();
                    directBookingAffiliateLink = notEmpty(directBookingAffiliateLink);
                } else {
                    reader.skipValue();
                }
            }


            // getTypeForObject runs only for objects without a camping-grounds slug whose type is
            // still 0 after the categories were read.
            if (!isCamping) {
                if (objectType == 0) {
                    objectType = getTypeForObject(name, arrFeatures, categories, arrActivities);
                }
            }

            // The flags below are used only for logging; they do not change what is stored.
            boolean isDump = objectType == PrefsManager.OBJECT_TYPE_DUMP;
            boolean isVisitor =
                    (objectType == PrefsManager.OBJECT_TYPE_DOC) ||
                            (objectType == PrefsManager.OBJECT_TYPE_VISITOR_CENTRE) ||
                            (objectType == PrefsManager.OBJECT_TYPE_SITE_I) ||
                            (objectType == PrefsManager.OBJECT_TYPE_DOC_SITE);
            boolean isTop = objectType == PrefsManager.OBJECT_TYPE_TOP;
            boolean isPetrol = objectType == PrefsManager.OBJECT_TYPE_PETROL_STATION;
            boolean isSupermarket = objectType == PrefsManager.OBJECT_TYPE_SUPERMARKET;

            if (isDump || isVisitor || isTop || isPetrol || isSupermarket) {
                ArrayList<String> types = new ArrayList<>();
                if (isDump) types.add("dump");
                if (isVisitor) types.add("visitor");
                if (isTop) types.add("top");
                if (isPetrol) types.add("petrol");
                if (isSupermarket) types.add("supermarket");

                if (types.size() > 1) {
                    Log.i("Parsing", "Found hybrid>>> id=" + id + ",isCamping=" + isCamping + ", types=" + types.toString());
                }

                if (isDump) {
                    Log.i("Dumps", "Found dump>>> id=" + id + ",isCamping=" + isCamping + ", types=" + types.toString());
                }

                if (isVisitor) {
                    Log.i("Visitors", "Found visitor>>> id=" + id + ",isCamping=" + isCamping + ", types=" + types.toString());
                }

                if (isPetrol) {
                    Log.i("Petrol Stations", "Found petrol>>> id=" + id + ",isCamping=" + isCamping + ", types=" + types.toString());
                }

                if (isSupermarket) {
                    Log.i("Supermarket", "Found supermarket>>> id=" + id + ",isCamping=" + isCamping + ", types=" + types.toString());
                }

                if (isTop) {
                    Log.i("Top", "Found top>>> id=" + id + ",free=" + free + ",isCamping=" + isCamping + ", types=" + types.toString());
                }
                if (isCamping) {
                    Log.i("Filters", "Found camping>>> id=" + id + ", types=" + types.toString());
                } else {
                    Log.i("Filters", "Found not camping>>> id=" + id + ",name=" + name + ", types=" + types.toString());
                }

            }

            // The required fields are checked only now, because the reader has to consume the
            // whole object either way before the next one can be read.
            if (id == null || name == null || latitude == null || longitude == null) {
                return;
            }

            // Utils.norm is applied to longitude only; latitude is stored as read.
            longitude = Utils.norm(longitude);

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();

            //debug-------------------------------------------
            ++mObjectCount;
            // Only objects that passed the required-field check reach here, so the count excludes
            // dropped objects.
            if (mObjectCount % 100 == 0) {
                Log.d(TAG, " : " + id + " : " + modif + " : " + name);
            }
            //-------------------------------------------------------------------------------------------------------

            if (mRequiredObjectsCount != 0) {
                // Example: 1250 of 5000 objects gives (1250 / 5000) * 100 = 25, and it is stored
                // because 1250 is a multiple of 50; at 1234 the value 24 is computed but not
                // stored.
                int progress = (int) (((float) mObjectCount / (float) mRequiredObjectsCount) * 100f);
                if (mObjectCount % 50 == 0 || progress == 100) {
                    // Caps progress when more objects arrive than the summary counted: 5100 of
                    // 5000 gives 102, which is stored as 100.
                    progress = Math.min(progress, 100);
                    PrefsManager.getInstance().setUpdateLocationsProgress(progress);
                    Log.i("Update", "Update temp>>> total parse time: " + (float) mTotalParseTime / 1000.0 + " sec");
                    Log.i("Update", "Update temp>>> total db operations time: " + (float) mTotalDBOperationsTime / 1000.0 + " sec");
                    Log.i("Update", "Progress: " + progress);
                }
            }

            // Parse time ends here, so it also covers the type decision and the logging above.
            long calc_time = (System.currentTimeMillis() - t_start);
            mTotalParseTime += calc_time;

            t_start = System.currentTimeMillis();
            // Products, product images and packages are written before, and outside, the
            // per-object transaction below, so they stay staged even if that transaction fails;
            // the lists are emptied by removing from the front.
            while (arrProducts.size() > 0) {
                Product p = arrProducts.remove(0);
                updater.tempProductInsert(id, p.productId, p.position, p.summary, p.description, p.name);
            }
            while (arrProductImages.size() > 0) {
                ProductImages productImages = arrProductImages.remove(0);
                // Product images and packages are linked by product id only, not by the object id.
                updater.tempProductImagesInsert(productImages.productId, productImages.thumb, productImages.full);
            }
            while (arrPackages.size() > 0) {
                Packages p = arrPackages.remove(0);
                updater.tempPackagesInsert(p.position, p.name, p.description, p.priceSymbol, p.priceAmount, p.productId);
            }

            if (mUseTransaction) {
                // One transaction groups this object's own rows; an exception inside is logged and
                // not rethrown, so setTransactionSuccessful is skipped for this object and parsing
                // goes on with the next one.
                db.beginSimpleTransaction();
                try {
                    updater.tempObjectInsert(id, modif, name, descr, rating, addr, phone, webs, mobil, email, longitude, latitude, region,
                            objectType, free ? 1 : 0, hideMultiplePhotos ? 1 : 0, hidePricingDetails ? 1 : 0, hideContactDetails ? 1 : 0,
                            directBookingAffiliateLink);

                    for (Long act : arrActivities) {
                        if (act == null) {
                            continue;
                        }
                        updater.tempObjectActivityInsert(id, act);
                    }
                    for (Pair<Long, Long> ftr : arrFeatures) {
                        updater.tempObjectFeatureInsert(id, ftr.first, ftr.second);
                    }
                    for (Pair<String, String> img : arrImages) {
                        updater.tempObjectImageInsert(id, img.first, img.second);
                    }

                    for (Ranking r : arrRankings) {
                        if (r.user != null && r.user.id != null) {
                            updater.tempObjectRankingInsert(r.id, id, r.user.id, r.comment, r.rank, r.modif);
                            // A user is staged with the first of their reviews seen in the run;
                            // details attached to later reviews by the same id are not written.
                            if (!mUsersSet.contains(r.user.id)) {
                                updater.tempUserInsert(r.user.id, r.user.name, r.user.country, r.user.sex);

                                mUsersSet.add(r.user.id);
                            }
                        }
                    }

                    for (Deal dl : arrDeals) {
                        updater.tempObjectDealInsert(id, dl.name, dl.shortName, dl.description, dl.content,
                                dl.discountPortion, dl.startOn, dl.endOn, dl.dealType);
                    }

                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    Log.e("Update", "tempObjectInsert error: ", e);
                } finally {
                    db.endSimpleTransaction();
                }

            } else {

                // The same inserts without a transaction; any exception thrown here is not caught
                // in this method and propagates through processArray and processObjects to run.
                updater.tempObjectInsert(id, modif, name, descr, rating, addr, phone, webs, mobil, email, longitude, latitude, region,
                        objectType, free ? 1 : 0, hideMultiplePhotos ? 1 : 0, hidePricingDetails ? 1 : 0, hideContactDetails ? 1 : 0,
                        directBookingAffiliateLink);

                for (Long act : arrActivities) {
                    if (act == null) {
                        continue;
                    }
                    updater.tempObjectActivityInsert(id, act);
                }
                for (Pair<Long, Long> ftr : arrFeatures) {
                    updater.tempObjectFeatureInsert(id, ftr.first, ftr.second);
                }
                for (Pair<String, String> img : arrImages) {
                    updater.tempObjectImageInsert(id, img.first, img.second);
                }


                //rankings
                for (Ranking r : arrRankings) {
                    if (r.user != null && r.user.id != null) {
                        updater.tempObjectRankingInsert(r.id, id, r.user.id, r.comment, r.rank, r.modif);
                        if (!mUsersSet.contains(r.user.id)) {
                            updater.tempUserInsert(r.user.id, r.user.name, r.user.country, r.user.sex);

                            mUsersSet.add(r.user.id);
                        }
                    }
                }

                for (Deal dl : arrDeals) {
                    updater.tempObjectDealInsert(id, dl.name, dl.shortName, dl.description, dl.content,
                            dl.discountPortion, dl.startOn, dl.endOn, dl.dealType);
                }
            }

            // Insert time covers the product rows as well as the object's own rows.
            calc_time = (System.currentTimeMillis() - t_start);
            mTotalDBOperationsTime += calc_time;

        }

        /**
         * Reads one review's fields; the caller opens and closes the object. A user is attached
         * only if processUser found a non-empty username, so a user with an id but no name leaves
         * the review without a user, and the caller then drops it.
         */
        private Ranking processRanking(JsonReader reader) throws IOException {

            Ranking r = new Ranking();

            while (reader.hasNext()) {

                String key = reader.nextName();

                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (JSONRanking.COMMENTS.equals(key)) {
                    r.comment = reader.nextString();
                    r.comment = notEmpty(r.comment);
                } else if (JSONRanking.ID.equals(key)) {
                    r.id = reader.nextLong();
                } else if (JSONRanking.MODIF.equals(key)) {
                    // updated_on is read as a number, unlike the metadata timestamps parsed with
                    // mDateFormatter.
                    r.modif = reader.nextLong();
                } else if (JSONRanking.RANK.equals(key)) {
                    r.rank = reader.nextLong();
                } else if (JSONRanking.USER.equals(key)) {
                    reader.beginObject();
                    User u = processUser(reader);
                    if (u.name != null) {
                        r.user = u;
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }

            return r;
        }

        /**
         * Reads one deal; empty strings become null, and discount_portion stays -1.0 when absent
         * or null. start_on and end_on are kept as the strings read.
         */
        private Deal processDeal(JsonReader reader) throws IOException {

            Deal deal = new Deal();

            // Any key other than the listed deal fields has its value skipped, as in the other readers.
            while (reader.hasNext()) {
                String key = reader.nextName();

                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (JSONDeal.NAME.equals(key)) {
                    deal.name = reader.nextString();
                    deal.name = notEmpty(deal.name);
                } else if (JSONDeal.SHORT_NAME.equals(key)) {
                    deal.shortName = reader.nextString();
                    deal.shortName = notEmpty(deal.shortName);
                } else if (JSONDeal.DESCRIPTION.equals(key)) {
                    deal.description = reader.nextString();
                    deal.description = notEmpty(deal.description);

                } else if (JSONDeal.CONTENT.equals(key)) {
                    deal.content = reader.nextString();
                    deal.content = notEmpty(deal.content);

                } else if (JSONDeal.DISCOUNT_PORTION.equals(key)) {
                    deal.discountPortion = reader.nextDouble();
                } else if (JSONDeal.START_ON.equals(key)) {
                    deal.startOn = reader.nextString();
                    deal.startOn = notEmpty(deal.startOn);

                } else if (JSONDeal.END_ON.equals(key)) {
                    deal.endOn = reader.nextString();
                    deal.endOn = notEmpty(deal.endOn);

                } else if (JSONDeal.DEAL_TYPE.equals(key)) {
                    deal.dealType = reader.nextString();
                    deal.dealType = notEmpty(deal.dealType);
                } else {
                    reader.skipValue();
                }
            }

            return deal;
        }

        /**
         * Reads a review's user object. country is stored as read, without notEmpty, while
         * username passes through notEmpty. sex maps F to 2 and M to 1; any other value, an empty
         * one, or an absent or null key leaves 0.
         */
        private User processUser(JsonReader reader) throws IOException {
            User u = new User();

            while (reader.hasNext()) {
                String key = reader.nextName();

                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (JSONUser.COUNTRY.equals(key)) {
                    u.country = reader.nextString();
                } else if (JSONUser.ID.equals(key)) {
                    u.id = reader.nextLong();
                } else if (JSONUser.NAME.equals(key)) {
                    u.name = reader.nextString();
                    u.name = notEmpty(u.name);
                } else if (JSONUser.SEX.equals(key)) {
                    String sex = reader.nextString();
                    sex = notEmpty(sex);
                    if ("F".equals(sex)) {
                        u.sex = 2L;
                    } else if ("M".equals(sex)) {
                        u.sex = 1L;
                    } else {
                        u.sex = 0L;
                    }
                } else {
                    reader.skipValue();
                }
            }

            return u;
        }

        /**
         * Returns null for null or an empty string and returns any other string unchanged; text
         * made only of spaces counts as non-empty.
         */
        private String notEmpty(String str) {
            return (str == null) || (str.length() == 0) ? null : str;
        }

        /**
         * Picks a type for an object that has no camping or top slug, testing in order: dump
         * station, supermarket only, petrol station only, a lone visitor-centres category, then a
         * free Wi-Fi feature; it returns 0 when none match. Example: activities holding only
         * SUPERMARKET_ACTIVITY together with categories [visitor-centres] give the supermarket
         * type, because that test comes first.
         */
        private int getTypeForObject(String name, ArrayList<Pair<Long, Long>> arrFeatures, ArrayList<String> categories, ArrayList<Long> arrActivitys) {
            // a single feature of type 6 with option 1 marks a dump station

            if (arrFeatures.size() == 1) {
                for (Pair<Long, Long> p : arrFeatures) {
                    Long v = p.first;
                    // Comparing Long with a long constant unboxes, so this is a numeric comparison.
                    if (v == Database.SpecificID.META_TYPE_DUMP) {
                        Long s = p.second;
                        if (s == Database.SpecificID.META_VAL_BOOL_YES) {
                            return PrefsManager.OBJECT_TYPE_DUMP;
                        }
                    }
                }
            }

            // A dump match returns before these tests, so a dump with a supermarket activity is
            // still typed as a dump.
            if (isSupermarketOnly(arrActivitys)) {
                return PrefsManager.OBJECT_TYPE_SUPERMARKET;
            } else if (isPetrolStationOnly(arrActivitys)) {
                return PrefsManager.OBJECT_TYPE_PETROL_STATION;
            } else if (categories.size() == 1 && categories.get(0).equals(JSONCategorie.VISITOR_CENTRES_CATEGORY)) {
                Log.d("UpdateManager", "VISITOR CENTRE!!!!!!!!!!!!!!!!!!");
                return PrefsManager.OBJECT_TYPE_VISITOR_CENTRE;
            } else if (isFreeWifiHotspotOnly(arrFeatures)) {
                return PrefsManager.OBJECT_TYPE_FREE_WIFI;
            }
            return 0;
        }

        /**
         * True only when the list holds exactly one activity and it equals
         * DOC_VISITOR_CENTER_ACTIVITY; the Long element is unboxed for the comparison.
         */
        private boolean isDocVisitorCentreOnly(ArrayList<Long> arrActivities) {
            if (arrActivities.size() == 1) {
                return arrActivities.get(0) == JSONCategorie.DOC_VISITOR_CENTER_ACTIVITY;
            } else {
                return false;
            }
        }

        /**
         * True only for a single activity equal to ISITE_VISITOR_CENTER_ACTIVITY.
         */
        private boolean isIsiteVisitorCentreOnly(ArrayList<Long> arrActivities) {
            if (arrActivities.size() == 1) {
                return arrActivities.get(0) == JSONCategorie.ISITE_VISITOR_CENTER_ACTIVITY;
            } else {
                return false;
            }
        }

        /**
         * True only for a single activity equal to PETROL_STATION_ACTIVITY; two or more
         * activities, even if one is a petrol station, give false.
         */
        private boolean isPetrolStationOnly(ArrayList<Long> arrActivities) {
            if (arrActivities.size() == 1) {
                return arrActivities.get(0) == JSONCategorie.PETROL_STATION_ACTIVITY;
            } else {
                return false;
            }
        }

        /**
         * True only for a single activity equal to SUPERMARKET_ACTIVITY; an empty list gives
         * false.
         */
        private boolean isSupermarketOnly(ArrayList<Long> arrActivities) {
            if (arrActivities.size() == 1) {
                return arrActivities.get(0) == JSONCategorie.SUPERMARKET_ACTIVITY;
            } else {
                return false;
            }
        }

        /**
         * Scans the feature pairs and stops at the first whose type is METADATA_TYPE_WIFI_ID and
         * whose option is METADATA_OPTION_FREE_WIFI_ID; the Long values are unboxed for the
         * comparisons, and an empty list gives false.
         */
        private boolean isFreeWifiHotspotOnly(ArrayList<Pair<Long, Long>> properties) {
            boolean found = false;
            for (Pair<Long, Long> feature : properties) {
                if (feature.first == METADATA_TYPE_WIFI_ID) {
                    if (feature.second == METADATA_OPTION_FREE_WIFI_ID) {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }

        private boolean isVisitorCentre(ArrayList<Long> arrActivities) {
            if (arrActivities.size() == 1) {
                return (arrActivities.get(0) == JSONCategorie.DOC_VISITOR_CENTER_ACTIVITY && arrActivities.get(1) == JSONCategorie.ISITE_VISITOR_CENTER_ACTIVITY) ||
                        (arrActivities.get(1) == JSONCategorie.DOC_VISITOR_CENTER_ACTIVITY && arrActivities.get(0) == JSONCategorie.ISITE_VISITOR_CENTER_ACTIVITY);
            } else {
                return false;
            }
        }

        /**
         * True when there are exactly two activities and the first equals VISITOR_CENTER_ACTIVITY;
         * the second is not examined.
         */
        private boolean isBothDocAndIsiteVisitorCentre(ArrayList<Long> arrActyvitys) {
            if (arrActyvitys.size() == 2) {
                return arrActyvitys.get(0) == JSONCategorie.VISITOR_CENTER_ACTIVITY;
            } else {
                return false;
            }
        }

        /**
         * Called from the caller's thread. The flag is volatile, so the update thread sees the
         * change at its next check.
         */
        public void cancelUpdate() {
            mCancelled = true;
            // Besides raising the flag, this sets the state to NONE and clears the staging tables
            // right away on the calling thread, without waiting for the executor to reach its next
            // check.
            PrefsManager.getInstance().setUpdateLocationsState(PrefsManager.UPDATE_LOCATIONS_STATE_NONE);

            Database db = Database.getInstance();
            Database.DatabaseUpdater updater = db.getUpdater();
            updater.clearTables();
        }

    }

    /**
     * Reads the outer cancel flag under the instance lock.
     */
    private synchronized boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * True from the moment update submits the command until stopped runs in its finally block,
     * including while the command is still waiting in the executor queue behind a download.
     */
    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Called from UpdateCommand.run's finally block on the executor thread; it takes the instance
     * lock, so it waits while another synchronized method, such as checkAvailableUpdate, holds it.
     */
    private synchronized void stopped() {
        mIsRunning = false;
    }

    /**
     * Queues the install unless one is queued or running. mIsRunning is set before submission, so
     * a second call before the executor starts the command is ignored; if a download was queued
     * first, the install runs after it on the same thread.
     */
    public synchronized void update() {
        if (!isRunning()) {
            mIsCancelled = false;
            mIsRunning = true;
            mExecutor.execute(m_updateCommand);
        }
    }

    /**
     * Acts only while an install is queued or running and forwards to the command. run resets the
     * command's flag when it starts, so a cancel that arrives while the command is still queued
     * does not stop it, although the state is set to NONE and staging is cleared at once.
     */
    public synchronized void cancelUpdate() {
        if (isRunning()) {
            mIsCancelled = true;
            m_updateCommand.cancelUpdate();
        }
    }
}
