/*
 * List row for one downloadable offline map region. setMap stores the map and redraws the row from
 * its status, progress and size: a status line, one of five action buttons for each known status,
 * and a progress bar whose colour marks loading, paused or an interrupted download. Button taps go
 * to the static Service calls, with a connectivity check before any download starts. onClick does
 * not redraw the row; it changes only when setMap is called again.
 */
package nz.co.brivonix.freecampingnz.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrera.common.tools.Log;

import nz.co.brivonix.freecampingnz.MainActivity;
import nz.co.brivonix.freecampingnz.R;
import nz.co.brivonix.freecampingnz.Service;
import nz.co.brivonix.freecampingnz.support.CustomDialog;
import nz.co.brivonix.freecampingnz.support.CustomProgressView;
import nz.co.brivonix.freecampingnz.support.Reachibility;
import nz.co.brivonix.freecampingnz.work.FilesMapManager;

public class OfflineMapsCell extends LinearLayout implements View.OnClickListener {

    private TextView m_titleView;
    private TextView m_statusView;
    private FrameLayout m_bottomBorderView;
    private CustomProgressView m_progressView;
    private ImageButton m_buttonLoad;
    private ImageButton m_buttonQueued;
    private ImageButton m_buttonPause;
    private ImageButton m_buttonResume;
    private ImageButton m_buttonInstalled;

    /**
     * The bound map. onClick and updateContent read it, so setMap must run before the row is shown
     * or tapped.
     */
    private FilesMapManager.OfflineMap m_map;

    public OfflineMapsCell(Context context) {
        super(context);
    }

    public OfflineMapsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children only exist after inflation. All five buttons share this view as their listener
     * and are told apart by id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        m_titleView = (TextView) findViewById(R.id.titleView);
        m_statusView = (TextView) findViewById(R.id.statusView);
        m_bottomBorderView = (FrameLayout) findViewById(R.id.bottomBorderView);
        m_buttonLoad = (ImageButton) findViewById(R.id.button_load);
        m_buttonQueued = (ImageButton) findViewById(R.id.button_queued);
        m_buttonPause = (ImageButton) findViewById(R.id.button_pause);
        m_buttonResume = (ImageButton) findViewById(R.id.button_resume);
        m_buttonInstalled = (ImageButton) findViewById(R.id.button_installed);
        m_progressView = (CustomProgressView) findViewById(R.id.progress);

        m_buttonLoad.setOnClickListener(this);
        m_buttonQueued.setOnClickListener(this);
        m_buttonPause.setOnClickListener(this);
        m_buttonResume.setOnClickListener(this);
        m_buttonInstalled.setOnClickListener(this);
    }

    public void setMap(FilesMapManager.OfflineMap map) {
        m_map = map;

        updateContent();
    }

    /**
     * GONE also frees the border's space in the layout, unlike INVISIBLE.
     */
    public void showBottomBorder(boolean show) {
        m_bottomBorderView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateContent() {
        m_titleView.setText(m_map.getRegion());

        // The status pattern gets the size's decimal text as its only argument, e.g. a size of 120
        // is passed as "120".
        String statusStringFormat = statusString();
        if (statusStringFormat != null) {
            m_statusView.setText(String.format(statusStringFormat, String.valueOf(m_map.getSize())));
        }

        // Each branch sets all five buttons, so a reused row keeps nothing from its last map. A
        // status that matches none of the branches leaves the buttons and bar as they were.
        long status = m_map.getStatus();
        if (status == FilesMapManager.STATUS_NOT_LOADED) {
            m_buttonLoad.setVisibility(View.VISIBLE);
            m_buttonQueued.setVisibility(View.GONE);
            m_buttonPause.setVisibility(View.GONE);
            m_buttonResume.setVisibility(View.GONE);
            m_buttonInstalled.setVisibility(View.GONE);

            // A not-loaded map with progress above 0 had its download stopped part way, e.g.
            // progress 40 shows the bar at 40 in the cancelled colour; at 0 the bar is hidden.
            if (m_map.getProgress() > 0) {
                m_progressView.setProgress(m_map.getProgress());
                m_progressView.setProgressColor(getResources().getColor(R.color.list_view_cell_progress_cancelled_color));
                m_progressView.setVisibility(View.VISIBLE);
            } else {
                m_progressView.setVisibility(View.GONE);
            }
        }
        else if (status == FilesMapManager.STATUS_QUEUED) { // queued
            m_buttonLoad.setVisibility(View.GONE);
            m_buttonQueued.setVisibility(View.VISIBLE);
            m_buttonPause.setVisibility(View.GONE);
            m_buttonResume.setVisibility(View.GONE);
            m_buttonInstalled.setVisibility(View.GONE);
            m_progressView.setVisibility(View.GONE);
        }
        else if (status == FilesMapManager.STATUS_LOADING) { // download started
            m_buttonLoad.setVisibility(View.GONE);
            m_buttonQueued.setVisibility(View.GONE);
            m_buttonPause.setVisibility(View.VISIBLE);
            m_buttonResume.setVisibility(View.GONE);
            m_buttonInstalled.setVisibility(View.GONE);

            // The bar shows the map's progress value as of the latest setMap call.
            m_progressView.setProgress(m_map.getProgress());
            m_progressView.setProgressColor(getResources().getColor(R.color.list_view_cell_progress_loading_color));
            m_progressView.setVisibility(View.VISIBLE);
        }
        else if (status == FilesMapManager.STATUS_PAUSED) {
            m_buttonLoad.setVisibility(View.GONE);
            m_buttonQueued.setVisibility(View.GONE);
            m_buttonPause.setVisibility(View.GONE);
            m_buttonResume.setVisibility(View.VISIBLE);
            m_buttonInstalled.setVisibility(View.GONE);

            m_progressView.setProgress(m_map.getProgress());
            m_progressView.setProgressColor(getResources().getColor(R.color.list_view_cell_progress_paused_color));
            m_progressView.setVisibility(View.VISIBLE);
        }
        else if (status == FilesMapManager.STATUS_LOADED) {
            m_buttonLoad.setVisibility(View.GONE);
            m_buttonQueued.setVisibility(View.GONE);
            m_buttonPause.setVisibility(View.GONE);
            m_buttonResume.setVisibility(View.GONE);
            m_buttonInstalled.setVisibility(View.VISIBLE);
            m_progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a format pattern for the status; any status without its own branch, queued included,
     * gets the not-loaded text.
     */
    private String statusString() {
        String fmtString = null;
        long status = m_map.getStatus();

        if (status == FilesMapManager.STATUS_NOT_LOADED) {
            fmtString = getContext().getString(R.string.load_maps_status_not_loaded);
        }
        else if (status == FilesMapManager.STATUS_LOADING) {
            fmtString = getContext().getString(R.string.load_maps_status_loading);
        }
        else if (status == FilesMapManager.STATUS_PAUSED) {
            fmtString = getContext().getString(R.string.load_maps_status_paused);
        }
        else if (status == FilesMapManager.STATUS_LOADED) {
            fmtString = getContext().getString(R.string.load_maps_status_loaded);
        }
        else {
            fmtString = getContext().getString(R.string.load_maps_status_not_loaded);
        }

        return fmtString;
    }

    private void showReloadMapDialog() {
    }

    @Override
    public void onClick(View v) {

        long status = m_map.getStatus();

        int id = v.getId();
        switch (id) {
            case R.id.button_load:

                // Without a connection, only the alert is shown and no download request is made.
                if (!Reachibility.isInternetConnectionAvailable()) {
                    showNoInternetAlert();
                }
                else {
                    Service.startDownloadMap(m_map.getId());
                }

                break;
            case R.id.button_pause:
                // Pausing is sent to Service as a cancel of this map's download.
                Service.cancelDownloadMap(m_map.getId());
                break;
            case R.id.button_resume:
                // Resuming uses the same start call as a first load, behind the same connectivity
                // check.
                if (!Reachibility.isInternetConnectionAvailable()) {
                    showNoInternetAlert();
                }
                else {
                    Service.startDownloadMap(m_map.getId());
                }
                break;
            case R.id.button_installed:
                showReloadMapDialog();
                break;

            // The queued button has no case and lands here, so tapping it does nothing.
            default:
                break;
        }
    }

    private void showActionSheet() {
        final String[] buttonItems = new String[] {"Button 1", "Button 2", "Button 3"};

        CustomDialog.OnActionSheetResultListener listener = new CustomDialog.OnActionSheetResultListener() {
            @Override
            public void selectedItem(int index) {

                Log.d("Dialog", "Action sheet selected item: " + index);
            }

            @Override
            public void rejected() {
                Log.d("Dialog", "Action sheet rejected");
            }
        };

        Dialog dlg = CustomDialog.getActionSheet(MainActivity.getInstance(), "Test action sheet", buttonItems, listener);
        dlg.show();
    }

    /**
     * Both callbacks are empty: the dialog only shows the no-internet text with a close-button
     * label, and its result is ignored.
     */
    private void showNoInternetAlert() {
        CustomDialog.OnDialogResultListener listener = new CustomDialog.OnDialogResultListener() {
            @Override
            public void rejected() {
            }

            @Override
            public void accepted() {
            }
        };

        // Built on the activity returned by MainActivity.getInstance(), not on this view's
        // context.
        Dialog dlg = CustomDialog.getAlertDialog(MainActivity.getInstance(), getResources().getString(R.string.load_maps_no_internet_dialog_text), R.string.load_maps_no_internet_dialog_button_close, listener, null);
        dlg.show();
    }
}
