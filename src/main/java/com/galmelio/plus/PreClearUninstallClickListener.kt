/*
 * Adapts a dialog button press to handlePreClearUninstallClick. The dialog slots, host activity,
 * package lists, target and callbacks are fixed at construction, and each click forwards them
 * unchanged.
 */
package com.galmelio.plus

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.activity.ComponentActivity

class PreClearUninstallClickListener(
    private val slots: DestructiveHandleSlots<AlertDialog>,
    private val activity: ComponentActivity,
    private val installed: List<String>,
    private val selected: List<String>,
    private val onCancel: () -> Unit,
    private val extras: List<String>,
    private val target: PreClearDualTarget,
    private val onRootVerified: () -> Unit,
    private val onConfirm: (Any?) -> Unit,
    private val onProceed: () -> Unit,
    private val onFinish: () -> Unit
) : DialogInterface.OnClickListener {
    /**
     * The clicked dialog and button index are passed last, after the stored fields in constructor
     * order.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = handlePreClearUninstallClick(slots, activity, installed, selected, onCancel, extras, target, onRootVerified, onConfirm, onProceed, onFinish, dialog, which)
}
