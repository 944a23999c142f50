package pe.evmedex.imou

// Configured targets first; the newest evidence still leads within each group.
internal fun syncOrder(options: Options): Comparator<Clip> = compareByDescending<Clip> {
        it.wanted || it.isProtected
    }
    .thenByDescending { options.personFirst && it.person }
    .thenByDescending { it.recorded }
