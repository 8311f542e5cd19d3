package com.galmelio.plus

/** Cleanup hook for state left behind under the legacy exec tag. */
fun interface ShizukuLegacyCleaner { fun removeLegacy() }
