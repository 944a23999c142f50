/*
 * Wraps a Kotlin lambda as a Play services OnSuccessListener and passes each result through
 * unchanged.
 */
package pe.evmedex.imou

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessListenerAdapter<T>(private val function: (T) -> Unit) : OnSuccessListener<T> {
   override fun onSuccess(result: T) = function(result)
}
