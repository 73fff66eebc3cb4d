package com.cyberex.client

import android.content.Context
import android.view.Gravity
import android.widget.Toast

/** Shows a toast at the bottom center, raised by 180dp. */
fun Context.showRaisedToast(message: String, length: Int = Toast.LENGTH_SHORT) {
  // 180dp is converted to pixels, e.g. density 2.0 gives 360 px.
  Toast.makeText(applicationContext, message, length).apply {
    setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, (180 * resources.displayMetrics.density).toInt())
    show()
  }
}
