/*
 * Applies one JSON page of clip items to the catalog and then stores the page cursor. The lookup
 * in each loop iteration depends on the clip already stored for that id. A missing required field
 * makes org.json throw, so the writes from earlier items stay but the cursor is not stored.
 */
package pe.evmedex.imou

import org.json.JSONArray
import org.json.JSONObject

/**
 * Aplica al catalogo una pagina de clips: los no disponibles solo siguen
 * disponibles si el Drive tiene alguna de sus grabaciones; los disponibles se
 * crean o actualizan. Guarda el nuevo cursor y lo devuelve.
 */
suspend fun Repository.syncClips(
    items: JSONArray,
    data: JSONObject,
): Long {
    for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        val id = item.getString("id")
        val current = dao.clip(id)
        // An unavailable item with no stored clip is skipped and never creates one.
        if (!item.getBoolean("available")) {
            if (current != null) {
                // The light lookup runs only when the original lookup returns null; a clip stays
                // available if either quality exists.
                val onDrive = drive.getRecording(id, "original") != null ||
                    drive.getRecording(id, "light") != null
                dao.put(current.copy(available = onDrive))
            }
            continue
        }
        // Lens is set only when the clip is created, so a stored clip keeps its lens.
        val clip = current ?: Clip(id = id, lens = item.getString("lens"), recorded = item.getString("recorded_at"))
        // optBoolean gives false when "person" is absent, so the field is cleared.
        val synced = clip.copy(
            recorded = item.getString("recorded_at"),
            durationMs = item.getLong("duration_ms"),
            bytes = item.getLong("bytes"),
            hash = item.getString("sha256"),
            width = item.getInt("width"),
            height = item.getInt("height"),
            codec = item.getString("codec"),
            audio = item.getBoolean("audio"),
            person = item.optBoolean("person"),
            available = true,
        )
        dao.put(synced)
    }
    // The cursor is read after every item has been written.
    val cursor = data.getLong("cursor")
    dao.putMeta(Meta("cursor", cursor.toString()))
    return cursor
}
