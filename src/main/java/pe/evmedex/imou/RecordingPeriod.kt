/*
 * Selectable recording time ranges, each carrying its display label.
 */
package pe.evmedex.imou

enum class RecordingPeriod(val label: String) {
    ALL("Todo el día"),
    FROM("Desde una hora"),
    BETWEEN("Entre dos horas"),
    HOUR("Una hora completa")
}
