package pe.evmedex.imou

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.server.CasaStubServer

/** Test accounts of stubs/data/accounts.json. */
const val ADMIN = "ana.casa@gmail.com"
const val ADMIN_CODE = "CASA-ANA-2468"
const val VIEWER = "luis.casa@gmail.com"
const val VIEWER_CODE = "CASA-LUIS-1357"

val app: CasaApplication get() = ApplicationProvider.getApplicationContext()
val repository: Repository get() = app.repository

/**
 * Starts the stub server and a synchronous test WorkManager, then runs [before] (given the test's
 * description) and then [inner] (for example an activity rule), as the app would find them on a phone.
 */
fun casaRules(inner: TestRule? = null, before: suspend (Description) -> Unit = {}): RuleChain {
    val chain = RuleChain.outerRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                CasaStubServer.start()
                // Lifecycle keeps the first test's Application in a static factory and the preferences
                // DataStore is one per JVM: reset both so each test starts as a fresh install.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                runBlocking { repository.preferences.save(Options()) }
                WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
                runBlocking { before(description) }
                base.evaluate()
            }
        }
    }
    return if (inner == null) chain else chain.around(inner)
}

/** Puts the phone on a validated Wi-Fi network. */
fun onWifi() {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** Lets the phone's clock run until [done]. */
fun ComposeTestRule.runUntil(done: () -> Boolean) = waitUntil(20_000) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); done() }
