package com.melteno.common.global.model.extension

import java.util.concurrent.TimeUnit

// 定义一个扩展函数 String.convertTo<T>，用于将String类型转换为T类型
inline fun <reified T> String?.convertTo(defaultValue: T): T = try {
  when(T::class) {
    // A failed cast or a null conversion falls back to defaultValue, so "abc".convertTo(0) gives
    // 0.
    String::class -> this as? T
    Int::class -> this?.toIntOrNull() as? T
    Double::class -> this?.toDoubleOrNull() as? T
    else -> null
  } ?: defaultValue
}catch (e: Exception){
  defaultValue
}

/**
 * 解析时间
 * 格式：数字 [SECONDS|MINUTES|HOURS|DAYS]
 * 示例：30 MINUTES，120 SECONDS，2 HOURS，1 DAYS
 *
 * @return Pair<Int, TimeUnit> 返回数字和时间单位的组合
 */
fun String?.parseTime(): Pair<Int, TimeUnit> {
  // The split is on single spaces, so "30  MINUTES" leaves an empty second part and the unit falls
  // back to MINUTES.
  val parts = this?.split(" ") ?: emptyList()

  // 获取数字部分，默认为0
  val timeValue = if (parts.isNotEmpty() && parts[0].isNotEmpty()) {
    // This throws NumberFormatException for a non-numeric first word, because nothing here catches
    // it.
    parts[0].toInt()
  } else {
    0
  }

  // 获取时间单位部分，默认为MINUTES
  val timeUnitStr = if (parts.size > 1) parts[1].trim() else "MINUTES"

  // 解析时间单位
  val timeUnit = try {
    // valueOf is case-sensitive, so "2 hours" falls back to MINUTES.
    TimeUnit.valueOf(timeUnitStr)
  } catch (e: Exception) {
    TimeUnit.MINUTES // 默认单位为MINUTES
  }

  return Pair(timeValue, timeUnit)
}

/**
 * 时间转换
 * 将任意时间单位转换为另一单位的值
 *
 * @param time Pair<Int, TimeUnit> 时间的数字和单位组合
 * @param targetUnit TimeUnit 目标转换单位
 * @return Long 转换后的时间值
 */
fun convertTime(time: Pair<Int, TimeUnit>, targetUnit: TimeUnit): Long {
  // 将数字转换为毫秒（中间计算单位）
  val totalMillis = time.second.toMillis(time.first.toLong())

  // 转换为目标单位
  return targetUnit.convert(totalMillis, TimeUnit.MILLISECONDS)
}
