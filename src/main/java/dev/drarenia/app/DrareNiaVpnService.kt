/*
 * Runs a mesh core inside an Android VpnService and does all of its work on one single-threaded
 * executor. A start command queues connect. connect checks that the app has joined, creates the
 * core with a platform callback object and reads its tunnel configuration. It then picks the
 * underlying network, builds the TUN interface and hands the descriptor to the core. From then on,
 * the core reports status and new tunnel settings through the platform object. Network callbacks
 * and power broadcasts post onto the same executor, where they update the underlying network or
 * tell the core about link and power changes. The companion fields publish status to the UI, and
 * shutdown undoes everything and stops the service.
 */
package dev.drarenia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import dev.drarenia.mobile.Core
import dev.drarenia.mobile.Mobile
import dev.drarenia.mobile.Platform

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.json.JSONObject

/**
 * The Android service around the mesh core: it builds the VPN interface,
 * protects the core's sockets from the tunnel, follows the real underlying
 * network and reports the power state.
 */
class DrareNiaVpnService : VpnService() {

    // Everything runs here, in order. The lifecycle and network callbacks
    // queue their work onto this thread rather than running it where they
    // are called.
    private val engine: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "drarenia-engine")
    }

    /**
     * Non-null only from a successful start in connect until shutdown; connect returns early while
     * it is set, so repeated start commands never create a second core.
     */
    private var core: Core? = null
    /**
     * The non-VPN network currently followed; set by watch and moveTo and cleared by unwatch.
     * While it is null, establish binds the interface to no particular network.
     */
    private var underlying: Network? = null
    /**
     * Keeps watch and unwatch balanced, so the callback and receiver are registered at most once
     * and are only unregistered after a registration.
     */
    private var watching = false

    // The tunnel configuration the interface was last built from.
    private var applied = ""
    /**
     * Space-separated link addresses last seen on underlying, compared in onLinkPropertiesChanged
     * so that linkChanged fires only on a real change.
     */
    private var underlyingAddrs = ""

    private val cm: ConnectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }

    private val pm: PowerManager by lazy { getSystemService(PowerManager::class.java) }

    private val notes: NotificationManager by lazy { getSystemService(NotificationManager::class.java) }

    // ---------- the platform the core calls back into ----------

    private val platform = object : Platform {
        // Narrows the core's Long descriptor to an Int for VpnService.protect; the result says
        // whether the socket was kept out of the tunnel.
        override fun protect(fd: Long): Boolean = protect(fd.toInt())

        override fun log(line: String) {
            Log.i(TAG, line)
        }

        // lastStatus and onChange are updated at once on the calling thread, while the
        // notification update is queued because it reads core.
        override fun onStatus(json: String) {
            lastStatus = json
            onChange?.invoke()
            post { notifyStatus(json) }
        }

        // Only queued here; retunnel drops the configuration when no core is running or when it
        // equals the one already applied.
        override fun onTunnelConfig(json: String) {
            post { retunnel(json) }
        }

        // Returns an empty string when no underlying network is known or when it is a VPN.
        override fun localAddresses(): String = addressesOf(underlying)

        override fun dnsServers(): String = dnsServersOf(underlying)
    }

    // ---------- routes and lifecycle ----------

    private fun post(work: () -> Unit) {
        // An exception thrown by work is caught inside the runnable, so the engine thread keeps
        // running; the exception becomes an "Error: message" status that the UI can show.
        try {
            engine.execute {
                try {
                    work()
                } catch (e: Exception) {
                    Log.e(TAG, "engine", e)
                    lastStatus = "Error: ${e.message}"
                    onChange?.invoke()
                }
            }
        } catch (_: RejectedExecutionException) {
            // The engine shuts down with the service; work arriving after
            // that is dropped.
        }
    }

    /**
     * A null intent (a sticky restart by the system) or any action other than disconnect queues
     * connect, which does nothing if a core already exists.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            post { shutdown("disconnected") }
            return START_NOT_STICKY
        }
        post { connect() }
        return START_STICKY
    }

    override fun onRevoke() {
        post { shutdown("the VPN permission was revoked") }
    }

    /**
     * shutdown is queued before engine.shutdown(), so it still runs, while later posts are
     * rejected and dropped; reason null leaves lastStatus unchanged.
     */
    override fun onDestroy() {
        post { shutdown(reason = null) }
        engine.shutdown()
        super.onDestroy()
    }

    /**
     * Each failure after the core is created closes that core before fail; core, applied and
     * running are set only after start succeeds.
     */
    private fun connect() {
        if (core != null) return

        // Without node.json the service has not joined a network, so it stops before creating a
        // core.
        if (!File(stateDir(this), "node.json").exists()) {
            fail("Join a network first: paste the command from the panel and press Join.")
            return
        }

        val newCore = try {
            Mobile.newCore(stateDir(this), platform)
        } catch (e: Exception) {
            fail("not joined yet: ${e.message}")
            return
        }

        val tunnelConfig = try {
            newCore.tunnelConfig()
        } catch (e: Exception) {
            newCore.close()
            fail("no VPN settings: ${e.message}")
            return
        }

        // Watching picks the underlying network, which the interface below
        // is bound to.
        watch()

        // establish throws on malformed JSON or a bad CIDR, and returns null when the app is not
        // prepared for VPN use.
        val fd = try {
            establish(tunnelConfig)
        } catch (e: Exception) {
            newCore.close()
            fail("could not create the VPN interface: ${e.message}")
            return
        }
        if (fd == null) {
            newCore.close()
            fail("the VPN is not allowed (open the app and press Connect)")
            return
        }

        try {
            // The descriptor was detached, so from here on only the core owns it.
            newCore.start(fd.toLong())
        } catch (e: Exception) {
            newCore.close()
            fail("start: ${e.message}")
            return
        }
        core = newCore
        applied = tunnelConfig
        running = true
        // The receiver only reports later changes, so the current power state is pushed once here.
        newCore.setPowerSaver(powerSaving())

        // Read the current status now so the panel is not blank until the
        // next change.
        val status = newCore.status()
        lastStatus = status
        onChange?.invoke()
        notifyStatus(status)
    }

    // Rebuilds the interface when the core pushes a different tunnel
    // configuration.
    private fun retunnel(json: String) {
        val c = core ?: return
        if (json == applied) return

        // The new interface is established before the engine is stopped.
        val fd = try {
            // On any failure the whole service is shut down; the old interface is not kept.
            establish(json)
        } catch (e: Exception) {
            shutdown("could not create the VPN interface: ${e.message}")
            return
        }
        if (fd == null) {
            shutdown("the VPN is not allowed any more")
            return
        }
        // applied is updated only if the restart succeeds, so a failed restart can be retried with
        // the same configuration.
        c.stop()
        try {
            c.start(fd.toLong())
            applied = json
        } catch (e: Exception) {
            shutdown("restart: ${e.message}")
        }
    }

    private fun establish(tunnelConfig: String): Int? {
        val cfg = JSONObject(tunnelConfig)
        val builder = Builder()
            .setSession("DrareNia")
            .setMtu(cfg.getInt("mtu"))

        val addresses = cfg.getJSONArray("addresses")
        for (i in 0 until addresses.length()) {
            val (address, prefix) = cidr(addresses.getString(i))
            builder.addAddress(address, prefix)
        }

        val routes = cfg.optJSONArray("routes")
        if (routes != null) {
            for (i in 0 until routes.length()) {
                val (address, prefix) = cidr(routes.getString(i))
                builder.addRoute(address, prefix)
            }
        }

        // The tunnel's DNS settings are installed only while the underlying
        // network has resolvers of its own.
        val dns = cfg.optJSONObject("dns")
        if (dns != null && dnsServersOf(underlying).isNotBlank()) {
            val servers = dns.optJSONArray("servers")
            if (servers != null) {
                for (i in 0 until servers.length()) builder.addDnsServer(servers.getString(i))
            }
            val search = dns.optJSONArray("search_domains")
            if (search != null) {
                for (i in 0 until search.length()) builder.addSearchDomain(search.getString(i))
            }
        }

        // The app's own traffic stays off the tunnel.
        builder.addDisallowedApplication(packageName)

        // Uses whatever watch or moveTo last picked, which is why connect calls watch before
        // establish.
        underlying?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
        if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)

        // detachFd hands out the raw descriptor, which the ParcelFileDescriptor no longer closes;
        // a null from establish is passed through.
        return builder.establish()?.detachFd()
    }

    /**
     * Can run more than once, for instance after onRevoke and again from onDestroy: unwatch is
     * guarded and core is nulled after closing.
     */
    private fun shutdown(reason: String?) {
        unwatch()
        core?.let {
            it.stop()
            it.close()
        }
        core = null
        applied = ""
        running = false
        // Clearing this makes the next connect post its notification even when the text matches
        // the last one.
        noteText = ""
        notes.cancel(NOTE_ID)
        if (reason != null) {
            lastStatus = reason
            onChange?.invoke()
        }
        stopSelf()
    }

    private fun fail(reason: String) {
        Log.w(TAG, reason)
        shutdown(reason)
    }

    // ---------- notification ----------

    private var noteText = ""

    /**
     * Skips work when no core is running or when the summary text has not changed, so the ongoing
     * notification is not reposted on every status change.
     */
    private fun notifyStatus(statusJson: String) {
        if (core == null) return
        val text = summary(statusJson)
        if (text == noteText) return
        noteText = text

        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created on every post, and recreating an existing channel does not
            // add a second one.
            notes.createNotificationChannel(
                NotificationChannel(CHANNEL, "VPN status", NotificationManager.IMPORTANCE_LOW),
            )
        }

        // The distinct request codes 0 and 1 keep the two PendingIntents apart.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping Disconnect comes back through onStartCommand with ACTION_DISCONNECT.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, DrareNiaVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL)
        else @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("DrareNia connected")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        notification.addAction(Notification.Action.Builder(null, "Disconnect", stop).build())

        // A failed notification is ignored; the tunnel does not depend on it.
        runCatching { notes.notify(NOTE_ID, notification.build()) }
    }

    /**
     * Counts peers by their "selected" value in key order. For example, "direct", "relay" and ""
     * give "3 peers: 1 connecting, 1 direct, 1 relay". No peers array gives "no peers yet", and
     * unparsable JSON gives "connected".
     */
    private fun summary(statusJson: String): String = try {
        val peers = JSONObject(statusJson).optJSONArray("peers")
        val total = peers?.length() ?: 0
        val counts = sortedMapOf<String, Int>()
        for (i in 0 until total) {
            // peers cannot be null here, because total is 0 when it is null and the loop does not
            // run.
            val selected = peers!!.getJSONObject(i).optString("selected").ifEmpty { "connecting" }
            counts[selected] = (counts[selected] ?: 0) + 1
        }
        val parts = counts.entries.joinToString(", ") { (kind, n) -> "$n $kind" }
        if (total == 0) "no peers yet" else "$total peer${if (total == 1) "" else "s"}: $parts"
    } catch (e: Exception) {
        "connected"
    }

    // ---------- networks ----------

    private val realRequest: NetworkRequest =
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

    /**
     * False when the capabilities cannot be read, for example for a network that is already gone.
     */
    private fun isVpn(network: Network): Boolean =
        cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

    // The active network, unless it is a VPN; otherwise the first non-VPN
    // network with internet.
    private fun realNetwork(): Network? {
        cm.activeNetwork?.let { if (!isVpn(it)) return it }
        for (network in @Suppress("DEPRECATION") cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return network
        }
        return null
    }

    /**
     * Every handler only posts, so underlying, underlyingAddrs and core are touched only on the
     * engine thread.
     */
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        // moveTo ignores VPN networks and the network already followed.
        override fun onAvailable(network: Network) {
            post { moveTo(network) }
        }

        // A changed address set on the underlying network is reported to the
        // core.
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            post {
                if (network == underlying) {
                    val current = addressesOf(network)
                    if (current != underlyingAddrs) {
                        underlyingAddrs = current
                        core?.linkChanged()
                    }
                }
            }
        }

        // Only losing the followed network matters; the fallback from realNetwork may be null,
        // which leaves no underlying network.
        override fun onLost(network: Network) {
            post {
                if (network == underlying) moveTo(realNetwork())
            }
        }
    }

    // Only ever called from inside `engine`: underlying, underlyingAddrs and
    // core are single-threaded state, and the callback above posts onto it.
    private fun moveTo(network: Network?) {
        // underlying is tracked even while no core is running, but the system and the core hear
        // about it only while connected.
        if (network != null && isVpn(network)) return
        if (network == underlying) return

        underlying = network
        underlyingAddrs = addressesOf(network)
        if (core == null) return

        // Passing null leaves the system to assume the default network for this VPN.
        setUnderlyingNetworks(if (network != null) arrayOf(network) else null)
        core?.linkChanged()
    }

    /**
     * Power saving means the screen is off or battery saver is on.
     */
    private fun powerSaving(): Boolean = !pm.isInteractive || pm.isPowerSaveMode

    /**
     * Each broadcast recomputes the state from PowerManager rather than reading it from the
     * intent.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            post { core?.setPowerSaver(powerSaving()) }
        }
    }

    private fun watch() {
        if (watching) return
        watching = true

        // This picks a network before any callback fires; if the first onAvailable names the same
        // network, moveTo returns early.
        underlying = realNetwork()
        underlyingAddrs = addressesOf(underlying)

        // From API 31 the best network matching realRequest is followed;
        // before that, the default network.
        if (Build.VERSION.SDK_INT >= 31) {
            cm.registerBestMatchingNetworkCallback(realRequest, netCallback, Handler(Looper.getMainLooper()))
        } else {
            cm.registerDefaultNetworkCallback(netCallback)
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // From API 33 a flag is required, and RECEIVER_NOT_EXPORTED keeps other apps from sending
        // to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(powerReceiver, filter)
        }
    }

    private fun unwatch() {
        if (!watching) return
        watching = false
        // Each unregister is wrapped separately, so a failure in one does not skip the other.
        runCatching { cm.unregisterNetworkCallback(netCallback) }
        runCatching { unregisterReceiver(powerReceiver) }
        underlying = null
    }

    private fun addressesOf(network: Network?): String {
        if (network == null || isVpn(network)) return ""
        val linkProperties = cm.getLinkProperties(network) ?: return ""
        return linkProperties.linkAddresses.joinToString(" ") { it.toString() }
    }

    // The underlying network's own resolvers, space separated.
    private fun dnsServersOf(network: Network?): String {
        if (network == null || isVpn(network)) return ""
        val linkProperties = cm.getLinkProperties(network) ?: return ""
        // Servers without a host address are skipped, and an empty result makes establish leave
        // out the tunnel's DNS settings.
        return linkProperties.dnsServers.mapNotNull { it.hostAddress }.joinToString(" ")
    }

    // lastIndexOf, not indexOf, so IPv6 addresses split correctly.
    private fun cidr(value: String): Pair<String, Int> {
        // "fd00::1/64" gives ("fd00::1", 64). A value with no slash or a leading slash fails
        // require, and a non-numeric prefix throws NumberFormatException.
        val i = value.lastIndexOf('/')
        require(i > 0) { "not a CIDR: $value" }
        return value.substring(0, i) to value.substring(i + 1).toInt()
    }

    companion object {
        const val ACTION_CONNECT = "dev.drarenia.app.CONNECT"
        const val ACTION_DISCONNECT = "dev.drarenia.app.DISCONNECT"

        private const val TAG = "DrareNia"
        private const val CHANNEL = "vpn"
        private const val NOTE_ID = 1

        // Last status or error reported, for any screen that shows up after
        // it fired.
        @Volatile var lastStatus: String = ""
            private set

        @Volatile var running = false
            private set

        /**
         * Invoked from the engine thread and from whatever thread the core calls onStatus on.
         */
        @Volatile var onChange: (() -> Unit)? = null

        /**
         * Creates the directory under noBackupFilesDir on each call and ignores whether mkdirs
         * succeeded.
         */
        fun stateDir(ctx: Context): String {
            val dir = File(ctx.noBackupFilesDir, "drarenia")
            dir.mkdirs()
            return dir.path
        }
    }
}
