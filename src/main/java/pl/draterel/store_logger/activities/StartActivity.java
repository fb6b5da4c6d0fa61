/*
 * Start screen with buttons that open the main screen, help pages, contact and privacy screens, or
 * shut the logger down. Closing sends a stop command to StoreDataService and finishes. It first
 * asks for confirmation when MainActivity.currentStatus reports a run in progress. The screen also
 * finishes itself when a close-logger local broadcast arrives; that receiver is registered in
 * onCreate and removed in onDestroy.
 */
package pl.draterel.store_logger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.MessageDialog;
import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.AppUtils;
import unnamed.DialogCallback;
import unnamed.StringIds;
import unnamed.ViewIds;

public class StartActivity extends AppCompatActivity {
    /**
     * Finishes this screen on any close-logger broadcast.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StartActivity.this.finish();
        }
    };

    /**
     * With a run active, stopping waits for the positive answer, and the return keeps the service
     * running until then. With no status or no run, the service stops at once.
     */
    public void onClickClose(View view) {
        if (MainActivity.currentStatus != null && MainActivity.currentStatus.running) {
            new MessageDialog(new DialogCallback() {
                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onPositive() {
                    StartActivity.this.stopDataService();
                }
            }, getString(StringIds.dialog_registration_in_progress), getString(StringIds.cancel), getString(StringIds.end_app))
                    .show(getSupportFragmentManager(), "Dialog");
            return;
        }
        stopDataService();
    }

    public void onClickContact(View view) {
        startActivity(new Intent(this, ContactActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    /**
     * HelpActivity gets a title and the name of the HTML page to show; onClickPrivacy follows the
     * same pattern.
     */
    public void onClickInfo(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(StringIds.main_about_app));
        intent.putExtra("file", "about_app.html");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickInstruction(View view) {
        startActivity(new Intent(this, HelpListActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickPrivacy(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title", getString(StringIds.main_privacy_policy));
        intent.putExtra("file", "privacy.html");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    public void onClickStart(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this screen and the rest of the task, so back
        // from the main screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_start);
        // Formatted in the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        TextView textView = findViewById(ViewIds.textViewStartVersion);
        // version followed by the build time
        textView.setText(AppUtils.getAppVersion(this) + " (" + simpleDateFormat.format(new Date(1762335386596L)) + ")");
        // Registered through the application context, the same context used to unregister in
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.closeReceiver, new IntentFilter("close-logger"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.closeReceiver);
    }

    /**
     * The stop request goes through startService with command stop, and the screen finishes
     * without waiting for the service.
     */
    public final void stopDataService() {
        Intent intent = new Intent(this, StoreDataService.class);
        intent.putExtra("command", "stop");
        startService(intent);
        finish();
    }
}
