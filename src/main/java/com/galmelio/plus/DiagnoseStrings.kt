/*
 * Maps every DiagnoseCode to a pair of Chinese texts, with the summary first and the next step
 * second, matching DiagnoseEvent's summaryZh and nextStepZh.
 */
package com.galmelio.plus

/**
 * 各 [DiagnoseCode] 的中文摘要與下一步文案。
 */
internal object DiagnoseStrings {
    /**
     * All nine codes have a row here; a new enum constant needs one too, or TABLE[code] returns
     * null.
     */
    val TABLE: Map<DiagnoseCode, Pair<String, String>> = mapOf(
        DiagnoseCode.OK to ("就緒" to "無需處理"),
        DiagnoseCode.CHANNEL_ERROR to ("通道錯誤：命令執行失敗" to "檢查授權後點「重新連線並更新」重試"),
        DiagnoseCode.NO_DUAL to ("找不到雙開 profile" to "確認雙開已建立後點「重新連線並更新」"),
        DiagnoseCode.VERIFY_MISMATCH to ("驗證不一致：寫入回報成功但重查不符" to "點「重新連線並更新」重查，不要重複寫入"),
        DiagnoseCode.VERIFY_UNKNOWN to ("結果未知：寫入後無法查證" to "點「重新連線並更新」重新查證後再決定"),
        DiagnoseCode.STILL_INSTALLED to ("移除未生效：套件仍在" to "點「重新連線並更新」重查後再試一次移除"),
        DiagnoseCode.OP_FAILED to ("操作失敗：命令回報失敗" to "檢查訊息後重試，或點「重新連線並更新」"),
        DiagnoseCode.INVALID_INPUT to ("輸入無效或拒絕寫入" to "修正輸入或切換到可用通道後重試"),
        DiagnoseCode.PROBE_FAILED to ("探測未通過：通道唯讀" to "檢查授權後點「重新連線並更新」重試"),
    )
}
