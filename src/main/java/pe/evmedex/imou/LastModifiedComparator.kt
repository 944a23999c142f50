/*
 * Orders files by modification time, with the oldest first.
 */
package pe.evmedex.imou

import java.io.File

/**
 * Ordena los archivos del mas antiguo al mas reciente segun su fecha de modificacion.
 */
class LastModifiedComparator : Comparator<File> {
    /**
     * Equal timestamps compare as 0, leaving their order to the sort.
     */
    override fun compare(first: File, second: File): Int = first.lastModified().compareTo(second.lastModified())
}
