/*
 * Implements ExtraEventRuleResolver by handing each call to a use case injected through Koin. Any
 * thrown error is reported to ExceptionHandlerRegistry, and the method then returns an empty key
 * set.
 */
package com.melteno.eventusecase

import com.melteno.common.model.event.ExceptionHandlerRegistry
import com.melteno.eventusecase.di.EventCoreKoinComponent
import com.melteno.eventusecase.usecase.ResolveExtraEventRuleKeysUsecase
import org.koin.core.component.inject

class ExtraEventRuleResolverImp : EventCoreKoinComponent(), ExtraEventRuleResolver {

    private val resolveExtraEventRuleKeysUsecase: ResolveExtraEventRuleKeysUsecase by inject()

    override suspend fun resolve(
        eventName: String,
        params: Map<String, Any>
    ): Set<String> {
        // Callers cannot tell a failed resolution from one that matched no keys, because both give
        // an empty set.
        return try {
            resolveExtraEventRuleKeysUsecase(eventName, params)
        } catch (throwable: Throwable) {
            ExceptionHandlerRegistry.handleError(throwable)
            emptySet()
        }
    }

}
