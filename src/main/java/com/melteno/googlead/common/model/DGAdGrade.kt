package com.melteno.googlead.common.model

/**
 * Price tier; each grade is one bit of a mask.
 */
enum class DGAdGrade(val value: Long) {
    High(1L),
    Middle(1L shl 1),
    Low(1L shl 2),
    Unknown(1L shl 3);

    fun isHit(mask: Long): Boolean = (value and mask) != 0L
}
