/*
 * Confidence level for a read identity: low or medium.
 */
package com.galmelio.core

enum class IdentityConfidence { LOW, MED }
