/*
 * Decides whether an integer version satisfies a text rule such as ">=10&&<20||==30". The rule is
 * split on || first and then on &&, so && groups more tightly than ||. Each remaining piece is
 * checked as one comparison by matchesSingleCondition. A null or blank rule matches every version,
 * and a piece that cannot be parsed makes the whole rule fail.
 */
package com.melteno.data.taichi.datastore.model

import android.util.Log

object VersionRuleMatcher {
    private const val TAG = "VersionRuleMatcher"

    /**
     * Any exception raised while parsing, such as a non-numeric threshold, is logged and turned
     * into false rather than thrown to the caller.
     */
    fun matches(currentVersion: Int, versionRule: String?): Boolean {
        if (versionRule.isNullOrBlank()) {
            return true
        }

        return try {
            val rule = versionRule.trim()
            when {
                // || is tested before &&, so a mixed rule is split on || first: with version 30,
                // ">=10&&<20||==30" becomes [">=10&&<20", "==30"], and the second piece matches.
                rule.contains("||") -> matchesOrCondition(currentVersion, rule)
                rule.contains("&&") -> matchesAndCondition(currentVersion, rule)
                else -> matchesSingleCondition(currentVersion, rule)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing version rule: $versionRule", e)
            false
        }
    }

    private fun matchesOrCondition(currentVersion: Int, rule: String): Boolean {
        return rule.split("||").map { it.trim() }.any { condition ->
            when {
                condition.contains("&&") -> matchesAndCondition(currentVersion, condition)
                else -> matchesSingleCondition(currentVersion, condition)
            }
        }
    }

    private fun matchesAndCondition(currentVersion: Int, rule: String): Boolean {
        return rule.split("&&").map { it.trim() }.all { condition ->
            matchesSingleCondition(currentVersion, condition)
        }
    }

    private fun matchesSingleCondition(currentVersion: Int, condition: String): Boolean {
        // Spaces are removed so that ">= 5" parses the same as ">=5".
        val cleanCondition = condition.replace(" ", "")
        
        return when {
            // The two-character operators must be tested before > and <; otherwise ">=5" would
            // take the > branch and "=5".toInt() would throw.
            cleanCondition.startsWith(">=") -> {
                val threshold = cleanCondition.substring(2).toInt()
                currentVersion >= threshold
            }
            cleanCondition.startsWith("<=") -> {
                val threshold = cleanCondition.substring(2).toInt()
                currentVersion <= threshold
            }
            cleanCondition.startsWith(">") -> {
                val threshold = cleanCondition.substring(1).toInt()
                currentVersion > threshold
            }
            cleanCondition.startsWith("<") -> {
                val threshold = cleanCondition.substring(1).toInt()
                currentVersion < threshold
            }
            // A "==" prefix also starts with "=", so the inner check decides how many characters
            // to strip; both "==7" and "=7" compare against 7.
            cleanCondition.startsWith("=") || cleanCondition.startsWith("==") -> {
                val expectedVersion = if (cleanCondition.startsWith("==")) {
                    cleanCondition.substring(2).toInt()
                } else {
                    cleanCondition.substring(1).toInt()
                }
                currentVersion == expectedVersion
            }
            else -> {
                // A piece with no known operator never matches. This includes a bare number or the
                // empty piece left by a stray separator, as in "||>5".
                Log.w(TAG, "Unknown version rule format: $condition")
                false
            }
        }
    }
}
