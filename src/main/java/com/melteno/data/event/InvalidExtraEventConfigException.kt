/*
 * Carries the rejected field path alongside a "path: reason" message.
 */
package com.melteno.data.event

class InvalidExtraEventConfigException(
    val fieldPath: String,
    reason: String,
) : IllegalArgumentException("$fieldPath: $reason")
