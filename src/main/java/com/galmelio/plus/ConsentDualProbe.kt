package com.galmelio.plus

/**
 * Sonda de paquetes-en-dual hecha al uid capturado en el consent
 * ([PolicyWriteConsent.capturedUserId]) sobre su delta.
 */
suspend fun consentDualProbe(consent: PolicyWriteConsent): DualProbeResult =
    probeDualApps(consent.delta, consent.capturedUserId)
