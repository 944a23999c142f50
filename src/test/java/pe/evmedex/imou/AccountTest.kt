package pe.evmedex.imou

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rules = casaRules()

    @Test fun pairWithACodeStoresTheSession() = runBlocking {
        repository.pair(ADMIN_CODE)
        assertEquals(ADMIN, repository.sessions.login())
    }
}
