package com.bellavia.app.channel

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import java.util.concurrent.atomic.AtomicReference

/**
 * Прозрачная Activity согласия VPN.
 *
 * [android.net.VpnService.prepare] требует Activity, чтобы показать системный диалог.
 *
 * Результат через static [pending] (максимум один обмен согласием за раз). Результат `null`
 * из [android.net.VpnService.prepare] означает, что согласие уже есть — тогда результат сразу
 * true; неодобрение, сбой prepare или сбой запуска диалога — false.
 */
class ConsentActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A throwing prepare is reported as not granted.
    val intent = try {
      VpnService.prepare(this)
    } catch (_: Throwable) {
      deliver(false)
      finish()
      return
    }
    if (intent == null) {
      deliver(true)
      finish()
      return
    }
    val started = try {
      startActivityForResult(intent, REQ_CONSENT)
      true
    } catch (_: Throwable) {
      false
    }
    // If the dialog cannot be launched, report false and close; otherwise stay open until
    // onActivityResult.
    if (!started) {
      deliver(false)
      finish()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Other request codes are ignored and leave the activity open.
    if (requestCode == REQ_CONSENT) {
      deliver(resultCode == RESULT_OK)
      finish()
    }
  }

  private fun deliver(granted: Boolean) {
    // getAndSet clears the callback, so it runs at most once even if deliver is reached twice.
    val cb = pending.getAndSet(null)
    cb?.invoke(granted)
  }

  companion object {

    private const val REQ_CONSENT = 0xC0DE // код запроса VPN-prepare

    // Колбек, захваченный на время обмена согласием.
    private val pending = AtomicReference<((Boolean) -> Unit)?>(null)

    /** Показать системный диалог согласия над [activity]; [onResult] получает одобрение/неодобрение. */
    fun request(activity: Activity, onResult: (Boolean) -> Unit) {
      // A second request before delivery replaces the earlier callback, which then never fires.
      pending.set(onResult)
      activity.startActivity(Intent(activity, ConsentActivity::class.java))
    }
  }
}
