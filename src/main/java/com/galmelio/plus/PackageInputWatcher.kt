/*
 * Validates package-name input as it is typed. After each edit the text is checked, any error is
 * shown on the target field, and the activity re-evaluates its manual controls.
 */
package com.galmelio.plus

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PackageInputWatcher(
  private val target: EditText,
  private val activity: MainActivity,
) : TextWatcher
{
  override fun afterTextChanged(s: Editable?) {
    // Null text is checked as an empty string.
    val err = packageInputError(s?.toString().orEmpty())
    // A null error code clears the field's error. A non-null code is turned into a message by
    // resolvePackageInputError.
    target.error = err?.let { resolvePackageInputError(activity, it) }
          activity.refreshManualEnablement()
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
