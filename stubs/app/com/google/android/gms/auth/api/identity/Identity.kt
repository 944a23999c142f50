/*
 * Stand-in for Google's sign-in service: the authorization API of Play services
 * (com.google.android.gms:play-services-auth), which is not on the class path here. A sign-in
 * service is not rebuilt; these are only the members Casa calls, in the library's own shape.
 *
 * No Google account exists on this machine. A token is granted without a resolution step only when
 * a test or the run sets it so, through the system properties
 *   google.identity.token    the access token Google would grant (the stub server accepts it),
 *   google.identity.account  the account that has consented (blank: any account),
 * and only for the Drive read-only scope. Otherwise authorize reports that a resolution (the user's
 * consent screen) is needed. The consent screen itself is not shown: a result that comes back from
 * it counts as cancelled.
 */
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient(context)
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>, val account: Account?) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun setAccount(account: Account) = apply { this.account = account }
        fun build() = AuthorizationRequest(scopes, account)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

class AuthorizationClient internal constructor(private val context: Context) {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val account = System.getProperty("google.identity.account").orEmpty()
        val granted = token() != null &&
            request.requestedScopes.isNotEmpty() &&
            request.requestedScopes.all { it.scopeUri == DRIVE_READONLY } &&
            (account.isBlank() || account.equals(request.account?.name, ignoreCase = true))
        return Tasks.forResult(
            if (granted) AuthorizationResult(token(), null)
            else AuthorizationResult(null, PendingIntent.getActivity(
                context, 0, Intent(ACTION_CONSENT).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE,
            )),
        )
    }

    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult = throw ApiException(Status(CommonStatusCodes.CANCELED))

    private fun token() = System.getProperty("google.identity.token")?.takeIf(String::isNotBlank)

    private companion object {
        const val DRIVE_READONLY = "https://www.googleapis.com/auth/drive.readonly"
        const val ACTION_CONSENT = "com.google.android.gms.auth.api.identity.CONSENT"
    }
}
