/*
 * Reads a Drive recording for the player with the Google token: the saved one, and once a fresh one
 * when Drive answers 401.
 */
package pe.evmedex.imou

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import kotlinx.coroutines.runBlocking

class DriveDataSource(
    private val drive: DriveClient,
    private val http: HttpDataSource = DefaultHttpDataSource.Factory().createDataSource(),
) : DataSource by http {
    override fun open(dataSpec: DataSpec): Long = try {
        http.setRequestProperty("Authorization", "Bearer " + runBlocking { drive.mediaAccessToken() })
        http.open(dataSpec)
    } catch (e: HttpDataSource.InvalidResponseCodeException) {
        if (e.responseCode != 401) throw e
        http.close()
        http.setRequestProperty("Authorization", "Bearer " + runBlocking { drive.mediaFreshToken() })
        http.open(dataSpec)
    }
}
