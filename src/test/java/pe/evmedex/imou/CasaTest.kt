package pe.evmedex.imou

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import stubs.server.CasaStubServer

/** Test accounts of stubs/data/accounts.json. */
const val ADMIN = "ana.casa@gmail.com"
const val ADMIN_CODE = "CASA-ANA-2468"
const val VIEWER = "luis.casa@gmail.com"
const val VIEWER_CODE = "CASA-LUIS-1357"

val app: CasaApplication get() = ApplicationProvider.getApplicationContext()
val repository: Repository get() = app.repository

/**
 * Starts the stub server and a synchronous test WorkManager before [inner] (for example an activity
 * rule) runs, as the app would find them on a phone.
 */
fun casaRules(inner: TestRule? = null): RuleChain {
    val chain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                CasaStubServer.start()
                // Lifecycle keeps the first test's Application in a static factory and the preferences
                // DataStore is one per JVM: reset both so each test starts as a fresh install.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
                runBlocking { repository.preferences.save(Options()) }
                WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
                base.evaluate()
            }
        }
    }
    return if (inner == null) chain else chain.around(inner)
}
