/*
 * Adapts a dialog button press to handlePreClearContinueClick. The activity, target, installed set
 * and callbacks are held from construction and passed on with the clicked dialog and button index.
 */
package com.galmelio.plus

import android.content.DialogInterface
import androidx.activity.ComponentActivity

class PreClearContinueClickListener(
    private val activity: ComponentActivity,
    private val target: PreClearDualTarget,
    private val installed: Set<String>,
    private val onCancel: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onDismiss: (Any?) -> Unit,
    private val onConfirm: () -> Unit,
    private val onFinish: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = handlePreClearContinueClick(activity, target, installed, onCancel, onSelect, onDismiss, onConfirm, onFinish, dialog, which)
}
