/*
 * Lists the execution channels a user can prefer, including automatic selection.
 */
package com.galmelio.plus

enum class ChannelPreference { AUTO, ROOT, SHIZUKU, LSPOSED }
