/*
 * An Android settings screen that loads stored settings into a form, tracks edits, and decides on
 * exit whether to save, discard or keep editing. applySettingsToForm copies a SettingsManager into
 * the widgets, and readFormIntoSettings copies the widgets back into one. Every watched field
 * calls updateSaveButtonVisibility, which reads the form into a scratch copy and compares it with
 * a baseline copy to show or hide the save bar. The overridden finish uses that same comparison,
 * and the exitConfirmed flag, to decide between closing and asking about unsaved changes. The
 * screen also exports the form as a shared JSON file, imports one through a file picker, manages a
 * password, and sends a test email over SMTP on a background thread with a 30-second timeout.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import com.sun.mail.smtp.SMTPTransport

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Date
import java.util.Locale
import java.util.Properties

import javax.inject.Inject
import javax.mail.AuthenticationFailedException
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import unnamed.AlarmNotifier
import pl.draterel.store_logger.R
import pl.draterel.store_logger.dialogs.InputTextDialog
import pl.draterel.store_logger.dialogs.MessageDialog
import pl.draterel.store_logger.dialogs.PassDialog
import unnamed.AppUtils
import unnamed.DialogCallback
import unnamed.EditTextUtils
import unnamed.Logger
import unnamed.MessageDialogs
import unnamed.PasswordManager
import unnamed.SensorDatabase
import unnamed.SettingsBinding
import unnamed.SettingsManager
import unnamed.StringIds
import unnamed.ViewIds

/**
 * The activity implements the text, spinner and checkbox listener interfaces itself, so one
 * instance is registered on every form field and each callback leads to
 * updateSaveButtonVisibility.
 */
@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity(), TextWatcher,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener {


    /**
     * Injected by Hilt. It is used only by saveSettings to delete records older than the retention
     * period.
     */
    @Inject
    lateinit var dataDBHelper: SensorDatabase
    /**
     * Baseline for change detection. This class never writes to it, so the form is always compared
     * with this instance as it was when first accessed.
     */
    private val savedSettings: SettingsManager by lazy { SettingsManager(this) }


    /**
     * Scratch copy that is overwritten from the form on every change check. It is never saved.
     */
    private val currentSettings: SettingsManager by lazy { SettingsManager(this) }

    /**
     * Set in onCreateOptionsMenu and null until the menu exists, which is why every use goes
     * through a safe call.
     */
    private var passwordMenuItem: MenuItem? = null
    /**
     * True only when the form's name differs from the baseline name. saveSettings reads it to
     * decide whether to send the device name.
     */
    private var settingsChanged = false

    /**
     * The instance the form is first filled from in onCreate, and the only one that saveSettings
     * writes and persists.
     */
    @Inject
    lateinit var settingManager: SettingsManager
    /**
     * Gate for the overridden finish. Every path that should close without a prompt sets this to
     * true before calling finish.
     */
    private var exitConfirmed = false
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. Results are handled by importSettingsFromResult.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            importSettingsFromResult(result)
        }

    /**
     * Assigned in onCreate. Any access before that throws.
     */
    private lateinit var binding: SettingsBinding
    /**
     * Three-choice exit dialog. The positive choice validates, then saves and closes. The negative
     * choice closes without saving. The neutral choice leaves the activity open with the form
     * unchanged.
     */
    private fun showUnsavedChangesDialog() {
        MessageDialog(object : DialogCallback {
            override fun onPositive() {
                // On invalid input the dialog's action ends here and the screen stays open;
                // validateInput has already shown an error or toast.
                if (!validateInput()) return
                saveSettings()
                // The flag is set before finish so the override closes at once instead of
                // reopening this dialog.
                exitConfirmed = true
                finish()
            }
            override fun onNegative() {
                exitConfirmed = true
                finish()
            }
            override fun onNeutral() {
                // Nothing happens on cancel
            }
        }, getString(StringIds.dialog_change_settings), getString(StringIds.no), getString(StringIds.yes)).show(
            supportFragmentManager,
            "Dialog"
        )
    }
    /**
     * Returns false at the first problem found. The name is required. The LBX address and port are
     * checked only when either field has text or the data-from-LBX box is ticked.
     */
    private fun validateInput(): Boolean {
        // Value written back into the port field whenever the port is rejected.
        val defaultPort = 19522
        AppUtils.hideKeyboard(this)
        if (binding.nameEditText.text.isNullOrEmpty()) {
            binding.nameEditText.error = getString(StringIds.error_empty_name)
            binding.nameEditText.requestFocus()
            return false
        }
        val ip = EditTextUtils.getText(binding.lbxIpEditText)
        val portStr = EditTextUtils.getText(binding.lbxPortEditText)
        // The LBX connection is optional: with both fields empty and the box unticked, for example
        // "" and "", input is accepted at once.
        if (ip.isEmpty() && portStr.isEmpty() && !binding.checkBoxDataFromLbx.isChecked) return true
        if (!Patterns.IP_ADDRESS.matcher(ip).matches()
            && !Patterns.WEB_URL.matcher(ip).matches()
        ) {
            Toast.makeText(this, getString(StringIds.error_ip2), Toast.LENGTH_SHORT).show()
            return false
        }
        // Validate port
        if (ip.isNotEmpty()) {
            // An empty or non-numeric port, such as "abc", throws here. The field is then reset to
            // 19522 and the method returns false.
            val port = try {
                portStr.toInt()
            } catch (e: NumberFormatException) {
                binding.lbxPortEditText.setText(defaultPort.toString())
                Toast.makeText(this, getString(StringIds.error_port_number, defaultPort), Toast.LENGTH_SHORT).show()
                return false
            }
            // Ports outside 1 to 65535 are rejected. For example, 70000 is reset to 19522.
            if (port < 1 || port > 65535) {
                binding.lbxPortEditText.setText(defaultPort.toString())
                Toast.makeText(this, getString(StringIds.error_port_number, defaultPort), Toast.LENGTH_SHORT).show()
                return false
            }
        }
        return true
    }
    /**
     * Acts only on RESULT_OK with a content URI; a cancelled picker is ignored. The file is read
     * whole as text and parsed into a separate SettingsManager. On success only the form is
     * filled, so nothing is persisted until the user saves.
     */
    private fun importSettingsFromResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK && result.data?.data != null) {
            try {
                // If the resolver returns no stream, the safe call skips the block and nothing is
                // shown. Both readers are closed by use.
                contentResolver.openInputStream(result.data!!.data!!)?.use { `is` ->
                    InputStreamReader(`is`).use { isr ->
                        val json = isr.readText()
                        val prefs = SettingsManager(this)
                        if (prefs.importFromJson(json)) {
                            // Filling the form fires the registered listeners, so the save bar
                            // reflects any difference between the imported values and the
                            // baseline.
                            applySettingsToForm(prefs)
                        } else {
                            MessageDialogs.show(
                                this,
                                getString(StringIds.error),
                                getString(StringIds.invalid_settings)
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Read and parse errors are printed and reported to the user.
                e.printStackTrace()
                MessageDialogs.show(
                    this,
                    getString(StringIds.error),
                    getString(StringIds.invalid_settings)
                )
            }
        }
    }
    /**
     * Returns whether the form differs from the baseline, using SettingsManager's equality. finish
     * relies on this return value, and every listener calls this method to refresh the save bar.
     */
    private fun updateSaveButtonVisibility():Boolean{
        readFormIntoSettings(currentSettings)
        val changed=currentSettings != savedSettings
        // Only the name is tracked here. Editing only the email port, for example, shows the save
        // bar but leaves settingsChanged false.
        settingsChanged=!TextUtils.equals(currentSettings.name, savedSettings.name)
        binding.linearSave.visibility = if (changed) View.VISIBLE else View.GONE
        return changed
    }
    /**
     * Callback for the recipient dialog. An address that fails the email pattern only shows a
     * toast, and no send is attempted.
     */
    private fun onTestEmailEntered(email: String) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getString(StringIds.email_not_valid), Toast.LENGTH_SHORT).show()
        } else {
            sendTestEmail(email)
        }
    }
    /**
     * Runs the provider check on the server field first, then asks for a recipient.
     */
    private fun onTestEmailClick() {
        if (!isProviderSupported(EditTextUtils.getText(binding.emailServerEditText))) return
        requestTestEmail()
    }
    /**
     * The second child (index 1) of the recording-type group shows the points group and its label;
     * any other selection hides them.
     */
    private fun onRecipientTypeChanged(group: RadioGroup, checkedId: Int) {
        val selectedId = group.findViewById<View>(checkedId)
        val idx = group.indexOfChild(selectedId)
        val showPoints=idx == 1
        binding.radioGroupPoints.visibility=  if (showPoints) View.VISIBLE else View.GONE
        binding.textViewPoints.visibility= if (showPoints) View.VISIBLE else View.GONE
        updateSaveButtonVisibility()
    }
    private fun onPointsTypeChanged(group: RadioGroup, checkedId: Int) {
        updateSaveButtonVisibility()

    }
    /**
     * Discards edits: the flag makes finish close without comparing or prompting.
     */
    private fun onCancelClick() {
        exitConfirmed=true
        finish()
    }
    /**
     * The save button does not save directly. After the provider check it opens the exit dialog,
     * whose positive choice validates and saves.
     */
    private fun onExitClick() {
            if (!isProviderSupported(EditTextUtils.getText(binding.emailServerEditText))) return
            showUnsavedChangesDialog()
    }
    /**
     * Scrolls to the bottom of the scroll view, where the email section is reached.
     */
    private fun scrollToEmailSection() {
        binding.scrollViewSettings.fullScroll(View.FOCUS_DOWN)
    }
    private fun onShareClick() {
        exportSettingsFile()
    }
    private fun onImportClick() {
        onImportSettingsClick()
    }
    /**
     * The parameter receives the server field text. A case-insensitive substring match on
     * "outlook", "hotmail" or "live" rejects it with an information dialog. For example,
     * "smtp.live.com" returns false and "smtp.gmail.com" returns true.
     */
    private fun isProviderSupported(email: String): Boolean {
        if (email.lowercase(Locale.ROOT).contains("outlook") ||
            email.lowercase(Locale.ROOT).contains("hotmail") ||
            email.lowercase(Locale.ROOT).contains("live")) {
            MessageDialog(EmptyDialogListener(),getString(StringIds.dialog_email_not_supported),null,getString(StringIds.ok))
                .show(supportFragmentManager, "Dialog")
            return false
        }
        return true
    }
    /**
     * Exports the current form, not the persisted settings. The JSON is written to
     * filesDir/temp/sl_settings.json, overwriting any earlier export, and is shared as a one-item
     * stream list through a FileProvider content URI.
     */
    private fun exportSettingsFile(){
        val sm = SettingsManager(this)
        readFormIntoSettings(sm)
        val shareIntent = Intent()
        val json = sm.exportToJson()
        // The file must lie under a path that the provider with this authority exposes.
        File(filesDir, "temp").mkdirs()
        // File(parent, child) resolves the leading slash under filesDir, so this is the same temp
        // directory created above.
        val file = File(filesDir, "/temp/sl_settings.json")
        // close flushes the writer, so the file is complete before its URI is handed out.
        val fw = FileWriter(file)
        fw.write(json)
        fw.close()
        val uris = ArrayList<Uri?>()
        uris.add(
            FileProvider.getUriForFile(
                applicationContext,
                "pl.draterel.store_logger.provider",
                file
            )
        )
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "*/*"
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // The chooser is started in a coroutine on the main dispatcher, which queues it instead of
        // starting it inline.
        MainScope().launch {
            startActivity(Intent.createChooser(shareIntent, getString(StringIds.save)))
        }
    }
    /**
     * Enables or disables every descendant depth-first, but not the group passed in. A null group
     * counts as having no children, so nothing changes.
     */
    private fun setChildrenEnabled(enabled: Boolean, view: ViewGroup?) {
        val childCount = view?.childCount ?: 0
        for (i in 0 until childCount) {
            val child = view?.getChildAt(i)
            child?.isEnabled = enabled
            if (child is ViewGroup) {
                setChildrenEnabled(enabled, child)
            }
        }
    }

    /**
     * Required by TextWatcher. Change handling happens only in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Any edit in any watched text field re-runs the comparison, including text set by code.
     */
    override fun afterTextChanged(s: Editable) {
        updateSaveButtonVisibility()
    }

    /**
     * Reverse of readFormIntoSettings. The retention days are shown only when clearing is enabled,
     * otherwise the field is emptied. Spinners and radio groups are selected by stored position:
     * recordingType 1, for example, checks the second child of the group.
     */
    private fun applySettingsToForm(sm: SettingsManager) {
        binding.nameEditText.setText(sm.name)
        val clear  = sm.clearEnable
        binding.clearCheckBox.isChecked=clear
        if(clear) {
            binding.limitEditText.setText(sm.clearDays.toString())
            EditTextUtils.findInputLayout(binding.limitEditText)?.isEnabled = true
        }else binding.limitEditText.setText("")
        binding.lbxIpEditText.setText(sm.ipLbx)
        binding.lbxPortEditText.setText(sm.portLbx)
        binding.proxyLoginEditText.setText(sm.proxyLogin)
        binding.proxyPasswordEditText.setText(sm.proxyPassword)
        binding.emailServerEditText.setText(sm.emailServer)
        binding.emailPortEditText.setText(sm.emailPort)
        binding.emailUserEditText.setText(sm.emailUser)
        binding.emailPasswordEditText.setText(sm.emailPassword)
        // Email security is stored as a position string. An empty value falls back to "0", the
        // first item, and "2" selects the third.
        val stringProto = if (TextUtils.isEmpty(sm.emailSecurity)) "0" else sm.emailSecurity
        binding.emailSecuritySpinner.setSelection(stringProto!!.toInt())
        binding.spinnerTLS.setSelection(sm.emailTlsVersion)
        binding.radioGroupReqType.check(binding.radioGroupReqType.getChildAt(sm.recordingType).id)
        // The points selection is applied only when a child exists at the stored index and that
        // child has an id.
        val view = binding.radioGroupPoints.getChildAt(sm.pointsForSensor)
        if (view != null) {
            val checked = view.id
            if (checked != View.NO_ID) binding.radioGroupPoints.check(checked)
        }
        binding.checkBoxDataFromLbx.isChecked = sm.dataFromLbx == 1
        binding.checkBoxNearby.isChecked = sm.hideNearby == 1
        binding.autoSearchCheckBox.isChecked = sm.autoSearch == 1
    }

    /**
     * Copies every widget into the given instance without validating. Flags are stored as 1 or 0,
     * and spinner and radio choices are stored as positions.
     */
    private fun readFormIntoSettings(sm: SettingsManager) {
        sm.name = EditTextUtils.getText(binding.nameEditText)
        sm.clearEnable = binding.clearCheckBox.isChecked
        // Empty or non-numeric days become -1.
        sm.clearDays = EditTextUtils.getText(binding.limitEditText).toIntOrNull() ?: -1
        sm.proxyLogin=EditTextUtils.getText(binding.proxyLoginEditText)
        sm.proxyPassword=EditTextUtils.getText(binding.proxyPasswordEditText)
        sm.ipLbx=EditTextUtils.getText(binding.lbxIpEditText)
        sm.portLbx=EditTextUtils.getText(binding.lbxPortEditText)
        sm.emailServer = EditTextUtils.getText(binding.emailServerEditText)
        sm.emailPort = EditTextUtils.getText(binding.emailPortEditText)
        sm.emailUser = EditTextUtils.getText(binding.emailUserEditText)
        sm.emailPassword = EditTextUtils.getText(binding.emailPasswordEditText)
        sm.emailSecurity = "${binding.emailSecuritySpinner.selectedItemPosition}"
        sm.emailTlsVersion = binding.spinnerTLS.selectedItemPosition
        // The device id is attached on every read, so saved settings and exported files both carry
        // it.
        sm.setGuid(AppUtils.getOrCreateDeviceId(this))
        val reqId = binding.radioGroupReqType.findViewById<View>(binding.radioGroupReqType.checkedRadioButtonId)
        sm.recordingType=binding.radioGroupReqType.indexOfChild(reqId)
        val pointId = binding.radioGroupPoints.findViewById<View>(binding.radioGroupPoints.checkedRadioButtonId)
        sm.pointsForSensor=binding.radioGroupPoints.indexOfChild(pointId)
        sm.dataFromLbx=if(binding.checkBoxDataFromLbx.isChecked)1 else 0
        sm.hideNearby=if(binding.checkBoxNearby.isChecked)1 else 0
        sm.autoSearch=if(binding.autoSearchCheckBox.isChecked)1 else 0
        // Clearing is stored as disabled whenever the days are not positive. For example, a ticked
        // box with "0" or an empty field is saved as off.
        if(sm.clearDays<=0)sm.clearEnable = false
    }

    /**
     * Store the form into the injected settings and drop data older than the retention period
     */
    private fun saveSettings() {
        // The device name is sent before persisting, and only when the name itself changed.
        if (settingsChanged) {
            MainActivity.sendDeviceName(this, EditTextUtils.getText(binding.nameEditText))
        }
        readFormIntoSettings(settingManager)
        settingManager.save()
        // The cutoff is in epoch seconds: now minus the interval times 86400. For example, a
        // 30-day interval cuts 2,592,000 seconds before the current time.
        dataDBHelper.deleteOldRecords((System.currentTimeMillis() / 1000 - settingManager.getClearIntervalDays() * 86400).toInt())
    }

    /**
     * The binding must be inflated before any widget is touched. The radio group listeners are
     * attached before the form is filled, so the fill can run onRecipientTypeChanged. Text,
     * spinner and checkbox listeners are attached after the fill.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        binding.buttonEmailTest.setOnClickListener {
            onTestEmailClick()
        }
        binding.radioGroupReqType.setOnCheckedChangeListener { group, checkedId ->
            onRecipientTypeChanged(
                group,
                checkedId
            )
        }
        binding.radioGroupPoints.setOnCheckedChangeListener { group, checkedId ->
            onPointsTypeChanged(
                group,
                checkedId
            )
        }
        binding.linearExport.visibility=View.VISIBLE
        applySettingsToForm(settingManager)
        binding.buttonSettingsCancel.setOnClickListener { onCancelClick() }
        binding.buttonSettingSave.setOnClickListener { onExitClick() }
        // Limits the device name to 31 characters.
        binding.nameEditText.filters= arrayOf<InputFilter>(InputFilter.LengthFilter(31))
        binding.checkBoxDataFromLbx.setOnCheckedChangeListener(this)
        binding.nameEditText.addTextChangedListener(this)
        binding.lbxIpEditText.addTextChangedListener(this)
        binding.lbxPortEditText.addTextChangedListener(this)
        binding.proxyLoginEditText.addTextChangedListener(this)
        binding.proxyPasswordEditText.addTextChangedListener(this)
        binding.emailServerEditText.addTextChangedListener(this)
        binding.emailPortEditText.addTextChangedListener(this)
        binding.emailUserEditText.addTextChangedListener(this)
        binding.emailPasswordEditText.addTextChangedListener(this)
        binding.limitEditText.addTextChangedListener(this)
        binding.emailSecuritySpinner.onItemSelectedListener=this
        binding.spinnerTLS.onItemSelectedListener=this
        binding.checkBoxNearby.setOnCheckedChangeListener(this)
        binding.autoSearchCheckBox.setOnCheckedChangeListener(this)
        binding.clearCheckBox.setOnCheckedChangeListener(this)
        // When the status is missing it counts as not running. While running, the sensor and LBX
        // cards are dimmed and all their controls are disabled.
        if (MainActivity.currentStatus?.running==true) {
            binding.cardViewSensorSettings.alpha = 0.5f
            binding.cardViewLBXSettings.alpha = 0.5f
            setChildrenEnabled(false, binding.cardViewLBXSettings)
            setChildrenEnabled(false, binding.cardViewSensorSettings)
        }
        // The optional "showEmail" extra scrolls to the email section. The scroll is posted so it
        // runs after the views are laid out.
        val showEmail = intent.getBooleanExtra("showEmail", false)
        if (showEmail) {
            binding.scrollViewSettings.post { scrollToEmailSection() }
        }
        // These controls are always hidden here, but applySettingsToForm and readFormIntoSettings
        // still read and write their values.
        binding.checkBoxNearby.visibility=View.GONE
        binding.radioGroupPoints.visibility=View.GONE
        binding.textViewRecType.visibility=View.GONE
        binding.textViewPoints.visibility=View.GONE
        binding.radioGroupReqType.visibility=View.GONE
        binding.checkBoxDataFromLbx.visibility=View.GONE
        binding.radioGroupReqType.visibility=View.GONE
        binding.textViewRecType.visibility=View.GONE
        binding.buttonSettingExport.setOnClickListener{onShareClick()}
        binding.buttonSettingsImport.setOnClickListener{onImportClick()}
    }
    /**
     * The first menu item is treated as the password action and shows the lock icon when a
     * password is already stored.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        passwordMenuItem = menu.getItem(0)
        val passwordManager = PasswordManager(this)
        if (passwordManager.hasPassword()) passwordMenuItem?.setIcon(R.drawable.ic_lock)
        return true
    }
    /**
     * Shared by both spinners. The TLS version spinner is shown only when the security position is
     * not 0.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        updateSaveButtonVisibility()
        binding.spinnerTLS.visibility = if (binding.emailSecuritySpinner.selectedItemPosition != 0)  View.VISIBLE else View.GONE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * Home goes through the overridden finish, so unsaved changes still prompt.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == ViewIds.menu_action_password) {
            showPasswordDialog()
            return true
        } else if (itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With the flag set, the activity closes with a slide animation. Otherwise an unchanged form
     * sets the flag and calls finish once more, and a changed form opens the exit dialog.
     */
    override fun finish() {
        if(exitConfirmed) {
            super.finish()
            overridePendingTransition(
                R.anim.slide_from_left_to_center,
                R.anim.slide_from_center_to_right
            )
            return
        }
        if(!updateSaveButtonVisibility()) {
            exitConfirmed=true
            finish()
        }else showUnsavedChangesDialog()

    }
    /**
     * Uses the form's current values, not the saved ones. The send runs on a new thread, and the
     * outcome is posted to the main looper. The done flag is only read and written in main-thread
     * callbacks, so the first of success, failure or timeout shows its result and the later ones
     * are dropped.
     */
    private fun sendTestEmail(to: String) {
        showLoader(getString(StringIds.sending))
        val mHandlerResult = Handler(Looper.getMainLooper())
        val mHandlerTimeout = Handler(Looper.getMainLooper())
        var done = false
        val tr: Thread = object : Thread() {
            override fun run() {
                super.run()
                try {
                    // Security position 2 sets proposeSSP, position 1 sets proposeSTARTTLS, and
                    // position 0 sets neither.
                    val proposeSSP = binding.emailSecuritySpinner.selectedItemPosition == 2
                    val proposeSTARTTLS = binding.emailSecuritySpinner.selectedItemPosition == 1
                    val server = EditTextUtils.getText(binding.emailServerEditText)
                    val port = EditTextUtils.getText(binding.emailPortEditText)
                    var tls: String = "TLSv1.1"
                    // TLS spinner positions 0, 1 and 2 map to versions 1.1, 1.2 and 1.3; any other
                    // position falls back to TLSv1.1.
                    tls = when (binding.spinnerTLS.selectedItemPosition) {
                        0 -> "TLSv1.1"
                        1 -> "TLSv1.2"
                        2 -> "TLSv1.3"
                        else -> "TLSv1.1"
                    }
                    val mEmailTo = to
                    val mEmailFrom = EditTextUtils.getText(binding.emailUserEditText)
                    val mPassword =  EditTextUtils.getText(binding.emailPasswordEditText)
                    val props: Properties = AlarmNotifier.buildMailProperties(
                        server,
                        port,
                        proposeSTARTTLS,
                        proposeSSP,
                        tls
                    )
                    val auth = SmtpAuthenticator(mEmailFrom, mPassword)
                    val session = Session.getInstance(props, auth)
                    val msg = MimeMessage(session)
                    val from = EditTextUtils.getText(binding.emailUserEditText)
                    var fromAddress = from
                    if (!from.contains(server) && !from.contains("@")) {
                        fromAddress += "@" + server
                    }
                    msg.setFrom(InternetAddress("Store-Logger <" + fromAddress + ">"))
                    msg.setRecipients(
                        Message.RecipientType.TO,
                        InternetAddress.parse(mEmailTo, false)
                    )
                    msg.subject = getString(StringIds.email_alarm_test)
                    msg.setText(getString(StringIds.settings_email_test))
                    msg.sentDate = Date()
                    // The transport is closed in the finally block whether connecting or sending
                    // succeeds or throws.
                    val transport = session.getTransport("smtp") as SMTPTransport
                    try {
                        transport.connect(EditTextUtils.getText(binding.emailServerEditText), mEmailFrom, mPassword)
                        transport.sendMessage(msg, msg.allRecipients)
                    } finally {
                        transport.close()
                    }
                    // If the timeout already fired, done is true and this success result is
                    // ignored.
                    mHandlerResult.post {
                        if (done) return@post
                        done = true
                        dismissLoader()
                        try {
                            Toast.makeText(
                                this@SettingsActivity,
                                getString(StringIds.alert_test_message_send),
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                    }
                    // Clears the pending timeout. The timeout uses its own handler, so removing
                    // everything from it cannot drop the result posted above.
                    mHandlerTimeout.removeCallbacksAndMessages(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Chooses the message shown to the user: an unresolved host gives the
                    // connection error, rejected credentials give the credentials error, and
                    // anything else gives the generic send error.
                    mHandlerResult.post {
                        if (done) return@post
                        done = true
                        try {
                            dismissLoader()
                            var s = getString(StringIds.dialog_send_test_error)
                            if (e.toString().contains("Host is unresolved")) {
                                s = getString(StringIds.error_internet_connection)
                            } else if (e is AuthenticationFailedException) {
                                s = getString(StringIds.smtp_wrong_credentials)
                            }
                            MessageDialog(null,s,null,getString(StringIds.ok))
                                .show(supportFragmentManager, "Dialog")
                        } catch (ex: Exception) {
                        }
                    }
                    mHandlerTimeout.removeCallbacksAndMessages(null)
                    Logger.error("[${javaClass.simpleName}] email ERROR --> $e")
                }
            }
        }
        tr.start()
        // After 30000 ms with no result, the loader is dismissed, the thread is interrupted and an
        // error is shown. A result arriving later is then dropped by done.
        mHandlerTimeout.postDelayed({
            if (done) return@postDelayed
            done = true
            dismissLoader()
            try {
                tr.interrupt()
                MessageDialogs.show(
                    this@SettingsActivity,
                    null,
                    getString(StringIds.send_email_error)
                )
            } catch (e: Exception) {

            }
        }, 30000)
    }

    /**
     * Hands the fixed user and password to the mail session whenever it asks for authentication.
     */
    private class SmtpAuthenticator(private val user: String, private val password: String) :
        Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication {
            return PasswordAuthentication(user, password)
        }
    }

    /**
     * Show password protection dialog
     */
    private fun showPasswordDialog() {
        // Both entries must be non-empty, at least 6 characters and equal, checked in that order.
        // For example, "abc12" is rejected for length before the two entries are compared. The
        // current password is passed to the dialog.
        val passwordManager = PasswordManager(this)
        val dialog = PassDialog(object : PassDialog.InputTextDialogListener {
            override fun onInputTextDialogSet(text: String, text2: String) {
                if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text2)) {
                    if (text.length < 6) {
                        Toast.makeText(
                            this@SettingsActivity,
                            getString(StringIds.alert_set_password_to_short),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    } else if (!TextUtils.equals(text, text2)) {
                        Toast.makeText(
                            this@SettingsActivity,
                            getString(StringIds.alert_set_password_not_equal),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    passwordManager.setPassword(text)
                    passwordMenuItem?.setIcon(R.drawable.ic_lock)
                    Toast.makeText(
                        this@SettingsActivity,
                        getString(StringIds.alert_set_password_set),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@SettingsActivity,
                        getString(StringIds.alert_set_password_empty),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Removing the password clears it and switches the menu icon to unlocked.
            override fun onPassDialogRemove() {
                Toast.makeText(
                    this@SettingsActivity,
                    getString(StringIds.alert_set_password_removed),
                    Toast.LENGTH_LONG
                ).show()
                passwordManager.removePassword()
                passwordMenuItem?.setIcon( R.drawable.ic_unlock)
            }
        }, passwordManager.password)
        dialog.show(supportFragmentManager, "PassDialog")
    }

    /**
     * Import settings from JSON file
     */
    private fun onImportSettingsClick() {
        // Import is refused while the status reports running.
        if (MainActivity.currentStatus?.running==true) {
            MessageDialogs.show(
                this,
                null,
                getString(StringIds.stop_to_import)
            )
            return
        }
        // Asks for a JSON document. The chosen file is handled by importSettingsFromResult.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "application/json"
        filePickerLauncher.launch(intent)
    }

    /**
     * Request email address for test and perform test send
     */
    private fun requestTestEmail() {
        // All four email fields must be filled before the recipient dialog opens; otherwise only a
        // snackbar is shown.
        if (TextUtils.isEmpty(EditTextUtils.getText(binding.emailServerEditText)) ||
            TextUtils.isEmpty(EditTextUtils.getText(binding.emailPortEditText)) ||
            TextUtils.isEmpty(EditTextUtils.getText(binding.emailUserEditText)) ||
            TextUtils.isEmpty(EditTextUtils.getText(binding.emailPasswordEditText))
        ) {
            AppUtils.showSnackbar(this, binding.root, StringIds.alert_fill_data)
            return
        }
        InputTextDialog(
            { text -> onTestEmailEntered(text) },
            getString(StringIds.alert_test_email),
            getString(StringIds.email),
            getString(StringIds.cancel),
            getString(StringIds.send)
        ).show(supportFragmentManager, "Dialog")
    }

    /**
     * Shared by every checkbox. For the clear box, it also enables or disables the days field.
     * Unticking the box empties the field, and that text change triggers another comparison.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        updateSaveButtonVisibility()
        if (buttonView === binding.clearCheckBox) {
            EditTextUtils.findInputLayout(binding.limitEditText)?.isEnabled = isChecked
            if (!isChecked) {
                binding.limitEditText.setText("")
            }
        }

    }

    /**
     * No-op callback for dialogs that only inform and need no reaction.
     */
    private class EmptyDialogListener : DialogCallback {
        override fun onPositive() {

        }

        override fun onNegative() {


        }

        override fun onNeutral() {


        }
    }
}
