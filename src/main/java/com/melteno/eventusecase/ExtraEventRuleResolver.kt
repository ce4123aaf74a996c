package com.melteno.eventusecase

/**
 * 外部事件规则解析器接口
 * 
 * @see ExtraEventRuleResolverImp
 */
interface ExtraEventRuleResolver {

    /**
     * 解析自定义事件规则，获取匹配的 key 集合
     * 
     * @param eventName 事件名称
     * @param params 事件参数
     * @return 匹配到的 key 集合
     */
    suspend fun resolve(eventName: String, params: Map<String, Any>): Set<String>

}
