package com.bellavia.app.channel

/** Фаза установки обновления. */
enum class InstallPhase(val raw: Int) {
  /** Проверка пакета. */
  VERIFYING(0),
  /** Нужен явный opt-in «установка из неизвестных источников». */
  NEED_UNKNOWN_SOURCES(1),
  /** Открыт системный инсталлер, ждём подтверждения пользователя. */
  AWAITING_USER_CONFIRM(2),
  INSTALLING(3),
  SUCCESS(4),
  /** Терминальный отказ с причиной в [InstallReport.message]. */
  FAILED(5),
  /** Отменено пользователем в системном инсталлере. */
  CANCELED(6);

  companion object {
    /**
     * Raw values are 0..6 in declaration order; anything else yields null rather than an
     * exception.
     */
    fun ofRaw(raw: Int): InstallPhase? = values().firstOrNull { it.raw == raw }
  }
}
