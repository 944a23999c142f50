package pe.evmedex.imou

import java.io.IOException

/** Descarga aplazada hasta que Android permita reanudarla. */
class DriveDownloadPaused(message: String = "Descarga aplazada; se reanudará cuando Android lo permita") :
    IOException(message)
