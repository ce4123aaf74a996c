/*
 * Sends analytics calls to registered listeners, each known by a platform name. registerListener
 * creates the shared Event holder on first use and records names in platformNames, so each name is
 * registered at most once; unregisterListener removes both the name and the listener. Every track
 * and super-property call passes two checks: the enable flag, which starts off, and a list of
 * target platforms. Overloads without a list target only defaultPlatformName. A listener whose
 * platformName is in the target list gets the matching on* callback and a debug log line.
 */
package com.melteno.eventtracking

import com.melteno.common.DGLog
import com.melteno.common.Event
import org.json.JSONObject

internal class EventTracking : IEventTracking {

    private val tag = "EventTracking-1.0.0"
    override val version = "1.0.0"

    /**
     * Starts false, so every dispatch method logs a warning and returns until setEnable(true) is
     * called; registering listeners does not check it.
     */
    private var enable: Boolean = false

    private var defaultPlatformName: String = ""
    /**
     * Names of registered listeners, used to turn away a second listener that reports an already
     * registered platformName.
     */
    private var platformNames = mutableListOf<String>()
    /**
     * Stays null until the first registerListener call, so dispatches made before any registration
     * do nothing.
     */
    private var events: Event<EventTrackingListener>? = null

    override fun setEnable(isEnabled: Boolean) {
        enable = isEnabled
    }

    override fun registerListener(listener: EventTrackingListener) {
        if (events == null) {
            events = Event()
        }

        // Duplicates are found by name, not by instance: a different listener object with a name
        // already in the list is logged and ignored.
        if (!platformNames.contains(listener.platformName())) {
            platformNames.add(listener.platformName())
            events?.addListener(listener)
            DGLog.d(tag, "添加事件分析平台: ${listener.platformName()}")
        } else {
            DGLog.d(tag, "事件分析平台重复添加: ${listener.platformName()}")
        }
    }

    override fun unregisterListener(listener: EventTrackingListener) {
        // Removing the name lets a listener with this platform name be registered again later.
        platformNames.remove(listener.platformName())
        events?.removeListener(listener)
        DGLog.d(tag, "移除事件分析平台: ${listener.platformName()}")
    }

    override fun setDefaultPlatform(platform: String) {
        defaultPlatformName = platform
    }

    override fun track(eventName: String, eventParams: JSONObject?) {
        // Wraps the default platform in a one-element array, so only a listener with exactly that
        // name receives the event.
        track(eventName, eventParams, arrayOf(defaultPlatformName))
    }

    /**
     * Example: with listeners named "a" and "c" and eventPlatforms ["a","b"], only "a" gets
     * onTrack, logged with target "a,b"; "b" matches no listener and is skipped without a log.
     */
    override fun track(eventName: String, eventParams: JSONObject?, eventPlatforms: Array<String>) {
        if (!enable) {
            DGLog.w(tag, "发送事件失败，模块已被禁用")
            return
        }
        // The super-property methods below use the same filter: a listener is called only if its
        // platformName appears in eventPlatforms.
        events?.apply {
            notifyListeners {
                if (eventPlatforms.contains(it.platformName())) {
                    it.onTrack(eventName, eventParams)
                    DGLog.d(
                        tag,
                        "事件发送: 事件名(${eventName}) 事件参数(${eventParams?.toString()}) 当前平台(${it.platformName()}) 目标平台(${
                            eventPlatforms.joinToString(
                                ","
                            )
                        })"
                    )
                }
            }
        }
    }

    override fun setSuperProperty(superProperty: JSONObject) {
        setSuperProperty(superProperty, arrayOf(defaultPlatformName))
    }

    override fun setSuperProperty(superProperty: JSONObject, eventPlatforms: Array<String>) {
        if (!enable) {
            DGLog.w(tag, "设置公共属性失败，模块已被禁用")
            return
        }
        events?.apply {
            notifyListeners {
                if (eventPlatforms.contains(it.platformName())) {
                    it.onSetSuperProperty(superProperty)
                    DGLog.d(
                        tag, "设置公共属性: 公共属性(${superProperty}) 当前平台(${it.platformName()}) 目标平台(${
                            eventPlatforms.joinToString(
                                ","
                            )
                        })"
                    )
                }

            }
        }
    }

    override fun unsetSuperProperty(keys: Array<String>) {
        unsetSuperProperty(keys, arrayOf(defaultPlatformName))
    }

    override fun unsetSuperProperty(
        keys: Array<String>,
        eventPlatforms: Array<String>
    ) {
        if (!enable) {
            DGLog.w(tag, "取消设置公共属性失败，模块已被禁用")
            return
        }
        events?.apply {
            notifyListeners {
                if (eventPlatforms.contains(it.platformName())) {
                    // keys are passed on as given, so an empty array still reaches the listener's
                    // onUnsetSuperProperty.
                    it.onUnsetSuperProperty(keys)
                    DGLog.d(
                        tag, "取消设置公共属性: 公共属性keys(${keys.joinToString(",")}) 当前平台(${it.platformName()}) 目标平台(${
                            eventPlatforms.joinToString(
                                ","
                            )
                        })"
                    )
                }
            }
        }
    }

    override fun clearSuperProperty() {
        clearSuperProperty(arrayOf(defaultPlatformName))
    }

    /**
     * Clears properties only on the targeted listeners; the others keep their super properties.
     */
    override fun clearSuperProperty(eventPlatforms: Array<String>) {
        if (!enable) {
            DGLog.w(tag, "移除所有公共属性失败，模块已被禁用")
            return
        }
        events?.apply {
            notifyListeners {
                if (eventPlatforms.contains(it.platformName())) {
                    it.onClearSuperProperty()
                    DGLog.d(
                        tag,
                        "移除所有公共属性: 当前平台(${it.platformName()}) 目标平台(${
                            eventPlatforms.joinToString(
                                ","
                            )
                        })"
                    )
                }

            }
        }
    }
}
