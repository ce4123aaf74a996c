/*
 * Delivers either one result of type T or the exception that took its place.
 */
package com.melteno.googlead.common.fundation.json

interface SingleResultCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(error: Exception)
}
