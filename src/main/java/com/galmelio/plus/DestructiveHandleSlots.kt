package com.galmelio.plus

/**
 * 破壞性操作各彈窗的 handle 槽位（預清除警告、root 確認、解除安裝驗證、預清除探測失敗）。
 */
data class DestructiveHandleSlots<T>(
    var preClearWarning: T? = null,
    var rootConfirm: T? = null,
    var uninstallVerify: T? = null,
    var preClearProbeFailed: T? = null,
)
