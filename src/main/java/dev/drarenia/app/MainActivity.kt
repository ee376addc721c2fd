/*
 * Builds a one-screen Android activity in code. It takes a pasted or shared join command, enrolls
 * the device through the Mobile library, and drives DrareNiaVpnService with CONNECT and
 * DISCONNECT intents. Joining and leaving run blocking Mobile calls on short-lived threads and
 * post the outcome back through the ui Handler. The joined network id and device name persist in
 * shared preferences, so leave() and the name field survive restarts. While the activity is
 * resumed, status is redrawn every two seconds and also on each service onChange callback. Both
 * are cleared in onPause.
 */
package dev.drarenia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.drarenia.mobile.Mobile
import org.json.JSONObject

/**
 * Small UI.
 *
 *   1. Paste the join command from the panel, choose a device name, tap Join.
 *   2. The join waits for approval, up to 5 minutes. Then Connect.
 *   3. Live status from the service. Leave the network when done.
 */
class MainActivity : Activity() {
    private lateinit var joinText: EditText
    private lateinit var nameText: EditText
    private lateinit var info: TextView
    private lateinit var status: TextView
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 2000 ms. onResume starts the loop and onPause removes it, so polling
     * only runs while the activity is in the foreground.
     */
    private val refresh = object : Runnable {
        override fun run() {
            showStatus()
            ui.postDelayed(this, 2000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px of padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        layout.addView(TextView(this).apply { text = "DrareNia ${Mobile.getVersion()}"; textSize = 20f })
        joinText = EditText(this).apply {
            hint = "Paste the join command from the panel (gmesh join ... --token gjk_...)"
            minLines = 3
        }
        layout.addView(joinText)
        nameText = EditText(this).apply {
            hint = "Device name"
            // Shows the saved device name if there is one, otherwise the hardware model.
            setText(
                getSharedPreferences(PREFS, MODE_PRIVATE).getString(NAME, null) ?: Build.MODEL,
            )
            setSingleLine()
        }
        layout.addView(nameText)

        // Creates the button and also adds it, so the buttons appear in call order below the name
        // field.
        fun button(label: String, onClick: () -> Unit) =
            Button(this).apply { text = label; setOnClickListener { onClick() }; layout.addView(this) }
        button("Join") { join() }
        button("Connect") { connect() }
        button("Disconnect") { send(DrareNiaVpnService.ACTION_DISCONNECT) }
        button("Leave the network") { leave() }

        info = TextView(this)
        layout.addView(info)
        status = TextView(this).apply { typeface = Typeface.MONOSPACE; textSize = 11f }
        layout.addView(status)

        setContentView(
            ScrollView(this).apply {
                fitsSystemWindows = true
                addView(
                    layout,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
            },
        )
        // Also handles the launching intent, so a share that started the activity still prefills
        // the field.
        handleShared(intent)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY_PERMISSION)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it, not the original launch
        // intent.
        setIntent(intent)
        handleShared(intent)
    }

    // A join command delivered via a share (ACTION_SEND text) or opened as a link
    // (ACTION_VIEW). It is only prefilled and checked for review, never joined
    // silently: the user must tap Join themselves.
    private fun handleShared(intent: Intent?) {
        // SEND uses the text extra and VIEW uses the data URI. Any other or null action becomes
        // empty and returns early.
        val shared = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }?.trim().orEmpty()
        if (shared.isEmpty()) return
        joinText.setText(shared)
        val message = try {
            // parseJoin returns JSON text. A missing network_id or control field throws from
            // getString and ends up in the error message.
            val parsed = JSONObject(Mobile.parseJoin(shared))
            "Join network ${parsed.getString("network_id")} at ${parsed.getString("control")}? " +
                "Check the device name and press Join."
        } catch (e: Exception) {
            "This join command can't be used: ${e.message}"
        }
        say(message)
    }

    override fun onResume() {
        super.onResume()
        // Wraps the callback in ui.post, so the view update runs on the main thread whichever
        // thread fires it.
        DrareNiaVpnService.onChange = { ui.post { showStatus() } }
        ui.post(refresh)
    }

    override fun onPause() {
        DrareNiaVpnService.onChange = null
        ui.removeCallbacks(refresh)
        super.onPause()
    }

    private fun join() {
        // Read the UI fields here, on the main thread, before the worker starts.
        val dir = DrareNiaVpnService.stateDir(this)
        val command = joinText.text.toString()
        val name = nameText.text.toString()
        say("Joining... (waits up to 5 min for approval)")
        Thread {
            var succeeded = false
            val message = try {
                // The join may wait up to JOIN_WAIT_SECONDS for admin approval,
                // so keep it off the main thread.
                val joined = JSONObject(Mobile.joinPasted(dir, command, name, JOIN_WAIT_SECONDS))
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(NETWORK, joined.getString("network_id"))
                    .putString(NAME, joined.optString("name").ifEmpty { name })
                    .apply()
                // Any status other than "joined" is reported as still waiting for approval.
                if (joined.getString("status") == "joined") {
                    // Set only once the join is approved. It gates clearing the pasted command, which
                    // a pending join needs again.
                    succeeded = true
                    "Joined ${joined.getString("network_id")} as ${joined.optString("name")} " +
                        "(${joined.optString("address")}). Press Connect."
                } else {
                    "Waiting for an admin to approve \"${joined.optString("name")}\". " +
                        "Press Join again later."
                }
            } catch (e: Exception) {
                "Join failed: ${e.message}"
            }
            // Views may only be touched on the main thread, so the result is handed back through
            // the Handler.
            ui.post {
                if (succeeded) {
                    joinText.text.clear()
                }
                say(message)
            }
        }.start()
    }

    private fun connect() {
        // prepare returns null once the user has already granted VPN consent. Otherwise the
        // consent screen opens, and onActivityResult sends CONNECT if the user accepts.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, VPN_CONSENT)
        } else {
            send(DrareNiaVpnService.ACTION_CONNECT)
        }
    }

    @Deprecated("platform Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_CONSENT) {
            if (resultCode == RESULT_OK) send(DrareNiaVpnService.ACTION_CONNECT)
            else say("The VPN was not allowed.")
        }
    }

    private fun leave() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // NETWORK is written by a join and removed by a successful leave, so null means no join is
        // recorded.
        val network = prefs.getString(NETWORK, null)
        if (network == null) {
            say("Not in a network.")
            return
        }
        // Asks the service to stop the tunnel before the network membership is dropped.
        send(DrareNiaVpnService.ACTION_DISCONNECT)
        val dir = DrareNiaVpnService.stateDir(this)
        Thread {
            val message = try {
                Mobile.leave(dir, network)
                // Removed only if Mobile.leave returns without throwing, so a failed leave keeps
                // the id and can be retried.
                prefs.edit().remove(NETWORK).apply()
                "Left $network."
            } catch (e: Exception) {
                "Leave failed: ${e.message}"
            }
            ui.post { say(message) }
        }.start()
    }

    private fun send(action: String) {
        // Every button command reaches DrareNiaVpnService only as the action string of a
        // startService intent.
        startService(Intent(this, DrareNiaVpnService::class.java).setAction(action))
    }

    private fun say(message: String) { info.text = message }

    private fun showStatus() {
        val json = DrareNiaVpnService.lastStatus
        // Reads the service's static running flag and lastStatus text directly instead of binding
        // to it.
        val state = if (DrareNiaVpnService.running) "Connected\n" else "Not connected\n"
        status.text = state + pretty(json)
    }

    /**
     * toString(2) indents with two spaces. Text that does not parse as a JSON object is shown
     * unchanged.
     */
    private fun pretty(raw: String): String = try {
        JSONObject(raw).toString(2)
    } catch (e: Exception) {
        raw
    }

    private companion object {
        /**
         * Request codes that tell the VPN consent result and the notification permission request
         * apart.
         */
        const val VPN_CONSENT = 1
        const val NOTIFY_PERMISSION = 2
        const val PREFS = "drarenia"
        const val NETWORK = "network_id"
        const val NAME = "device_name"
        /**
         * 300 seconds, the 5-minute approval wait mentioned in the UI messages.
         */
        const val JOIN_WAIT_SECONDS = 300L
    }
}
