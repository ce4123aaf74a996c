/*
 * Keeps event configuration in EventDataSource and seeds it once from a remote JSON file or a
 * bundled asset. loadEventConfig runs on ioDispatcher inside coroutineScope and stops if a config
 * is already stored. Otherwise fetchConfigFromUrl downloads the file, falling back to the asset
 * when the body is empty, and parseEventConfig filters and converts the items before they are
 * saved. The save and repeat-config methods block the calling thread with runBlocking until the
 * data source finishes. Errors are reported to ExceptionHandlerRegistry, and parse failures reach
 * callers only as a null config.
 */
package com.melteno.data.event

import android.content.Context
import com.melteno.common.model.config.DynamicIntValueDeserializer
import com.melteno.common.model.config.DynamicValue
import com.melteno.common.model.config.LGDataAdapter
import com.melteno.common.model.event.DynamicEventConfigItem
import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.EventConfigItem
import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.common.model.event.LgData
import com.melteno.common.model.event.RawEventConfig
import com.melteno.common.model.event.RepeatEventConfig
import com.melteno.common.model.json.JsonFetcher
import com.melteno.data.event.datastore.EventDataSource
import com.melteno.googlead.common.utils.TKLog
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class EventRepositoryImp(
    private val context: Context,
    private val eventDataSource: EventDataSource,
    private val ioDispatcher: CoroutineDispatcher,
    private val jsonFetcher: JsonFetcher,
    private val eventConfigURL: String,
    private val coroutineScope: CoroutineScope
) : EventRepository {

    /**
     * The caller's thread is blocked until the write finishes.
     */
    override fun saveEventConfig(eventConfig: EventConfig) {
        runBlocking {
            eventDataSource.saveEventConfig(eventConfig)
        }
    }

    override fun getEventConfig(): Flow<EventConfig?> {
        return eventDataSource.getEventConfig()
    }

    private fun fetchConfigFromUrl(context: Context): EventConfig? {
        // No separator is inserted, so eventConfigURL must end with one: base "x/" and package
        // "a.b" give "x/a.b.v3.json".
        val eventConfigUrl = eventConfigURL + context.packageName + ".v3.json"
        try {
            val eventConfigJson = jsonFetcher.fetchJsonFromUrl(eventConfigUrl)
            // Only an empty body falls back to the asset; a thrown fetch or parse error is
            // reported and yields null without trying the asset.
            return if (eventConfigJson.isNotEmpty()) {
                parseEventConfig(eventConfigJson)
            } else {
                readLocalDataFromAsset(context)
            }
        } catch (e: java.lang.Exception) {
            ExceptionHandlerRegistry.handleError(e)
        }
        return null
    }

    /**
     * Any failure opening, reading or parsing the asset returns null without reporting it.
     */
    private fun readLocalDataFromAsset(context: Context): EventConfig? {
        return try {
            context.assets.open("LocalConfigData.json").use { inputStream ->
                TKLog.d(TAG, "readLocalDataFromAsset: from asset LocalConfigData.json")
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                parseEventConfig(jsonString)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseEventConfig(eventConfigJson: String): EventConfig {
        val gson = GsonBuilder()
            .registerTypeAdapter(LgData::class.java, LGDataAdapter())
            .registerTypeAdapter(DynamicValue::class.java, DynamicIntValueDeserializer())
            .create()

        // The declared field names of EventConfigItem, read by reflection, form the set of allowed
        // JSON keys.
        val eventConfigItemFields = EventConfigItem::class.java.declaredFields
            .map { it.name }
            .toSet()

        // The root must be a JSON array; any other root throws here, which the caller's catch
        // turns into null.
        val eventConfigJsonArray = JsonParser.parseString(eventConfigJson).asJsonArray
        val validItems = mutableListOf<DynamicEventConfigItem>()

        eventConfigJsonArray.forEachIndexed { index, element ->
            val eventName = runCatching {
                element.asJsonObject.get("event")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
            }.getOrNull() ?: "<unknown>"

            try {
                // Normalization runs before the key check, so the allowed-key test sees the
                // normalized object.
                val item = element.asJsonObject
                    .let { ExtraEventConfigNormalizer.normalize(it) }
                // Items carrying keys unknown to EventConfigItem are skipped
                val extraField = item.entrySet().map { it.key }.firstOrNull { it !in eventConfigItemFields
                }

                // Such items are only logged, not reported, and do not count as valid.
                if (extraField != null) {
                    TKLog.d(TAG, " Extra field found: $extraField")
                } else {
                    val dynamicEventConfigItem = gson.fromJson(item, DynamicEventConfigItem::class.java)
                    if (dynamicEventConfigItem.isValid()) {
                        validItems.add(dynamicEventConfigItem)
                    } else {
                        ExceptionHandlerRegistry.handleError(IllegalArgumentException("Invalid config item: $dynamicEventConfigItem"))
                    }
                }
            } catch (e: Exception) {
                // A failing item is logged and reported, and the loop moves on to the next index.
                val errorMessage = "Invalid AEMS config: index=$index, event=$eventName, ${e.message}"
                TKLog.e(TAG, errorMessage)
                ExceptionHandlerRegistry.handleError(IllegalArgumentException(errorMessage, e))
            }
        }

        // An empty array yields an empty config, but a non-empty one with nothing usable throws;
        // for example, three items that all carry extra keys.
        if (eventConfigJsonArray.size() > 0 && validItems.isEmpty()) {
            throw IllegalArgumentException("AEMS config contains no valid items")
        }

        // The log prints both the converted item count and the final list size.
        val validEventConfigItems = validItems.map { it.toRawEventConfigItem() }
        val eventConfig: EventConfig = RawEventConfig(validEventConfigItems).toEventConfig()
        TKLog.d(TAG, "parseEventConfig size: (${validEventConfigItems.size}, ${eventConfig.eventConfigItemList.size})")
        return eventConfig
    }

    override fun loadEventConfig(context: Context) {
        coroutineScope.launch(ioDispatcher) {
            try {
                // Any stored non-null config ends the job, so this method never refreshes an
                // existing config.
                val localEventConfig = eventDataSource.getEventConfig().first()
                if (localEventConfig != null) return@launch

                // A null fetch result leaves the store unchanged.
                val eventConfig = fetchConfigFromUrl(context) ?: return@launch

                eventDataSource.saveEventConfig(eventConfig)
                TKLog.d(TAG, "saveEventConfig: $eventConfig")
            } catch (e: java.lang.Exception) {
                ExceptionHandlerRegistry.handleError(e)
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun getRepeatEventConfig(): List<RepeatEventConfig> {
        // Blocks until the data source emits its first list.
        return runBlocking {
            eventDataSource.getRepeatEventConfigList().first()
        }
    }

    @Throws(InterruptedException::class)
    override fun saveRepeatEventConfig(repeatEventConfigList: List<RepeatEventConfig>) {
        // Save failures are reported and swallowed, so the caller cannot tell that the write
        // failed.
        runBlocking {
            try {
                eventDataSource.saveRepeatEventConfigList(repeatEventConfigList)
            } catch (e: java.lang.Exception) {
                ExceptionHandlerRegistry.handleError(e)
            }
        }
    }

    companion object {
        const val TAG: String = "[Sta]EventRepository"
    }

}
