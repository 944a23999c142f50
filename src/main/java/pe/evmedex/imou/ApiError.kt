/*
 * An HTTP failure of the server API: the status code and a user-facing message.
 */
package pe.evmedex.imou

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
