/*
 * Lets the user edit up to three SMS phone numbers and three e-mail addresses held by the
 * recipient store, and send a test SMS to any of the numbers. onCreate reads both lists from the
 * store into the six fields. The save button checks every field and writes both lists back before
 * closing. Each test button checks its own field, then sendTestSms either explains the missing SMS
 * permission in a dialog or hands the text to sendSms. The store is created in onCreate and shut
 * down in onDestroy, and the SMS section is hidden on devices without telephony.
 */
package pl.draterel.store_logger.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import unnamed.AlarmNotifier;
import androidx.appcompat.app.AlertDialog;
import pl.draterel.store_logger.R;
import unnamed.AppUtils;
import unnamed.LoggerBaseActivity;
import androidx.core.content.ContextCompat;
import unnamed.SettingsManager;
import unnamed.StringIds;
import unnamed.ViewIds;

public class ReciversActivity extends LoggerBaseActivity {
    /**
     * Bound in onCreate; the test buttons and saveRecipients read these fields directly, so clicks
     * depend on onCreate having run.
     */
    public EditText phoneEdit1, phoneEdit2, phoneEdit3;
    public EditText emailEdit1, emailEdit2, emailEdit3;
    /**
     * Source and sink for both receiver lists, addressed by type 0 for SMS and 1 for e-mail;
     * released in onDestroy.
     */
    public AlarmNotifier recipientStore;

    /**
     * Handed to the recipient store when it is created in onCreate.
     */
    public SettingsManager settingManager;

    /**
     * Accepts an optional leading plus and then 7 to 15 digits, nothing else: "+1234567" passes,
     * "123 4567" fails on the space and "123456" fails with only six digits. No trimming happens
     * here, so spaces at either end make a number invalid.
     */
    public static boolean isValidPhone(String phone) {
        return phone.matches("^\\+?[0-9]{7,15}$");
    }

    /**
     * Trims before checking, so a number typed with surrounding spaces still gets its test SMS. On
     * failure the field shows the error and takes focus, and nothing is sent.
     */
    private void onTestSms1Click(View view) {
        String phone = phoneEdit1.getText().toString().trim();
        if (isValidPhone(phone)) {
            sendTestSms(phone);
        } else {
            phoneEdit1.setError(getString(StringIds.wrong_number));
            phoneEdit1.requestFocus();
        }
    }

    /**
     * An empty field counts as valid, so an address slot may be left blank; otherwise the platform
     * e-mail pattern must match the whole text.
     */
    public final boolean isValidEmail(String email) {
        return TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Same empty-is-allowed rule for phone slots, used only when saving.
     */
    public final boolean isEmptyOrValidPhone(String phone) {
        return TextUtils.isEmpty(phone) || isValidPhone(phone);
    }

    public final void onSaveClick(View view) {
        saveRecipients();
    }

    /**
     * Same flow as the first test button, for the second phone field.
     */
    public final void onTestSms2Click(View view) {
        String phone = phoneEdit2.getText().toString().trim();
        if (isValidPhone(phone)) {
            sendTestSms(phone);
        } else {
            phoneEdit2.setError(getString(StringIds.wrong_number));
            phoneEdit2.requestFocus();
        }
    }

    /**
     * Same flow again, for the third phone field.
     */
    public final void onTestSms3Click(View view) {
        String phone = phoneEdit3.getText().toString().trim();
        if (isValidPhone(phone)) {
            sendTestSms(phone);
        } else {
            phoneEdit3.setError(getString(StringIds.wrong_number));
            phoneEdit3.requestFocus();
        }
    }

    /**
     * Positive-button callback of the permission dialog: opens the system details screen for this
     * package, where SMS permission can be granted by hand. The new-task flag starts that screen
     * as its own task.
     */
    public final void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Checks all six fields before writing anything, so one bad value saves nothing. Phones are
     * tested untrimmed here, unlike in the test buttons. Every failing field gets its error, and
     * since each one calls requestFocus in turn, focus ends on the last failing field: with phone
     * 2 and e-mail 1 invalid, e-mail 1 holds focus.
     */
    public final void saveRecipients() {
        boolean hasError = false;

        if (!isEmptyOrValidPhone(phoneEdit1.getText().toString())) {
            phoneEdit1.setError(getString(StringIds.wrong_number));
            phoneEdit1.requestFocus();
            hasError = true;
        }

        if (!isEmptyOrValidPhone(phoneEdit2.getText().toString())) {
            phoneEdit2.setError(getString(StringIds.wrong_number));
            phoneEdit2.requestFocus();
            hasError = true;
        }

        if (!isEmptyOrValidPhone(phoneEdit3.getText().toString())) {
            phoneEdit3.setError(getString(StringIds.wrong_number));
            phoneEdit3.requestFocus();
            hasError = true;
        }

        if (!isValidEmail(emailEdit1.getText().toString())) {
            emailEdit1.setError(getString(StringIds.wrong_email));
            emailEdit1.requestFocus();
            hasError = true;
        }

        if (!isValidEmail(emailEdit2.getText().toString())) {
            emailEdit2.setError(getString(StringIds.wrong_email));
            emailEdit2.requestFocus();
            hasError = true;
        }

        if (!isValidEmail(emailEdit3.getText().toString())) {
            emailEdit3.setError(getString(StringIds.wrong_email));
            emailEdit3.requestFocus();
            hasError = true;
        }

        // Stays on screen so the user can correct the marked fields.
        if (hasError) {
            return;
        }

        // Slots keep their positions, blanks included, so an empty second number stays in slot 1
        // and reloads into the second field.
        String[] receiversSms = new String[]{
                phoneEdit1.getText().toString(),
                phoneEdit2.getText().toString(),
                phoneEdit3.getText().toString()
        };
        // type 0: SMS receivers
        recipientStore.saveReceivers(receiversSms, 0);

        String[] receiversEmail = new String[]{
                emailEdit1.getText().toString(),
                emailEdit2.getText().toString(),
                emailEdit3.getText().toString()
        };
        // type 1: e-mail receivers
        recipientStore.saveReceivers(receiversEmail, 1);

        // Closes only once both lists have been written.
        finish();
    }

    /**
     * Sends message to phoneNumber and reports the outcome by toast. Without SEND_SMS it returns
     * before showing anything. The loader shown here is dismissed only by the result receiver.
     */
    public final void sendSms(String phoneNumber, String message) {
        if (!AppUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
            return;
        }
        // Action shared by the receiver's filter and every sent intent, which is how send results
        // reach the receiver.
        String SENT = "SMS_SENT";
        showLoader(getString(StringIds.sms_is_sending), null, null);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterReceiver(this);
                // RESULT_OK from the sent intent counts as success; any other result code is shown
                // as a failure toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        dismissLoader();
                        Toast.makeText(context, "SMS został wysłany.", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        dismissLoader();
                        Toast.makeText(context, "Błąd wysyłki SMS!", Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        };

        // Registered before sending so the send result is not delivered with no receiver in place.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(SENT), Context.RECEIVER_EXPORTED);

        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the text into parts that each fit one SMS. One sent intent is added
        // per part, but the receiver unregisters itself on the first result.
        ArrayList<String> parts = smsManager.divideMessage(message);

        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        // One sent intent for each part the message was split into: a two-part message gets two.
        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(PendingIntent.getBroadcast(this, 0,
                    new Intent(SENT), AppUtils.getPendingIntentFlags()));
        }

        // Nothing is sent for an empty number.
        if (!TextUtils.isEmpty(phoneNumber)) {
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
        }
    }

    /**
     * When the device has telephony but lacks SEND_SMS, shows a dialog about the missing
     * permission with a shortcut to app settings instead of sending. Otherwise it goes straight to
     * sendSms, which checks the permission again.
     */
    public final void sendTestSms(String phoneNumber) {
        String messageStr = "SMS testowy";
        String restrictedMsg = "";
        // From Android 13 on, a note about restricted permissions is appended to the dialog text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            restrictedMsg = getString(StringIds.restricted_permission);
        }

        // Parsed as HTML so the string resources can carry line breaks and links.
        Spanned message = Html.fromHtml(getString(StringIds.alert_sms_permission) + "<br><br>" + restrictedMsg, Html.FROM_HTML_MODE_LEGACY);
        if (AppUtils.hasTelephony(this) && !AppUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
            TextView messageView = (TextView) new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setNegativeButton(getString(StringIds.cancel), (dlg, which) -> {
                    })
                    .setPositiveButton(getString(StringIds.go_to_settings), (dlg, which) -> openAppSettings(dlg, which))
                    .show()
                    .findViewById(android.R.id.message);

            // Making links in the message clickable needs the dialog's own text view, which exists
            // only after show(); a null lookup is skipped.
            if (messageView != null) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            sendSms(phoneNumber, messageStr);
        }
    }

    /**
     * Adds keyboard hiding and the slide-out transition to every finish() call, from saving and
     * from the home button alike.
     */
    @Override
    public void finish() {
        super.finish();
        AppUtils.hideKeyboard(this);
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recivers);

        // Home-as-up makes the toolbar arrow reach onOptionsItemSelected as the home item.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        recipientStore = new AlarmNotifier(this, settingManager);

        // Lists shorter than three leave the remaining fields empty; entries past the third are
        // not shown.
        String[] smsRecivers = recipientStore.getReceivers(0);
        phoneEdit1 = findViewById(ViewIds.editTextSMS1);
        phoneEdit2 = findViewById(ViewIds.editTextSMS2);
        phoneEdit3 = findViewById(ViewIds.editTextSMS3);

        if (smsRecivers.length > 0) {
            phoneEdit1.setText(smsRecivers[0]);
        }
        if (smsRecivers.length > 1) {
            phoneEdit2.setText(smsRecivers[1]);
        }
        if (smsRecivers.length > 2) {
            phoneEdit3.setText(smsRecivers[2]);
        }

        String[] emailReceivers = recipientStore.getReceivers(1);
        emailEdit1 = findViewById(ViewIds.editTextEmail1);
        emailEdit2 = findViewById(ViewIds.editTextEmail2);
        emailEdit3 = findViewById(ViewIds.editTextEmail3);

        if (emailReceivers.length > 0) {
            emailEdit1.setText(emailReceivers[0]);
        }
        if (emailReceivers.length > 1) {
            emailEdit2.setText(emailReceivers[1]);
        }
        if (emailReceivers.length > 2) {
            emailEdit3.setText(emailReceivers[2]);
        }

        // Without telephony the whole SMS section is hidden.
        if (!AppUtils.hasTelephony(this)) {
            findViewById(ViewIds.cardSMS).setVisibility(View.GONE);
        }

        Button buttonSave = findViewById(ViewIds.buttonReceiverSave);
        buttonSave.setOnClickListener(v -> onSaveClick(v));

        findViewById(ViewIds.buttonTestSMS1).setOnClickListener(v -> onTestSms1Click(v));
        findViewById(ViewIds.buttonTestSMS2).setOnClickListener(v -> onTestSms2Click(v));
        findViewById(ViewIds.buttonTestSMS3).setOnClickListener(v -> onTestSms3Click(v));
    }

    /**
     * Releases the recipient store created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        recipientStore.shutdown();
    }
}
