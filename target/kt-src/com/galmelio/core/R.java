package com.galmelio.core;

/**
 * Resource class of the core module; it declares no resources.
 */
public final class R {
    private R() {
    }
}
