/*
 * Forwards each click to MainActivity.onWriteListToggleClick, passing the activity, pending
 * write, list, text view, scroll view and button captured at construction, plus the clicked view.
 */
package com.galmelio.plus

import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

class WriteListToggleClickListener(val activity: MainActivity, val write: PendingPolicyWrite, val list: List<*>, val textView: TextView, val scrollView: ScrollView, val button: Button) : View.OnClickListener {
  override fun onClick(view: View?) {
    MainActivity.onWriteListToggleClick(activity, write, list, textView, scrollView, button, view)
  }
}
