/*
 * Test base that drives the app through Robolectric as a user would. launch builds MainActivity
 * from the manifest's launcher intent. The getters read the screen's TextViews by position, and
 * press, join and connect act on them, idling the main looper after each step. deliver hands the
 * start that the screen queued to one ServiceController, and drain waits on the service's engine
 * executor so that what it posts reaches the screen. Before each test, the service's static
 * lastStatus and running are cleared.
 */
package dev.drarenia.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

const val COMMAND = "gmesh join https://control.example --network home --token gjk_s3cret"

/** Drives the app as a user does: the screen as the manifest launches it, and the service it starts. */
abstract class AppHarness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var screen: ActivityController<MainActivity>
    var service: ServiceController<DrareNiaVpnService>? = null

    @Before
    fun forgetEarlierService() {
        // Tests read these statics as the outcome of their own run, so values left by an earlier
        // test would otherwise pass for this one's.
        ReflectionHelpers.setStaticField(DrareNiaVpnService::class.java, "lastStatus", "")
        ReflectionHelpers.setStaticField(DrareNiaVpnService::class.java, "running", false)
    }

    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return screen.get()
    }

    /**
     * Depth-first over the content view in child order; Buttons and EditTexts are TextViews too,
     * so they are included. The positional getters below rely on this order, so any TextView added
     * to the layout shifts them.
     */
    private fun views(root: View = screen.get().findViewById(android.R.id.content)): List<TextView> = when (root) {
        is TextView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> emptyList()
    }

    val title: String get() = views()[0].text.toString()
    val joinField: EditText get() = views().filterIsInstance<EditText>()[0]
    val nameField: EditText get() = views().filterIsInstance<EditText>()[1]
    val buttons: List<String> get() = views().filterIsInstance<Button>().map { it.text.toString() }
    /**
     * info is the second-to-last TextView and status is the last.
     */
    val info: String get() = views().let { it[it.size - 2].text.toString() }
    val status: String get() = views().last().text.toString()

    fun press(label: String) {
        views().first { it is Button && it.text == label }.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper each round so that results posted by
     * background work reach the screen. On timeout it fails and shows the info text.
     */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen says: $info" }
            Thread.sleep(10)
            idle()
        }
    }

    fun join() {
        joinField.setText(COMMAND)
        nameField.setText("phone")
        press("Join")
        waitFor { info.startsWith("Joined") }
    }

    /** Hands the screen's last startService to the service, as the system does, and waits for its work. */
    fun deliver(): DrareNiaVpnService {
        val intent = shadowOf(app).nextStartedService
        // The first delivery builds and creates the service with start id 1. Later deliveries send
        // start id 2 to the same live instance instead of building a new one.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(DrareNiaVpnService::class.java, intent).create().startCommand(0, 1)
        drain()
        return service!!.get()
    }

    /** Waits for the engine's queued work, and the work that posts, then runs what it posted to the screen. */
    fun drain() {
        val engine = ReflectionHelpers.getField<ExecutorService>(service!!.get(), "engine")
        // Each get returns once its empty task has run. Three rounds let work that queues more
        // work be queued ahead of a later empty task; idle then runs what was posted to the
        // screen.
        repeat(3) { engine.submit {}.get() }
        idle()
    }

    /** Joins, gives VPN consent and Connects from the screen. */
    fun connect(): DrareNiaVpnService {
        launch()
        join()
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // Connect starts the service without the consent activity.
        ShadowVpnService.setPrepareResult(null)
        press("Connect")
        return deliver()
    }

    /**
     * lastStatus must be JSON here; a plain-text status makes this throw JSONException.
     */
    fun coreStatus() = JSONObject(DrareNiaVpnService.lastStatus)
}
