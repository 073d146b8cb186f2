/*
 * Shows where the locations update stands: whether an update is available, how far a download or
 * install has got, and when updates were last checked and applied. A refresh reads the state,
 * progress and timestamps from the PrefsManager singleton and the pending response from
 * UpdateManager, then decides which top section and which bottom button is visible. While the
 * fragment is resumed, a content observer on MediaProvider.URI_PREFS starts
 * UpdateContentAsyncTask, which reads in the background, applies the result on the main thread,
 * and then starts UpdateCountAvailableUpdatesAsyncTask for the new-item counts. setupUi must run
 * from onCreateView before any refresh, because updateContent uses the view fields without null
 * checks. The three buttons either start a check task or pass the download or install on to
 * Service.
 */
package nz.co.brivonix.freecampingnz;

import android.app.Fragment;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrera.common.tools.timeago.TimeAgo;

import nz.co.brivonix.freecampingnz.util.Utils;
import nz.co.brivonix.freecampingnz.view.FakeBackgroundView;
import nz.co.brivonix.freecampingnz.view.StatusView;
import nz.co.brivonix.freecampingnz.work.PrefsManager;
import nz.co.brivonix.freecampingnz.work.UpdateManager;
import nz.co.brivonix.freecampingnz.work.UpdateManager.CheckUpdateResponse;

/**
 * Handles updates downloading / installing
 */
public class UpdateFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    // Views

    View mView = null;

    /**
     * The status banner currently attached, or null. showStatusMessage hides the old banner before
     * it adds a new one, so these two methods keep at most one banner.
     */
    private StatusView m_statusView;
    // Top section No Updates
    private View m_topSectionNoUpdate;
    // Top section Update available
    private View m_topSectionAvailableUpdate;
    // Top section Install
    private View m_topSectionInstallUpdate;
    //****** Bottom section buttons
    // Button Check update available
    private Button m_bottomCheckUpdateButton;
    // Button Download update
    private Button m_bottomDownloadUpdateButton;
    // Button Install update
    private Button m_bottomInstallUpdateButton;
    /**
     * Shows how many new locations the pending update has. It is hidden when the remote count is
     * not above the local count.
     */
    private TextView m_topSectionCountNewLocationsView;
    /**
     * Shows how many new reviews the pending update has. It is hidden under the same rule as the
     * locations count.
     */
    private TextView m_topSectionCountNewReviewsView;
    /**
     * Shows when an update check last ran: the "now" string, a relative time, or the "never"
     * string when no time is stored.
     */
    private TextView m_lastCheckedUpdateView;
    /**
     * Shows when an update was last applied, using the same "now", relative-time and "never"
     * strings as the last-checked label.
     */
    private TextView m_lastUpdatedView;

    /**
     * Created on first use by prepareTimeAgoFormatter and reused by every later refresh.
     */
    private TimeAgo m_timeAgoFormatter = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, and
     * onChange runs on that thread. The observer is registered in onResume and removed in onPause,
     * so refreshes from it arrive only while the fragment is resumed.
     */
    private ContentObserver mUpdateLocationsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            // Each change notification starts its own refresh task. Several quick changes
            // therefore start several tasks, and each one reads the prefs as they are when it
            // runs.
            new UpdateContentAsyncTask().execute();
        }
    };

    /**
     * Setup UI
     *
     * @param view View
     * @param savedInstanceState Save instance state
     */
    private void setupUi(View view, Bundle savedInstanceState) {
        // The lookups go through the mView field, not the view parameter. onCreateView assigns
        // mView before this call, so both refer to the same view there.
        m_topSectionNoUpdate = mView.findViewById(R.id.top_view_section_none);
        m_topSectionAvailableUpdate = mView
                .findViewById(R.id.top_view_section_available_update);
        m_topSectionInstallUpdate = mView.findViewById(R.id.top_view_section_update_install);
        m_bottomCheckUpdateButton = (Button) mView.findViewById(R.id.button_check_update);
        m_bottomDownloadUpdateButton = (Button) mView.findViewById(R.id.button_download_update);

        m_bottomInstallUpdateButton = (Button) mView.findViewById(R.id.button_install_update);
        m_topSectionCountNewLocationsView = (TextView) mView
                .findViewById(R.id.top_section_2_count_locations_view);
        m_topSectionCountNewReviewsView = (TextView) mView
                .findViewById(R.id.top_section_2_count_reviews_view);

        m_lastCheckedUpdateView = (TextView) mView.findViewById(R.id.last_checked_view);
        m_lastUpdatedView = (TextView) mView.findViewById(R.id.last_updated_view);

        TextView topSectionNoneTextView = (TextView) mView
                .findViewById(R.id.top_view_section_none_textview);
        // The font is loaded from assets again each time the view is created. The asset path must
        // exist, or createFromAsset fails.
        topSectionNoneTextView.setTypeface(
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf"));
        m_bottomCheckUpdateButton.setOnClickListener(this);
        m_bottomDownloadUpdateButton.setOnClickListener(this);
        m_bottomInstallUpdateButton.setOnClickListener(this);
    }

    /**
     * Check update action
     */
    private void checkForUpdateAction() {
        // The button stays disabled, showing the "checking" title, until
        // CheckForUpdateTask.onPostExecute re-enables it and restores its title. This stops a
        // second check from being started through this button while one is running.
        new CheckForUpdateTask().execute();
        m_bottomCheckUpdateButton.setEnabled(false);
        m_bottomCheckUpdateButton
                .setText(R.string.update_locations_bottom_section_checking_update_button_title);
    }

    /**
     * Download update action
     */
    private void downloadUpdateAction() {
        // Only delegates. No view state of this fragment changes here.
        Service.downloadUpdate();
    }

    /**
     * Install update action
     */
    private void installUpdateAction() {
        // Only delegates, like the download action.
        Service.installUpdate();
    }

    /**
     * Update content depending on current state
     */
    private void updateContent() {
        // The synchronous refresh. Every prefs read runs on the calling thread. NONE or DOWNLADING
        // selects the check/download layout, and DOWNLOADED or INSTALLING selects the install
        // layout. For any other state value, section visibility is left as it was, but the two
        // time labels are still refreshed.
        int currentState = PrefsManager.getInstance().getUpdateLocationsState();
        if (currentState == PrefsManager.UPDATE_LOCATIONS_STATE_NONE
                || currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING) {
            CheckUpdateResponse checkUpdateResponse = UpdateManager.getInstance()
                    .checkAvailableUpdateResponse();
            // A null response means no pending update is known, so the up-to-date layout is shown.
            // A non-null response can still turn out to be up to date if its counts match the
            // local ones.
            if (checkUpdateResponse != null) {
                updateCountAvailableUpdates(checkUpdateResponse);
                // Downloading now
                if (currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING) {
                    // Disable button
                    m_bottomDownloadUpdateButton.setEnabled(false);
                    // Download progress comes from a different pref than install progress.
                    int progress = PrefsManager.getInstance().getDownloadUpdateLocationsProgress();
                    // The template is looked up by key and gets the progress as a String. Its
                    // placeholder must therefore accept a string, such as %s: a %d would make
                    // String.format throw. For example, progress 42 fills the placeholder with
                    // "42".
                    String state = String.format(
                            Utils.getStringWithKey(
                                    "update_locations_bottom_section_downloading_update_button_title"),
                            String.valueOf(progress));
                    m_bottomDownloadUpdateButton.setText(state);
                } else {
                    // Enable button
                    m_bottomDownloadUpdateButton.setEnabled(true);
                    m_bottomDownloadUpdateButton.setText(
                            R.string.update_locations_bottom_section_download_update_button_title);
                }
            } else {
                // Up to date
                m_topSectionNoUpdate.setVisibility(View.VISIBLE);
                m_topSectionAvailableUpdate.setVisibility(View.INVISIBLE);

                m_bottomCheckUpdateButton.setVisibility(View.VISIBLE);
                m_bottomDownloadUpdateButton.setVisibility(View.GONE);
            }
            // The install section and install button are hidden in both the update-available and
            // up-to-date cases of this branch.
            m_topSectionInstallUpdate.setVisibility(View.INVISIBLE);

            m_bottomInstallUpdateButton.setVisibility(View.GONE);
        } else if (currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLOADED
                || currentState == PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING) {
            // Only the install section and install button are visible while an update is
            // downloaded or installing.
            m_topSectionNoUpdate.setVisibility(View.INVISIBLE);
            m_topSectionAvailableUpdate.setVisibility(View.INVISIBLE);
            m_topSectionInstallUpdate.setVisibility(View.VISIBLE);
            m_bottomCheckUpdateButton.setVisibility(View.GONE);
            m_bottomDownloadUpdateButton.setVisibility(View.GONE);
            m_bottomInstallUpdateButton.setVisibility(View.VISIBLE);
            if (currentState == PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING) {
                m_bottomInstallUpdateButton.setEnabled(false);
                // The install progress pref. The install button stays disabled during install, so
                // a repeated tap cannot start it again.
                int progress = PrefsManager.getInstance().getUpdateLocationsProgress();
                String state = String
                        .format(Utils.getStringWithKey(
                                "update_locations_bottom_section_installing_update_button_title"),
                                String.valueOf(progress));
                m_bottomInstallUpdateButton.setText(state);
            } else {
                m_bottomInstallUpdateButton.setEnabled(true);
                m_bottomInstallUpdateButton.setText(
                        R.string.update_locations_bottom_section_install_update_button_title);
            }
        }
        long currentTime = System.currentTimeMillis();
        long lastCheckedTime = PrefsManager.getInstance().getLastCheckUpdateTime();
        long lastUpdatedTime = PrefsManager.getInstance().getLastUpdateTime();
        // A stored time of zero or less means "never". Times are compared at whole-second
        // resolution: with current 5999 ms and last checked 5001 ms, both divide to 5, so "now" is
        // shown. With 6000 and 5999 they differ, and the relative formatter is used.
        if (lastCheckedTime > 0l) {
            if (currentTime / 1000 == lastCheckedTime / 1000) {
                m_lastCheckedUpdateView
                        .setText(R.string.update_locations_bottom_section_last_checked_info_now);
            } else {
                // The formatter is created only when a relative time is needed, and it is kept for
                // later calls.
                prepareTimeAgoFormatter();
                String timeAgo = m_timeAgoFormatter.advTimeAgo(lastCheckedTime);
                m_lastCheckedUpdateView.setText(timeAgo);
            }
        } else {
            // Never
            m_lastCheckedUpdateView
                    .setText(R.string.update_locations_bottom_section_last_checked_info_never);
        }
        // The last-updated label follows the same rules and reuses the last-checked "now" and
        // "never" strings.
        if (lastUpdatedTime > 0l) {
            if (currentTime / 1000 == lastUpdatedTime / 1000) {
                m_lastUpdatedView
                        .setText(R.string.update_locations_bottom_section_last_checked_info_now);
            } else {
                prepareTimeAgoFormatter();
                String timeAgo = m_timeAgoFormatter.advTimeAgo(lastUpdatedTime);
                m_lastUpdatedView.setText(timeAgo);
            }
        } else {
            // Never
            m_lastUpdatedView
                    .setText(R.string.update_locations_bottom_section_last_checked_info_never);
        }
    }

    /**
     * Get available updates and show it
     *
     * @param update Update
     */
    private void updateCountAvailableUpdates(CheckUpdateResponse update) {
        // The local counts are compared with the counts in the response. If both match, the screen
        // counts as up to date even though a response exists.
        int countLocations = PrefsManager.getInstance().getCountExperiences();
        int countReviews = PrefsManager.getInstance().getCountReviews();
        if (countLocations == update.countExperiences && countReviews == update.countReviews) {
            // Up to date
            m_topSectionNoUpdate.setVisibility(View.VISIBLE);
            m_topSectionAvailableUpdate.setVisibility(View.INVISIBLE);
            m_bottomCheckUpdateButton.setVisibility(View.VISIBLE);
            m_bottomDownloadUpdateButton.setVisibility(View.GONE);
        } else {
            // Build string "1 new location" or "5 new locations"
            String one = App.getContext()
                    .getString(R.string.update_locations_top_section_update_download_count_locations_title_one);
            String many = App.getContext()
                    .getString(R.string.update_locations_top_section_update_download_count_locations_title_many);
            // A positive difference is shown. For example, 120 remote experiences against 115
            // local gives diff 5, and the "many" title is formatted with "5". A zero or negative
            // difference hides the locations line.
            int diff = update.countExperiences - countLocations;
            if (diff > 0) {
                String str = String
                        .format(Utils.declensionNumber(diff, one, many, many), String.valueOf(diff));
                m_topSectionCountNewLocationsView.setText(str);
                m_topSectionCountNewLocationsView.setVisibility(View.VISIBLE);
            } else {
                m_topSectionCountNewLocationsView.setVisibility(View.GONE);
            }
            // Build string "1 new review" or "5 new reviews"
            diff = update.countReviews - countReviews;
            if (diff > 0) {
                // The review strings are loaded only when there are new reviews, reusing the same
                // variables as the location strings.
                one = App.getContext()
                        .getString(R.string.update_locations_top_section_update_download_count_reviews_title_one);
                many = App.getContext()
                        .getString(R.string.update_locations_top_section_update_download_count_reviews_title_many);
                String str = String
                        .format(Utils.declensionNumber(diff, one, many, many), String.valueOf(diff));
                m_topSectionCountNewReviewsView.setText(str);
                m_topSectionCountNewReviewsView.setVisibility(View.VISIBLE);
            } else {
                m_topSectionCountNewReviewsView.setVisibility(View.GONE);
            }
            // Update has available
            m_topSectionNoUpdate.setVisibility(View.INVISIBLE);
            m_topSectionAvailableUpdate.setVisibility(View.VISIBLE);
            m_bottomCheckUpdateButton.setVisibility(View.GONE);
            m_bottomDownloadUpdateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If a banner of the same type is already shown, it is kept as it is, and the new message text
     * is not applied. Otherwise the old banner is hidden and dropped, and a new one is built
     * inside the bottom background frame.
     */
    private void showStatusMessage(String message, StatusView.StatusViewType type) {
        if (m_statusView != null) {
            if (m_statusView.type() == type) {
                // Already showing correct status
                return;
            }
            // The old banner is told to hide and the field is cleared before the replacement is
            // created.
            m_statusView.hideAfter(0, 1);
            m_statusView = null;
        }
        // Append status view to this
        FrameLayout v = (FrameLayout) mView.findViewById(R.id.update_locations_bottom_background);
        m_statusView = new StatusView(getActivity(),
                StatusView.StatusViewGravity.STATUS_VIEW_GRAVITY_CENTER, type);
        m_statusView.setText(message);
        // The banner is added to the frame first, and show then receives that same frame.
        v.addView(m_statusView);
        m_statusView.setGravityType(StatusView.StatusViewGravity.STATUS_VIEW_GRAVITY_CENTER);
        m_statusView.show(v);
    }

    /**
     * Does nothing when no banner is shown. Otherwise it hides the banner and clears the field, so
     * the next showStatusMessage builds a fresh one.
     */
    private void hideStatusMessage() {

        if (m_statusView != null) {
            m_statusView.hideAfter(0, 1);
            m_statusView = null;
        }
    }

    /**
     * Init time ago
     */
    private void prepareTimeAgoFormatter() {
        // Falls back to the application context when the fragment is not attached and getActivity
        // returns null. Refreshes can therefore still format times after detachment.
        if (m_timeAgoFormatter == null) {
            Context cnx = this.getActivity();
            if (cnx == null) {
                cnx = App.getContext();
            }
            // The formatter keeps whichever context it was built with for the rest of the
            // fragment's life.
            m_timeAgoFormatter = new TimeAgo(cnx, true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i("UpdateFragment", "onCreateView()");

        // The layout is inflated without a parent. mView is then replaced by whatever appendFakeBg
        // returns, and that view is both searched by setupUi and returned to the framework.
        mView = inflater.inflate(R.layout.fragment_update, null, false);
        mView = FakeBackgroundView.appendFakeBg(mView, inflater);
        setupUi(mView, savedInstanceState);


        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants set to true, changes to URIs under URI_PREFS also trigger the
        // observer.
        App.getContext().getContentResolver()
                .registerContentObserver(MediaProvider.URI_PREFS, true, mUpdateLocationsObserver);
        // When processMerge returns true, the refresh runs through the async task. Otherwise
        // updateContent runs at once on the main thread.
        if (UpdateManager.processMerge()) {
            new UpdateContentAsyncTask().execute();
        } else {
            updateContent();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onPause() {
        super.onPause();

        // This balances the registration in onResume, so no notification reaches the fragment
        // while it is paused.
        App.getContext().getContentResolver().unregisterContentObserver(mUpdateLocationsObserver);
    }

    public void onClick(View v) {
        // Dispatches by view id among the three buttons wired in setupUi. Any other id is ignored.
        switch (v.getId()) {
            case R.id.button_check_update:
                checkForUpdateAction();
                break;
            case R.id.button_download_update:
                downloadUpdateAction();
                break;
            case R.id.button_install_update:
                installUpdateAction();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so normal handling continues.
        return false;
    }


    /**
     * Asynctask to check update
     */
    class CheckForUpdateTask extends AsyncTask<Void, Void, Long> {
        /**
         * Returns 1 when UpdateManager reports an available update and null otherwise.
         * onPostExecute does not read this result.
         */
        @Override
        protected Long doInBackground(Void... params) {
            // Check update available
            boolean checkUpdate = UpdateManager.getInstance().checkAvailableUpdate();
            if (!checkUpdate) {
                return null;
            }
            return 1l;
        }

        @Override
        protected void onPostExecute(final Long result) {

            // Only restores the check button's enabled state and title. The null check skips this
            // when setupUi has not filled the field.
            if (m_bottomCheckUpdateButton != null) {
                m_bottomCheckUpdateButton.setEnabled(true);
                m_bottomCheckUpdateButton
                        .setText(
                                R.string.update_locations_bottom_section_check_update_button_title);
            }
        }
    }

    /**
     * Async task to check install update progress
     */
    class InstallUpdateTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Reads the install progress off the main thread.
            return PrefsManager.getInstance().getUpdateLocationsProgress();
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            // The activity must still be attached and be a BaseActivity, because the cast and the
            // isActive call run before the button null check.
            if (((BaseActivity) getActivity()).isActive() && m_bottomInstallUpdateButton != null) {
                String state = String
                        .format(Utils.getStringWithKey(
                                "update_locations_bottom_section_installing_update_button_title"),
                                String.valueOf(result));
                m_bottomInstallUpdateButton.setText(state);
            }
        }
    }

    /**
     * Carries background reads to the main thread. A value of -1 means "not read". progress is set
     * only while downloading with a known response, or while installing.
     */
    class UpdateContentResult {

        public int currentState = -1;
        public int progress = -1;
        public long lastCheckedTime = -1l;
        public long lastUpdatedTime = -1l;
        public long currentTime = -1l;
    }

    /**
     * Holds the local location and review counts read in the background. Both default to -1.
     */
    class CountAvailableUpdatesResult {

        public int countLocations = -1;
        public int countReviews = -1;
    }

    /**
     * Update content async
     */
    class UpdateContentAsyncTask extends AsyncTask<Void, Void, UpdateContentResult> {

        @Override
        protected UpdateContentResult doInBackground(Void... params) {
            // Repeats updateContent's prefs reads but writes no views, so all prefs access stays
            // off the main thread.
            UpdateContentResult result = new UpdateContentResult();
            result.currentState = PrefsManager.getInstance().getUpdateLocationsState();
            if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_NONE
                    || result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING) {
                // The response is fetched here only to decide whether download progress should be
                // read. It is not stored in the result.
                CheckUpdateResponse checkUpdateResponse = UpdateManager.getInstance()
                        .checkAvailableUpdateResponse();
                if (checkUpdateResponse != null) {
                    // Downloading now
                    if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING) {
                        result.progress = PrefsManager
                                .getInstance().getDownloadUpdateLocationsProgress();
                    }
                }
            } else if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLOADED
                    || result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING) {
                // Install update
                if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING) {
                    result.progress = PrefsManager.getInstance().getUpdateLocationsProgress();
                }
            }
            // The current time is taken during the background reads, so the "now" test compares
            // against when the data was read, not when it is shown.
            result.currentTime = System.currentTimeMillis();
            result.lastCheckedTime = PrefsManager.getInstance().getLastCheckUpdateTime();
            result.lastUpdatedTime = PrefsManager.getInstance().getLastUpdateTime();
            // Return result
            return result;
        }

        @Override
        protected void onPostExecute(final UpdateContentResult result) {
            super.onPostExecute(result);
            // Skips every view update when setupUi has not filled these fields, for example if the
            // task finishes before the view exists.
            if (m_bottomDownloadUpdateButton != null && m_topSectionNoUpdate != null
                    && m_topSectionAvailableUpdate != null && m_bottomCheckUpdateButton != null
                    && m_bottomDownloadUpdateButton != null && m_topSectionInstallUpdate != null
                    && m_bottomInstallUpdateButton != null) {
                if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_NONE
                        || result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING) {
                    // The response is fetched again here on the main thread rather than carried
                    // over from doInBackground. This is the response used for the layout and for
                    // the count task.
                    CheckUpdateResponse checkUpdateResponse = UpdateManager.getInstance()
                            .checkAvailableUpdateResponse();
                    if (checkUpdateResponse != null) {
                        // The choice between up-to-date and update-available is made when the
                        // count task finishes. The download button's enabled state and text are
                        // set right away.
                        new UpdateCountAvailableUpdatesAsyncTask(checkUpdateResponse).execute();
                        // Downloading now
                        if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLADING) {
                            // Disable button
                            m_bottomDownloadUpdateButton.setEnabled(false);
                            // progress was read in the background for this same downloading state
                            // and is formatted with the same template as in updateContent.
                            String state = String.format(
                                    Utils.getStringWithKey(
                                            "update_locations_bottom_section_downloading_update_button_title"),
                                    String.valueOf(result.progress));
                            m_bottomDownloadUpdateButton.setText(state);
                        } else {
                            // Enable button
                            m_bottomDownloadUpdateButton.setEnabled(true);
                            m_bottomDownloadUpdateButton.setText(
                                    R.string.update_locations_bottom_section_download_update_button_title);
                        }
                    } else {
                        // Up to date
                        m_topSectionNoUpdate.setVisibility(View.VISIBLE);
                        m_topSectionAvailableUpdate.setVisibility(View.INVISIBLE);
                        m_bottomCheckUpdateButton.setVisibility(View.VISIBLE);
                        m_bottomDownloadUpdateButton.setVisibility(View.GONE);
                    }
                    m_topSectionInstallUpdate.setVisibility(View.INVISIBLE);

                    m_bottomInstallUpdateButton.setVisibility(View.GONE);
                } else if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_DOWNLOADED
                        || result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING) {
                    // Same layout as updateContent for the downloaded and installing states.
                    m_topSectionNoUpdate.setVisibility(View.INVISIBLE);
                    m_topSectionAvailableUpdate.setVisibility(View.INVISIBLE);
                    m_topSectionInstallUpdate.setVisibility(View.VISIBLE);
                    m_bottomCheckUpdateButton.setVisibility(View.GONE);
                    m_bottomDownloadUpdateButton.setVisibility(View.GONE);
                    m_bottomInstallUpdateButton.setVisibility(View.VISIBLE);
                    if (result.currentState == PrefsManager.UPDATE_LOCATIONS_STATE_INSTALLING) {
                        m_bottomInstallUpdateButton.setEnabled(false);
                        // Install progress from the result fills the installing template.
                        String state = String.format(Utils.getStringWithKey(
                                "update_locations_bottom_section_installing_update_button_title"),
                                String.valueOf(result.progress));
                        m_bottomInstallUpdateButton.setText(state);
                    } else {
                        m_bottomInstallUpdateButton.setEnabled(true);
                        m_bottomInstallUpdateButton.setText(
                                R.string.update_locations_bottom_section_install_update_button_title);
                    }
                }
                // Prepared on every run, whether or not a relative time will be needed, because
                // both labels below may use it.
                prepareTimeAgoFormatter();
                if (result.lastCheckedTime > 0l) {
                    if (result.currentTime / 1000 == result.lastCheckedTime / 1000) {
                        m_lastCheckedUpdateView.setText(
                                R.string.update_locations_bottom_section_last_checked_info_now);
                    } else {
                        m_lastCheckedUpdateView.setText(
                                m_timeAgoFormatter.advTimeAgo(result.lastCheckedTime));
                    }
                } else {
                    // Never
                    m_lastCheckedUpdateView.setText(
                            R.string.update_locations_bottom_section_last_checked_info_never);
                }
                // Same whole-second "now" rule and "never" fallback as for the last-checked label.
                if (result.lastUpdatedTime > 0l) {
                    if (result.currentTime / 1000 == result.lastUpdatedTime / 1000) {
                        m_lastUpdatedView.setText(
                                R.string.update_locations_bottom_section_last_checked_info_now);
                    } else {
                        m_lastUpdatedView.setText(
                                m_timeAgoFormatter.advTimeAgo(result.lastUpdatedTime));
                    }
                } else {
                    // Never
                    m_lastUpdatedView.setText(
                            R.string.update_locations_bottom_section_last_checked_info_never);
                }
            }
        }
    }

    /**
     * Async task to show the count of available updates
     */
    class UpdateCountAvailableUpdatesAsyncTask extends AsyncTask<Void, Void, CountAvailableUpdatesResult> {

        /**
         * The response captured when the task is created. onPostExecute compares it against the
         * counts read in the background.
         */
        private CheckUpdateResponse mUpdate;

        public UpdateCountAvailableUpdatesAsyncTask(CheckUpdateResponse update) {
            // Save update
            mUpdate = update;
        }

        @Override
        protected CountAvailableUpdatesResult doInBackground(Void... params) {
            CountAvailableUpdatesResult result = new CountAvailableUpdatesResult();
            // Only the local counts are read off the main thread. The comparison and string
            // building happen in onPostExecute.
            result.countLocations = PrefsManager.getInstance().getCountExperiences();
            result.countReviews = PrefsManager.getInstance().getCountReviews();
            // Return result
            return result;
        }

        @Override
        protected void onPostExecute(final CountAvailableUpdatesResult result) {
            super.onPostExecute(result);
            // Nothing changes if the response is null or any of the views it touches has not been
            // set up.
            if (mUpdate != null && m_topSectionCountNewLocationsView != null
                    && m_topSectionCountNewReviewsView != null && m_topSectionNoUpdate != null
                    && m_topSectionAvailableUpdate != null && m_bottomCheckUpdateButton != null
                    && m_bottomDownloadUpdateButton != null) {
                // Both counts must match for the up-to-date layout. Otherwise the update-available
                // layout is shown.
                if (result.countLocations == mUpdate.countExperiences
                        && result.countReviews == mUpdate.countReviews) {
                    // Up to date
                    m_topSectionNoUpdate.setVisibility(View.VISIBLE);
                    m_topSectionAvailableUpdate.setVisibility(View.INVISIBLE);
                    m_bottomCheckUpdateButton.setVisibility(View.VISIBLE);
                    m_bottomDownloadUpdateButton.setVisibility(View.GONE);
                } else {
                    // Build string "1 new location" or "5 new locations"
                    String one = App.getContext()
                            .getString(R.string.update_locations_top_section_update_download_count_locations_title_one);
                    String many = App.getContext()
                            .getString(R.string.update_locations_top_section_update_download_count_locations_title_many);
                    // For example, 40 remote experiences against 38 local gives diff 2, and the
                    // "many" template shows "2". Zero or less hides the locations line.
                    int diff = mUpdate.countExperiences - result.countLocations;
                    if (diff > 0) {
                        String str = String.format(Utils.declensionNumber(diff, one, many, many),
                                String.valueOf(diff));
                        m_topSectionCountNewLocationsView.setText(str);
                        m_topSectionCountNewLocationsView.setVisibility(View.VISIBLE);
                    } else {
                        m_topSectionCountNewLocationsView.setVisibility(View.GONE);
                    }
                    // Build string "1 new review" or "5 new reviews"
                    diff = mUpdate.countReviews - result.countReviews;
                    if (diff > 0) {
                        one = App.getContext()
                                .getString(R.string.update_locations_top_section_update_download_count_reviews_title_one);
                        many = App.getContext()
                                .getString(R.string.update_locations_top_section_update_download_count_reviews_title_many);
                        String str = String
                                .format(Utils.declensionNumber(diff, one, many, many), String.valueOf(diff));
                        m_topSectionCountNewReviewsView.setText(str);
                        m_topSectionCountNewReviewsView.setVisibility(View.VISIBLE);
                    } else {
                        m_topSectionCountNewReviewsView.setVisibility(View.GONE);
                    }
                    // Update has available
                    m_topSectionNoUpdate.setVisibility(View.INVISIBLE);
                    m_topSectionAvailableUpdate.setVisibility(View.VISIBLE);
                    m_bottomCheckUpdateButton.setVisibility(View.GONE);
                    m_bottomDownloadUpdateButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
