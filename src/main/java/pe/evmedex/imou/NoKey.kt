package pe.evmedex.imou

/** Devuelve null para cualquier item. */
object NoKey : ((Any) -> Any?) { override fun invoke(item: Any) = null }
