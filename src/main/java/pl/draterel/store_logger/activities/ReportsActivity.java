/*
 * Shows stored device reports as a list sorted by name and lets the user open a report's graph,
 * build a date-range report, delete a report, or start a sync. LoadReportsTask prunes old database
 * records and fills reports in the background, then creates or refreshes the adapter.
 * DeleteReportsTask removes the selected reports and then runs LoadReportsTask again. A row tap
 * opens the graph, the adapter's click callback asks to delete, and its long click opens the
 * date-range dialog. Sync results arrive as a local broadcast that clears the loader and shows a
 * message only if sendToLbx set the syncing flag.
 */
package pl.draterel.store_logger.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.adapters.ReportsAdapter;
import pl.draterel.store_logger.dialogs.MessageDialog;
import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.AppState;
import unnamed.DeviceReport;
import unnamed.DialogCallback;
import unnamed.FileReport;
import unnamed.ReportDateRangeDialog;
import unnamed.SensorDatabase;
import unnamed.SettingsManager;
import unnamed.StringIds;
import unnamed.ViewIds;

public final class ReportsActivity extends Hilt_ReportsActivity implements ReportsAdapter.ReportActionListener {
    /**
     * The getter throws if this is still null when loading starts.
     */
    public SensorDatabase dataDBHelper;
    public ListView listView;
    /**
     * Sorted rows shown by the adapter; openGraph indexes this list and the delete task removes
     * from it, so its order must match the adapter's.
     */
    public List<DeviceReport> reports;
    /**
     * Pending deletion selection, replaced by onReportClick with a single report;
     * DeleteReportsTask iterates this list.
     */
    public ArrayList<DeviceReport> deviceReports;
    public ArrayList<FileReport> fileReports;
    public TextView emptyView;
    /**
     * Set by sendToLbx and cleared by the sync receiver, so only a sync started here shows the
     * result dialog.
     */
    public boolean syncing;
    public SettingsManager settingManager;

    /**
     * Dismisses the loader on every event-lbx broadcast, and the presence of an error extra picks
     * the message. Exceptions while showing the dialog are swallowed so syncing is still reset.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            ReportsActivity.this.dismissLoader();
            if (ReportsActivity.this.syncing) {
                try {
                    String message = intent.hasExtra("error") ? ReportsActivity.this.getString(StringIds.lbx_sync_error) : ReportsActivity.this.getString(StringIds.lbx_sync_success);
                    Intrinsics.checkNotNull(message);
                    new MessageDialog(null, message, null, ReportsActivity.this.getString(StringIds.ok)).show(ReportsActivity.this.getSupportFragmentManager(), "Dialog");
                } catch (Exception unused) {
                }
            }
            ReportsActivity.this.syncing = false;
        }
    };

    /**
     * Throws an uninitialized-property exception rather than returning null when the helper was
     * never set.
     */
    public final SensorDatabase getDataDBHelper() {
        SensorDatabase sensorDatabase = this.dataDBHelper;
        if (sensorDatabase != null) {
            return sensorDatabase;
        }
        Intrinsics.throwUninitializedPropertyAccessException("dataDBHelper");
        return null;
    }

    public final void setDataDBHelper(SensorDatabase sensorDatabase) {
        Intrinsics.checkNotNullParameter(sensorDatabase, "<set-?>");
        this.dataDBHelper = sensorDatabase;
    }

    /**
     * Same guard as getDataDBHelper, for the settings.
     */
    public final SettingsManager getSettingManager() {
        SettingsManager settingsManager = this.settingManager;
        if (settingsManager != null) {
            return settingsManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("settingManager");
        return null;
    }

    public final void setSettingManager(SettingsManager settingsManager) {
        Intrinsics.checkNotNullParameter(settingsManager, "<set-?>");
        this.settingManager = settingsManager;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_reports);
        // Registered before any sync can start and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncReceiver, new IntentFilter("event-lbx"));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
        TextView textView = (TextView) findViewById(ViewIds.textViewEmpty);
        this.emptyView = textView;
        this.listView = (ListView) findViewById(ViewIds.listViewReports);
        if (this.listView != null) {
            // The row listener is attached only when the list view was found.
            this.listView.setOnItemClickListener((parent, view, position, id) -> openGraph(this, parent, view, position, id));
        }
        // Loading starts after the views are bound, because the finishing step writes to emptyView
        // and listView.
        new LoadReportsTask().execute(new String[0]);
    }

    /**
     * position indexes reports directly: a tap on the third row opens the graph for
     * reports.get(2), passing only its name.
     */
    public static final void openGraph(ReportsActivity reportsActivity, AdapterView adapterView, View view, int position, long id) {
        List<DeviceReport> list = reportsActivity.reports;
        Intrinsics.checkNotNull(list);
        DeviceReport deviceReport = list.get(position);
        Intent intent = new Intent(reportsActivity, GraphActivity.class);
        intent.putExtra("isReport", true);
        intent.putExtra("deviceName", deviceReport.name);
        reportsActivity.startActivity(intent);
        reportsActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncReceiver);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        getMenuInflater().inflate(R.menu.menu_send, menu);
        MenuItem item = menu.getItem(0);
        if (getSettingManager().ipLbx != null) {
            getSettingManager().ipLbx.compareTo("");
        }
        // the send item is always hidden
        item.setVisible(false);
        AppState appState = MainActivity.currentStatus;
        if (appState != null) {
            Intrinsics.checkNotNull(appState);
            if (appState.isSyncDisabled()) {
                item.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // The send item runs sendToLbx; the second id closes the screen with the slide transition.
        if (menuItem.getItemId() == ViewIds.nav_send_lbx) {
            sendToLbx();
            return true;
        }
        if (menuItem.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * syncing is set before the service starts so its reply broadcast shows the result dialog. The
     * loader stays up until syncReceiver dismisses it.
     */
    public final void sendToLbx() {
        this.syncing = true;
        String string = getString(StringIds.sending);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        BaseActivity.showLoaderDefaults(this, string, null, null, 6, null);
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "sendToLBX");
        intent.putExtra("action", "getConfigFromLbx");
        startService(intent);
    }

    /**
     * A tap from the adapter selects exactly one report for deletion: the matching list is
     * replaced by a one-element list, then confirmation is asked.
     */
    @Override
    public void onReportClick(Object report) {
        Intrinsics.checkNotNullParameter(report, "report");
        if (Intrinsics.areEqual(report.getClass(), DeviceReport.class)) {
            ArrayList<DeviceReport> arrayList = new ArrayList<>();
            this.deviceReports = arrayList;
            Intrinsics.checkNotNull(arrayList);
            arrayList.add((DeviceReport) report);
        } else {
            ArrayList<FileReport> arrayList2 = new ArrayList<>();
            this.fileReports = arrayList2;
            Intrinsics.checkNotNull(arrayList2);
            arrayList2.add((FileReport) report);
        }
        confirmDeleteReports();
    }

    /**
     * Only device reports open the date-range dialog, prefilled with the report name and zero
     * start and end; its callback goes to openReport.
     */
    @Override
    public void onReportLongClick(Object report) {
        Intrinsics.checkNotNullParameter(report, "report");
        if (Intrinsics.areEqual(report.getClass(), DeviceReport.class)) {
            ReportDateRangeDialog.newInstance((name, start, end) -> openReport(name, start, end),
                    getString(StringIds.create_the_report), getString(StringIds.cancel),
                    getString(StringIds.create), ((DeviceReport) report).name, 0, 0).show(getSupportFragmentManager(), "Dialog");
        }
    }

    /**
     * The chosen range travels as int extras alongside the report name.
     */
    public final void openReport(String reportName, int startTimestamp, int endTimestamp) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("reportName", reportName);
        intent.putExtra("startTimestamp", startTimestamp);
        intent.putExtra("endTimestamp", endTimestamp);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    /**
     * Only the positive button deletes; the other two just close the dialog.
     */
    public final void confirmDeleteReports() {
        new MessageDialog(new DialogCallback() {
            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onPositive() {
                new DeleteReportsTask().execute(new String[0]);
            }
        }, getString(StringIds.alert_remove_reports), getString(StringIds.no), getString(StringIds.yes)).show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Shows a non-cancelable progress dialog, loads reports off the main thread, then updates the
     * list on the main thread.
     */
    public final class LoadReportsTask extends AsyncTask<String, Void, String> {
        public final ProgressDialog progressDialog;

        public LoadReportsTask() {
            this.progressDialog = new ProgressDialog(ReportsActivity.this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.setMessage(ReportsActivity.this.getString(StringIds.loading));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        /**
         * Runs on the background thread: first prunes old records, then reads reports grouped by
         * name and keeps a sorted, mutable copy so later deletions can remove rows.
         */
        public String loadReports(String... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            // Cutoff in seconds: with the clock at 1,000,000,000 s and a 7-day interval, 7 × 86400
            // = 604,800, so 999,395,200 is passed to deleteOldRecords.
            ReportsActivity.this.getDataDBHelper().deleteOldRecords((int) (System.currentTimeMillis() / 1000 - ReportsActivity.this.getSettingManager().getClearIntervalDays() * 86400));
            ReportsActivity reportsActivity = ReportsActivity.this;
            ArrayList<DeviceReport> allReports = reportsActivity.getDataDBHelper().getReportsGroupedByName();
            Intrinsics.checkNotNullExpressionValue(allReports, "getReportsGroupedByName(...)");
            reportsActivity.reports = CollectionsKt.toMutableList(CollectionsKt.sortedWith(allReports, new ReportNameComparator()));
            return null;
        }

        public void onLoadFinished(String str) {
            ReportsAdapter reportsAdapter;
            super.onPostExecute(str);
            this.progressDialog.dismiss();
            List list = ReportsActivity.this.reports;
            Intrinsics.checkNotNull(list);
            // The empty view shows only when no reports were found.
            if (list.isEmpty()) {
                TextView textView = ReportsActivity.this.emptyView;
                Intrinsics.checkNotNull(textView);
                textView.setVisibility(View.VISIBLE);
            } else {
                TextView textView2 = ReportsActivity.this.emptyView;
                Intrinsics.checkNotNull(textView2);
                textView2.setVisibility(View.GONE);
            }
            ListView listView = ReportsActivity.this.listView;
            Intrinsics.checkNotNull(listView);
            // The first load creates the adapter around reports. Later loads give the new list to
            // the existing adapter and refresh it, so the same adapter instance stays on the list
            // view.
            if (listView.getAdapter() == null) {
                ReportsAdapter reportsAdapter2 = new ReportsAdapter(ReportsActivity.this.reports, true, ReportsActivity.this);
                ListView listView2 = ReportsActivity.this.listView;
                Intrinsics.checkNotNull(listView2);
                listView2.setAdapter((ListAdapter) reportsAdapter2);
                return;
            }
            ListView listView3 = ReportsActivity.this.listView;
            Intrinsics.checkNotNull(listView3);
            ListAdapter adapter = listView3.getAdapter();
            if (adapter instanceof ReportsAdapter) {
                reportsAdapter = (ReportsAdapter) adapter;
            } else {
                reportsAdapter = null;
            }
            if (reportsAdapter != null) {
                reportsAdapter.reports = ReportsActivity.this.reports;
                reportsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public String doInBackground(String... params) {
            return loadReports(params);
        }

        @Override
        public void onPostExecute(String result) {
            onLoadFinished(result);
        }
    }

    /**
     * Deletes the reports in deviceReports behind a non-cancelable progress dialog, then reloads.
     */
    public final class DeleteReportsTask extends AsyncTask<String, Void, String> {
        public final ProgressDialog progressDialog;

        public DeleteReportsTask() {
            this.progressDialog = new ProgressDialog(ReportsActivity.this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.setMessage(ReportsActivity.this.getString(StringIds.deleteing));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        /**
         * For each selected report: clear its cached timestamps, delete it from the database by
         * name, then remove its row on the main thread.
         */
        public String deleteReports(String... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            ArrayList arrayList = ReportsActivity.this.deviceReports;
            Intrinsics.checkNotNull(arrayList);
            int size = arrayList.size();
            int i7 = 0;
            while (i7 < size) {
                ArrayList arrayList2 = ReportsActivity.this.deviceReports;
                Intrinsics.checkNotNull(arrayList2);
                Object obj = arrayList2.get(i7);
                Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
                DeviceReport deviceReport = (DeviceReport) obj;
                // drop the cached entries keyed by the device index, stepping by 10000000
                try {
                    for (int i8 = 0; i8 < 6; i8++) {
                        // With deviceId 7 the keys are 7, 10000007, 20000007 and so on up to
                        // 50000007. Failures are ignored so the database delete still runs.
                        SensorDatabase.lastTimestamps.delete(deviceReport.deviceId + (10000000 * i8));
                    }
                } catch (Exception unused) {
                }
                ReportsActivity.this.getDataDBHelper().deleteReport(deviceReport.name);
                // List and adapter changes are posted to the main thread because this loop runs in
                // the background.
                ReportsActivity.this.runOnUiThread(() -> {
                    List list = ReportsActivity.this.reports;
                    Intrinsics.checkNotNull(list);
                    list.remove(deviceReport);
                    ListAdapter adapter = ReportsActivity.this.listView != null ? ReportsActivity.this.listView.getAdapter() : null;
                    if (adapter instanceof ReportsAdapter) {
                        ((ReportsAdapter) adapter).notifyDataSetChanged();
                    }
                });
                i7++;
            }
            return null;
        }

        /**
         * A full reload afterwards re-reads the database so the list matches what remains.
         */
        public void onDeleteFinished(String str) {
            super.onPostExecute(str);
            this.progressDialog.dismiss();
            new LoadReportsTask().execute(new String[0]);
        }

        @Override
        public String doInBackground(String... params) {
            return deleteReports(params);
        }

        @Override
        public void onPostExecute(String result) {
            onDeleteFinished(result);
        }
    }
}
