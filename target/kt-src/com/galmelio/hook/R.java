package com.galmelio.hook;

/**
 * Resource class of the hook module; it declares no resources.
 */
public final class R {
    private R() {
    }
}
