/*
 * Holds one analytics event: its name and a map of non-null property values.
 */
package com.melteno.googlead.common.model

data class DGAdEvent(val eventName: String,val properties: Map<String, Any>)
