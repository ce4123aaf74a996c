/*
 * Returns the ids of configured extra-event rules that match an event name and its params. The
 * first call launches a collector that rebuilds a by-event-name rule index on each config
 * emission. Until an index exists, each call reads the current config itself.
 */
package com.melteno.eventusecase.usecase

import com.melteno.common.model.event.EventConfig
import com.melteno.common.model.event.ExtraEventRule
import com.melteno.common.model.event.ExtraEventRuleIdFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class ResolveExtraEventRuleKeysUsecase(
    private val getEventConfigUsecase: GetEventConfigUsecase,
    private val coroutineScope: CoroutineScope
) {
    @Volatile
    private var configReady = false

    @Volatile
    private var ruleIndex: Map<String, List<ExtraEventRule>> = emptyMap()

    private val observerStarted = AtomicBoolean(false)

    /**
     * Ids come back in config order without duplicates, and an event with no rules yields an empty
     * set.
     */
    suspend operator fun invoke(eventName: String, params: Map<String, Any>?): Set<String> {
        startObservingConfig()

        if (!configReady) {
            // A null config returns an empty set and leaves configReady false, so the next call
            // reads again.
            val eventConfig = getEventConfigUsecase().first() ?: return emptySet()
            updateIndex(eventConfig)
        }

        return ruleIndex[eventName]
            .orEmpty()
            .asSequence()
            .filter { it.matches(params) }
            .map { it.id }
            .toCollection(LinkedHashSet())
    }

    private fun startObservingConfig() {
        // Only the caller that flips the flag launches the collector, so concurrent first calls
        // start just one.
        if (!observerStarted.compareAndSet(false, true)) {
            return
        }

        coroutineScope.launch {
            getEventConfigUsecase().collect { eventConfig ->
                if (eventConfig == null) {
                    // Clearing readiness sends later calls back to reading the config directly.
                    ruleIndex = emptyMap()
                    configReady = false
                } else {
                    updateIndex(eventConfig)
                }
            }
        }
    }

    private fun updateIndex(eventConfig: EventConfig) {
        val rules = linkedMapOf<String, ExtraEventRule>()
        eventConfig.eventConfigItemList.forEach { eventConfigItem ->
            eventConfigItem.extra_events.orEmpty().forEach { (ruleId, _) ->
                val rule = ExtraEventRuleIdFactory.decode(ruleId) ?: return@forEach
                // Keys that fail to decode are skipped, and putIfAbsent keeps the first rule for
                // an id listed by several items.
                rules.putIfAbsent(rule.id, rule)
            }
        }
        ruleIndex = rules.values.groupBy { it.eventName }
        // This is set after the index is assigned, so a call that sees true also sees the new
        // index.
        configReady = true
    }
}
