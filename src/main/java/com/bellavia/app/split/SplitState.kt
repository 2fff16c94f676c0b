package com.bellavia.app.split

/** Сплит-режим и список пакетов. */
data class SplitState(val mode: Int, val packages: List<String>) {
    companion object {
        /** Режимы: OFF=0, INCLUDE=1, EXCLUDE=2. */
        const val MODE_OFF = 0
        const val MODE_INCLUDE = 1
        const val MODE_EXCLUDE = 2
        /**
         * Mode 0 lets configure fall back to tunnel-config lists.
         */
        val OFF = SplitState(MODE_OFF, emptyList())
    }
}
