package com.garsario.core

/* Process-level holder for the URI strings selected during the current session. */
object SessionUriHolder {
    /**
     * An empty string means nothing has been selected yet.
     */
    var scanUri = ""
    var dupUri = ""
    var compareUriA = ""
    var compareUriB = ""
}
