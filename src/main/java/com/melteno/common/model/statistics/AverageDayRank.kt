package com.melteno.common.model.statistics

/**
 * 平均每天的收入排行数据
 */
data class AverageDayRank(
    val day: Int,   //游戏第几天
    val incomeRankData: List<Int>
)
