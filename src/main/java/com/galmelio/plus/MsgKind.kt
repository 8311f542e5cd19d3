/*
 * Seven message categories as plain enum constants, with no properties or behavior of their own.
 */
package com.galmelio.plus

enum class MsgKind { NONE, INFO, INVALID, NO_DUAL, VERIFY, CHANNEL, FAILED }
