/*
 * Shows the link status labelled LBX and the app details, and lets the user ask StoreDataService
 * for the LBX config. The status view is drawn once in onCreate from MainActivity.currentStatus,
 * then again on every StatusHub state change. sendConfigRequest sets the sending flag, shows a
 * loader and starts the service. syncReceiver, registered in onCreate for local "event-lbx"
 * broadcasts and unregistered in onDestroy, dismisses the loader on any such broadcast. It shows a
 * result dialog only while sending is set.
 */
package pl.draterel.store_logger.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.draterel.store_logger.R
import pl.draterel.store_logger.dialogs.MessageDialog
import pl.draterel.store_logger.manager.StoreDataService
import unnamed.AppState
import unnamed.AppUtils
import unnamed.SettingsManager
import unnamed.StatusHub
import unnamed.StringIds
import unnamed.ViewIds

@AndroidEntryPoint
class StatusActivity : Hilt_StatusActivity() {

    /**
     * Hilt injects this in super.onCreate, so it must not be read before that call; onCreate and
     * updateStatusView both depend on it.
     */
    @Inject
    lateinit var settingManager: SettingsManager
    private lateinit var statusTextView: TextView
    private lateinit var statusImageView: ImageView
    /**
     * True from sendConfigRequest until the next event-lbx broadcast arrives, so broadcasts this
     * screen did not trigger only dismiss the loader and show no dialog.
     */
    private var sending: Boolean = false
    /**
     * The outcome depends only on whether an "error" extra is present, whatever its value.
     */
    private val syncReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dismissLoader()
            if (sending) {
                try {
                    val message =
                        if (intent.hasExtra("error")) getString(StringIds.lbx_sync_error) else getString(
                            StringIds.lbx_sync_success
                        )
                    // Any exception thrown while building or showing the dialog is dropped, and
                    // sending is still cleared afterwards.
                    MessageDialog(
                        null,
                        message,
                        null,
                        getString(StringIds.ok)
                    ).show(supportFragmentManager, "Dialog")
                } catch (e: Exception) {
                }
            }
            // Reset after every broadcast, so only the first broadcast after a send produces a
            // dialog.
            sending = false
        }
    }

    override fun onResume() {
        super.onResume()
        resumeLoader()
    }

    /**
     * Every close, including the up arrow below, plays the slide-out animation pair.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate lands here and closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        statusTextView = findViewById<TextView>(ViewIds.textViewLBXStatus)
        statusImageView = findViewById<ImageView>(ViewIds.imageViewLBXStatus)
        val textViewAppInfo = findViewById<TextView>(ViewIds.textViewAppInfo)
        // The first format argument is the app version followed by a fixed millisecond timestamp,
        // formatted as yyyy-MM-dd HH:mm in the default locale; the second is the stored guid
        // value.
        textViewAppInfo.text = getString(StringIds.app_detail_info,
            "${AppUtils.getAppVersion(this@StatusActivity)} (${
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(
                    Date(1762335386596L)
                )
            })",
            "${settingManager.guidValue}"
        )

        // Registered before the first status render and paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this@StatusActivity).registerReceiver(
            syncReceiver, IntentFilter("event-lbx")
        )

        // The first render uses MainActivity's static status, before StatusHub emits anything.
        updateStatusView(MainActivity.currentStatus)

        val buttonSend = findViewById<View>(ViewIds.buttonSend)
        // The send button is enabled only when an LBX IP is stored; 0.5 alpha dims it when
        // disabled.
        buttonSend.isEnabled = !(settingManager.ipLbx.isNullOrEmpty())
        buttonSend.alpha = if (buttonSend.isEnabled) 1f else .5f

        buttonSend.setOnClickListener {
            sendConfigRequest()
        }

        // A linked status also disables the button; the next line then hides the button whatever
        // state was set above.
        if (MainActivity.currentStatus?.isLbxLinked() == true) {
            buttonSend.isEnabled = false
            buttonSend.alpha = 0.5f
        }
        buttonSend.visibility = View.GONE

        // Each StatusHub emission re-renders the view, with this activity as the lifecycle owner.
        StatusHub.getInstance().state.observe(this, ::updateStatusView)
    }

    private fun sendConfigRequest() {
        sending = true
        val message = getString(StringIds.sending)
        showLoader(message)
        val sendIntent = Intent(this, StoreDataService::class.java)
        // These extras select the service's work; syncReceiver treats the next event-lbx broadcast
        // as the reply.
        sendIntent.putExtra("command", "sendToLBX")
        sendIntent.putExtra("action", "getConfigFromLbx")
        startService(sendIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(syncReceiver)
    }

    /**
     * Branches are checked in order. A non-null unlinked appState gives status0 in grey, even if
     * an IP is stored. An empty IP gives status1 in grey. Otherwise a linked service gives
     * status3, and an unlinked one gives status2 in yellow with the last timestamp. The network
     * check at the end can then replace either result.
     */
    private fun updateStatusView(appState: AppState?) {
        // Default icon, which every branch below replaces.
        statusImageView.setImageResource(R.drawable.ic_connected_bg)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        if (appState != null && !appState.isLbxLinked()) {
            statusTextView.text = getString(StringIds.lbx_status0)
            statusImageView.setImageResource(R.drawable.ic_connected_grey)
        } else if (settingManager.ipLbx.isNullOrEmpty()) {
            statusTextView.text = getString(StringIds.lbx_status1)
            statusImageView.setImageResource(R.drawable.ic_connected_grey)
        } else {
            // Alpha is reset only on this path; the two grey branches leave the alpha as it was.
            statusImageView.alpha = 1.0f
            if (MainActivity.ServiceCommands.isLbxLinkedStatic()) {
                statusTextView.text = getString(StringIds.lbx_status3)
                statusImageView.setImageResource(R.drawable.ic_connected_bg)
            } else {
                statusTextView.text =
                    getString(
                        StringIds.lbx_status2,
                        if (MainActivity.ServiceCommands.getLbxTimestampStatic() == 0L)
                            getString(StringIds.lbx_status_info)
                        else
                            sdf.format(MainActivity.ServiceCommands.getLbxTimestampStatic())
                    )
                statusImageView.setImageResource(R.drawable.ic_connected_yellow)
            }
            // Checked last, so a failed internet lookup or missing network overrides the linked or
            // last-seen text set just above.
            if (MainActivity.ServiceCommands.isInternetLookupFailedStatic() || !AppUtils.isNetworkAvailable(
                    this
                )
            ) {
                statusTextView.text = getString(StringIds.lbx_status4)
                statusImageView.setImageResource(R.drawable.ic_disconnected_bg)
            }
        }
    }


}
