/*
 * Checks the screen. It covers the first texts and buttons, and a shared text or drarenia link
 * that is only parsed and shown for review. It also covers the join flow through pending and
 * approved states, and leaving. The device name is kept in the "drarenia" preferences under
 * device_name, and the joined network under network_id.
 */
package dev.drarenia.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import dev.drarenia.mobile.Mobile
import dev.drarenia.mobile.ShadowMobile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {
    private val prefs get() = app.getSharedPreferences("drarenia", 0)

    @Test
    fun opensTheScreen() {
        launch()
        assertEquals("DrareNia ${Mobile.getVersion()}", title)
        assertTrue(joinField.hint.startsWith("Paste the join command from the panel"))
        assertEquals("", joinField.text.toString())
        // The name field defaults to Build.MODEL until a name is saved.
        assertEquals(Build.MODEL, nameField.text.toString())
        assertEquals(listOf("Join", "Connect", "Disconnect", "Leave the network"), buttons)
        assertEquals("", info)
        assertEquals("Not connected\n", status)

        // commit writes synchronously, so the saved name is in place when the next launch reads
        // it.
        prefs.edit().putString("device_name", "laptop").commit()
        launch()
        assertEquals("laptop", nameField.text.toString())
    }

    @Test
    fun sharedOrOpenedJoinCommandIsFilledInForReview() {
        // Surrounding whitespace is trimmed before the field is filled. The info shows what would
        // be joined without joining.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " $COMMAND\n"))
        assertEquals(COMMAND, joinField.text.toString())
        assertEquals("Join network home at https://control.example? Check the device name and press Join.", info)

        val link = "drarenia://join?control=https://c2.example&network=work&token=gjk_x"
        // newIntent reaches the running activity, which refills the field without a relaunch.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, joinField.text.toString())
        assertEquals("Join network work at https://c2.example? Check the device name and press Join.", info)

        screen.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "gmesh join https://c.example --network home"))
        assertEquals("This join command can't be used: no token", info)
        // A command that fails to parse shows the reason and writes no node state.
        assertFalse(File(DrareNiaVpnService.stateDir(app), "node.json").exists())
    }

    @Test
    fun joinEnrollsTheDeviceAndKeepsItsName() {
        launch()
        joinField.setText("gmesh join --network home")
        press("Join")
        // Join runs off the main thread, so the test waits on info. A failed join keeps the field
        // text for correction.
        waitFor { info.startsWith("Join failed") }
        assertEquals("Join failed: no control URL", info)
        assertEquals("gmesh join --network home", joinField.text.toString())

        // An empty approved set makes joins to "home" wait for an admin, and the command stays in
        // the field for another Join.
        ShadowMobile.approvedNames["home"] = mutableSetOf()
        joinField.setText(COMMAND)
        nameField.setText("phone")
        press("Join")
        waitFor { info.startsWith("Waiting") }
        assertEquals("Waiting for an admin to approve \"phone\". Press Join again later.", info)
        assertEquals(COMMAND, joinField.text.toString())

        ShadowMobile.approvedNames["home"]!!.add("phone")
        press("Join")
        // Checked before waitFor: this text shows while the join is still running.
        assertEquals("Joining... (waits up to 5 min for approval)", info)
        waitFor { !info.startsWith("Joining") }
        // The address is derived from a hash of network and name, so only its shape is checked. A
        // successful join clears the field and saves network_id.
        assertTrue(info, info.matches(Regex("""Joined home as phone \(100\.\d+\.\d+\.\d+\)\. Press Connect\.""")))
        assertEquals("", joinField.text.toString())
        assertEquals("home", prefs.getString("network_id", null))

        // A relaunch after destroy shows the name was saved on Join, not just kept in the view.
        screen.pause().stop().destroy()
        launch()
        assertEquals("phone", nameField.text.toString())
    }

    @Test
    fun leaveDisconnectsAndForgetsTheNetwork() {
        launch()
        press("Leave the network")
        assertEquals("Not in a network.", info)

        join()
        press("Leave the network")
        // Leaving first starts the service with ACTION_DISCONNECT, then leaves in the background,
        // removing node.json and network_id.
        assertEquals(DrareNiaVpnService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        waitFor { info.startsWith("Left") }
        assertEquals("Left home.", info)
        assertFalse(File(DrareNiaVpnService.stateDir(app), "node.json").exists())
        assertEquals(null, prefs.getString("network_id", null))
    }
}
