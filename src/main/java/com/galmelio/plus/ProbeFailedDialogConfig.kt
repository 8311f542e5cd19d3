package com.galmelio.plus

/**
 * Dialog 配置：标题、正文与按钮文案的资源 id。
 *
 * [showProceed] 决定是否显示继续按钮，默认不显示。
 */
data class ProbeFailedDialogConfig(
    val titleRes: Int,
    val messageRes: Int,
    val retryLabelRes: Int,
    val cancelLabelRes: Int,
    val showProceed: Boolean = false
)
