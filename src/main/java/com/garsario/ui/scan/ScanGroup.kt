package com.garsario.ui.scan

data class ScanGroup(val folder: String, val files: List<ScanFile>) {
    val count get() = files.size
    val totalSize get() = files.sumOf { it.ref.size }
    /**
     * Bitrates of zero or below are skipped, so with none positive this gives 0.
     */
    val kbpsMin get() = files.filter { it.kbps > 0 }.minOfOrNull { it.kbps } ?: 0
    val kbpsMax get() = files.maxOfOrNull { it.kbps } ?: 0
    /**
     * Counts only bitrates strictly above threshold; equal ones are not counted.
     */
    fun uncompressed(threshold: Int) = files.count { it.kbps > threshold }

    /** Igaz, ha a csoport nem üres, és a bitráták legfeljebb 8 kbps-sel térnek el egymástól. */
    val uniform get() = files.isNotEmpty() && (kbpsMax - kbpsMin) <= 8
}
