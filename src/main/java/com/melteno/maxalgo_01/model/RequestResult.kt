/*
 * Outcomes of one request, saved by name in each lock's result window.
 */
package com.melteno.maxalgo_01.model

/** 单次请求最终结果。 */
enum class RequestResult {
    FILLED,
    UNFILLED,
    FAILED,
    SHOW_FAILED,
    EXPIRED
}
