package com.bellavia.app.channel

/** Тип ошибки, который Pigeon обрабатывает специально. */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
