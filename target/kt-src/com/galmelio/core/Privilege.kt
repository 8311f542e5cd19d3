package com.galmelio.core

/** 权限等级。 */
enum class Privilege { NONE, SHELL, ROOT }
