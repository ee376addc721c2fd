/*
 * Checks the VPN service end to end through the harness. It covers Connect from the screen, the
 * interface read back from ShadowVpnBuilder, the core status, the notification, underlying
 * networks, power state, tunnel rebuilds and revocation. Tests fetch the service's private
 * platform object and call its callbacks, such as onStatus and onTunnelConfig, to play the core's
 * side. They then drain so the service acts on them.
 */
package dev.drarenia.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import dev.drarenia.device.ShadowVpnBuilder
import dev.drarenia.mobile.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrareNiaVpnServiceTest : AppHarness() {
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The Platform the service handed to the core; calling its callbacks stands in for reports
     * from the core.
     */
    private val platform get() = ReflectionHelpers.getField<Platform>(service!!.get(), "platform")

    private fun link(address: String, dns: String? = null) = LinkProperties().apply {
        addLinkAddress(LinkAddress(InetAddress.getByName(address), 24))
        if (dns != null) setDnsServers(listOf(InetAddress.getByName(dns)))
    }

    /**
     * Registers a network with internet capability, the given transports and a /24 link address,
     * reported as available and connected.
     */
    private fun network(id: Int, address: String, vararg transports: Int): Network {
        val network = ShadowNetwork.newInstance(id)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(null, 1, 0, true, true))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, link(address))
        return network
    }

    @Test
    fun connectBuildsTheInterfaceAndStartsTheCore() {
        // The active network gets a DNS server, yet the tunnel's only DNS server is the mesh
        // resolver.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link("192.168.1.5", dns = "192.168.1.1"))
        launch()
        join()
        press("Connect")
        // Without a prepare result set, Connect asks for consent through an activity for result.
        // Only RESULT_OK fed back makes the screen start the service with ACTION_CONNECT.
        val consent = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(DrareNiaVpnService.ACTION_CONNECT, shadowOf(app).peekNextStartedService().action)
        deliver()

        assertTrue(DrareNiaVpnService.running)
        val tun = ShadowVpnBuilder.last()
        assertEquals("DrareNia", tun.session)
        // The expected values follow the core's tunnelConfig: the node's address as /32, the mesh
        // range as the only route, the mesh resolver, and the network id plus ".mesh" as the
        // search domain. The app's own package is kept out of the tunnel.
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("${coreStatus().getString("address")}/32"), tun.addresses)
        assertEquals(listOf("100.64.0.0/10"), tun.routes)
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
        assertEquals(listOf("100.64.0.1"), tun.dnsServers)
        assertEquals(listOf("home.mesh"), tun.searchDomains)
        assertTrue(coreStatus().getBoolean("running"))
    }

    @Test
    fun connectFailsWithoutConsentOrJoin() {
        launch()
        press("Connect")
        val consent = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("The VPN was not allowed.", info)
        // A refused consent starts no service at all.
        assertNull(shadowOf(app).peekNextStartedService())

        // Without a join there is no node state, so the service reports the join hint, stays down
        // and stops itself.
        app.startService(Intent(app, DrareNiaVpnService::class.java).setAction(DrareNiaVpnService.ACTION_CONNECT))
        val service = deliver()
        assertEquals("Join a network first: paste the command from the panel and press Join.", DrareNiaVpnService.lastStatus)
        assertFalse(DrareNiaVpnService.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun screenShowsLiveStatus() {
        connect()
        // Status is a state word, a newline and the core's JSON pretty-printed with a two-space
        // indent.
        assertTrue(status, status.startsWith("Connected\n{\n  \"network_id\": \"home\",\n"))
        platform.onStatus("{\"peers\":[]}")
        idle()
        assertEquals("Connected\n{\n  \"peers\": []\n}", status)

        // With onChange cleared, nothing pushes to the screen. The status changes only after 2 s
        // of looper time, so the screen also rereads lastStatus on a timer, and non-JSON text is
        // shown as it is.
        DrareNiaVpnService.onChange = null
        platform.onStatus("starting")
        idle()
        assertEquals("Connected\n{\n  \"peers\": []\n}", status)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Connected\nstarting", status)
    }

    @Test
    fun notificationSumsUpThePeers() {
        connect()
        // Exactly one notification while connected. Tapping it opens MainActivity, and its
        // Disconnect action starts the service with ACTION_DISCONNECT.
        val note = notes.allNotifications.single()
        assertEquals("DrareNia connected", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("no peers yet", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
        val stop = shadowOf(note.actions.single { it.title == "Disconnect" }.actionIntent).savedIntent
        assertEquals(DrareNiaVpnService::class.java.name, stop.component!!.className)
        assertEquals(DrareNiaVpnService.ACTION_DISCONNECT, stop.action)

        fun textAfter(status: String): String {
            platform.onStatus(status)
            drain()
            return notes.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        }
        // Worked example: two peers with selected "direct" and one with an empty selection give "3
        // peers: 1 connecting, 2 direct". A status that is not JSON falls back to "connected".
        assertEquals("3 peers: 1 connecting, 2 direct",
            textAfter("""{"peers":[{"selected":"direct"},{"selected":"direct"},{"selected":""}]}"""))
        assertEquals("connected", textAfter("not json"))
    }

    @Test
    fun disconnectStopsTheTunnel() {
        val service = connect()
        press("Disconnect")
        deliver()
        assertEquals("disconnected", DrareNiaVpnService.lastStatus)
        assertFalse(DrareNiaVpnService.running)
        // Disconnect drops the core, removes the notification and stops the service; the screen
        // then shows Not connected with the last status.
        assertNull(ReflectionHelpers.getField(service, "core"))
        assertTrue(notes.allNotifications.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Not connected\ndisconnected", status)
    }

    @Test
    fun followsTheUnderlyingNetwork() {
        val wifi = network(10, "192.168.1.5")
        val cell = network(11, "10.0.0.7")
        val vpn = network(12, "10.9.9.9", NetworkCapabilities.TRANSPORT_VPN)
        connect()
        // No DNS server is set on the active network here, and the tunnel gets none; in
        // connectBuildsTheInterfaceAndStartsTheCore the active network had one.
        assertTrue(ShadowVpnBuilder.last().dnsServers.isEmpty())
        val callback = shadowOf(cm).networkCallbacks.single()
        fun addresses() = coreStatus().getString("local_addresses")

        // A network with the VPN transport becoming available leaves the addresses as they are;
        // only wifi's and, later, cell's /24 are taken.
        callback.onAvailable(wifi)
        drain()
        assertEquals("192.168.1.5/24", addresses())
        callback.onAvailable(vpn)
        drain()
        assertEquals("192.168.1.5/24", addresses())

        shadowOf(cm).setLinkProperties(wifi, link("192.168.1.6"))
        callback.onLinkPropertiesChanged(wifi, link("192.168.1.6"))
        drain()
        assertEquals("192.168.1.6/24", addresses())

        // The active network now reports the VPN transport. Once wifi is lost, the address that
        // follows is cell's, and with cell gone too the list is empty.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cm.getNetworkCapabilities(vpn))
        shadowOf(cm).removeNetwork(wifi)
        callback.onLost(wifi)
        drain()
        assertEquals("10.0.0.7/24", addresses())
        shadowOf(cm).removeNetwork(cell)
        callback.onLost(cell)
        drain()
        assertEquals("", addresses())
    }

    @Test
    fun powerStateSetsThePowerSaver() {
        // The screen is off at connect, so power saver starts on. Screen-on turns it off, and
        // power-save mode turns it on again even with the screen on. Each broadcast needs idle for
        // the receiver, then drain for the engine.
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.turnScreenOn(false)
        connect()
        assertTrue(coreStatus().getBoolean("power_saver"))

        fun saverAfter(action: String): Boolean {
            app.sendBroadcast(Intent(action))
            idle()
            drain()
            return coreStatus().getBoolean("power_saver")
        }
        power.turnScreenOn(true)
        assertFalse(saverAfter(Intent.ACTION_SCREEN_ON))
        power.setIsPowerSaveMode(true)
        assertTrue(saverAfter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }

    @Test
    fun newTunnelConfigRebuildsTheInterface() {
        val service = connect()
        val first = ShadowVpnBuilder.last()
        // Reapplying the config the service already applied, held in its applied field, builds no
        // new interface, so last() stays the same object.
        platform.onTunnelConfig(ReflectionHelpers.getField(service, "applied"))
        drain()
        assertSame(first, ShadowVpnBuilder.last())

        platform.onTunnelConfig("""{"mtu":1400,"addresses":["100.64.9.9/32","fd00::2/64"]}""")
        drain()
        val second = ShadowVpnBuilder.last()
        assertEquals(listOf("100.64.9.9/32", "fd00::2/64"), second.addresses)
        // A changed config rebuilds the interface, and the core restarts on the new descriptor, as
        // its log line shows.
        assertEquals("tunnel up on descriptor ${second.fd}", ShadowLog.getLogsForTag("DrareNia").last().msg)
        assertTrue(DrareNiaVpnService.running)

        platform.onTunnelConfig("""{"mtu":1400,"addresses":["100.64.9.9"]}""")
        drain()
        // An address without a prefix fails the build; the service reports it and is no longer
        // running.
        assertEquals("could not create the VPN interface: not a CIDR: 100.64.9.9", DrareNiaVpnService.lastStatus)
        assertFalse(DrareNiaVpnService.running)
    }

    @Test
    fun revokedPermissionShutsDown() {
        // Called directly, as the system would on revoking consent.
        connect().onRevoke()
        drain()
        assertEquals("the VPN permission was revoked", DrareNiaVpnService.lastStatus)
        assertFalse(DrareNiaVpnService.running)
    }
}
