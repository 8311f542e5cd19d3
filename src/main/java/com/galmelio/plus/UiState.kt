package com.galmelio.plus

import com.galmelio.core.DualProfile
import com.galmelio.core.Privilege

/**
 * 整个 UI 的状态容器。
 */
data class UiState(
    val privilege: Privilege = Privilege.NONE,
    val channel: ChannelPreference = ChannelPreference.AUTO,
    val channelReady: Boolean = false,
    val resolvedGateway: ResolvedChannel = ResolvedChannel.NOOP,
    /** probe/inventory 实际执行身份。 */
    val execIdentity: Privilege = Privilege.NONE,
    val anyProbePassed: Boolean = false,
    /** 最近一次 probe 覆盖的范围（NONE=未探针）。 */
    val probeScope: ProbeScope = ProbeScope.NONE,
    /** pm 是否可读。null=未探针。 */
    val pmReadable: Boolean? = null,
    /** 写入是否就绪。 */
    val writeReady: Boolean = false,
    /** 当前封锁/降级项；null=无。 */
    val degrade: WriteBlock? = null,
    val hookActive: Boolean = false,
    /** hook 作用域快照。 */
    val hookScopes: Set<String> = emptySet(),
    /** hook 状态细分。 */
    val hookStatus: HookStatus = HookStatus.UNKNOWN_NO_DIAGNOSTIC,
    /** 最近一轮活检完成的时刻；0=从未活检。 */
    val hookQueriedAtMs: Long = 0L,
    /** 上次 hook 标记写入的时刻；null=未知。 */
    val hookMarkerTimeMs: Long? = null,
    /** 本轮 hook 是否经网关确认。 */
    val hookViaGateway: Boolean = false,
    /** hook 诊断是否进行中。 */
    val hookQuerying: Boolean = false,
    /** hook 是否在本次启动中确认。 */
    val hookBootFresh: Boolean = false,
    /** 双开配置列表。空=未刷新。 */
    val profiles: List<DualProfile> = emptyList(),
    /** 已建克隆集。 */
    val cloned: List<String> = emptyList(),
    /** 上次盘点快照。 */
    val inventory: InventorySnapshot = InventorySnapshot.unknown(),
    /** 最近一次特权操作结果。 */
    val lastOperation: LastOperation? = null,
    /** 最近一次诊断结论。 */
    val diagnose: DiagnoseEvent? = null,
    val loading: Boolean = true,
    /** 一次性轻反馈文案；空=无。 */
    val msg: String = "",
    /** msg 的种类。NONE=无消息。 */
    val msgKind: MsgKind = MsgKind.NONE,
    /** 两段式移除：非空＝待二次确认的条目。 */
    val pendingRemove: PendingRemove? = null,
    /** 策略草稿选中集。 */
    val policyDraft: Set<String> = emptySet(),
    /** 草稿是否已加载。false=未知。 */
    val policyDraftKnown: Boolean = false,
    /** 草稿是否损坏。 */
    val policyDraftCorrupt: Boolean = false,
    /** 策略修复后是否需要重启 hook。 */
    val policyRepairNeedsHookRestart: Boolean = false,
    /** 待确认的策略写入；非 null=待批。 */
    val pendingPolicyWrite: PendingPolicyWrite? = null,
    /** 策略写入阶段。 */
    val policyWritePhase: PolicyWritePhase = PolicyWritePhase.IDLE,
    /** 策略写入轮次号。 */
    val policyPhaseEpoch: Long = 0L,
    /** 策略刷新是否进行中。 */
    val policyRefreshing: Boolean = false,
    /** 源应用列表。 */
    val sourceCatalog: List<SourceAppEntry> = emptyList(),
    /** 源应用搜索查询。 */
    val sourceQuery: String = "",
    /** 是否包含系统应用。 */
    val includeSystemApps: Boolean = false,
    /** 列表多选集。 */
    val selectedKeys: Set<String> = emptySet(),
    /** 最近一轮批量操作结果。 */
    val batchReport: BatchReport? = null,
    val writing: Boolean = false,
    val policyMessage: String = "",
    val policyMessageKind: MsgKind = MsgKind.NONE,
    val policyRepair: Boolean = false,
    val policyError: Boolean = false,
    val policyConfirm: PendingPolicyWrite? = null,
)
