package com.bellavia.app.split

/**
 * «РФ/Банки/госуслуги напрямую» — для режима exclude: эти пакеты ВСЕГДА в обход
 * туннеля (+ пакеты пользователя).
 */
object RuDirectPreset {

    /**
     * Order matters only in the merge: mergeForExclude puts user packages first, then these, and
     * drops repeats, so a package the user already listed keeps its position.
     */
    val packages: List<String> = listOf(
        // --- Госуслуги / налоги
        "ru.rostel",
        "ru.gosuslugi.pos",
        "ru.fns.billing",
        "ru.nalog.app",
        // --- Банки
        "ru.sberbankmobile",
        "ru.sberbank.sberbankir",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "com.idamob.tinkoff.android",
        "ru.gazprombank.android.mobilebank.app",
        "ru.raiffeisennews",
        "ru.rshb.mbe",
        "ru.mkb.mobile",
        "ru.psbank.mobile",
        "ru.openbank.mobile",
        "com.openbank",
        "ru.simpls.brokermobile",
        // --- Платежи
        "ru.yoomoney.app",
        "ru.sbolpay",
        "ru.mts.money"
    )

    /** Пользовательский список + пресет РФ/банки/гос — для exclude, без дублей. */
    fun mergeForExclude(userPackages: List<String>): List<String> =
        (userPackages + packages).distinct()
}
