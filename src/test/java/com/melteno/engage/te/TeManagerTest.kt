/*
 * Runs TeManager's A/B test flow against a local HTTP server under /abtest/, in a Robolectric
 * sandbox whose app has already started TE and Adjust. TeNetworkManager.setHost points requests at
 * the server. Its handler records each path and body in order, answering a path ending in /request
 * with experiments and any other path with strategies. An experiment is activated only once its
 * activateConditions hold, through a second request, after which TeManager holds the strategy and
 * experiment info. Results reach the game as UnityPlayer messages, read through messages(), and
 * Adjust's local server supplies the campaign that one experiment is conditioned on.
 */
package com.melteno.engage.te

import com.google.firebase.analytics.FirebaseAnalytics
import com.melteno.engage.growth.waitFor
import com.melteno.engage.te.domain.TeManager
import com.melteno.engage.te.domain.TeNetworkManager
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import com.ixnotia.android.unity.UnityPlayerActivity
import com.zenbevio.melteno.AdjustServer
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnityGame
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TeManagerTest {
    companion object {
        /** Before the app starts: Adjust's base URL points at a local server, which answers campaign "spring". */
        @JvmStatic
        @BeforeClass
        fun startAdjustServer() {
            AdjustServer.start()
        }
    }

    @Test
    fun campaignConditionedTestActivatesWithAdjustsCampaign() {
        // Copy-on-write, because the server's handler appends on its own thread while the test
        // reads the list.
        val requests = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/abtest/") { ex ->
            requests += ex.requestURI.path + " " + ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The /request answer holds one experiment, g7, for template tplK, which may activate
            // only for campaign spring. Any other path, here the activation, returns strategy s7
            // for tplK.
            val body = (if (ex.requestURI.path.endsWith("/request")) """{"abtests":[{"id":"g7","experimentTplId":"tplK","expId":"e7",
                "experimentStatus":0,"activateMod":1,"timeDuration":24,"activateConditions":{"campaign":"spring"},"abGroup":{"abGroupId":"A"}}]}"""
                else """{"strategies":[{"tplId":"tplK","strategyId":"s7"}]}""").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The launcher activity's resume sends Adjust's session; its answer gives the campaign.
            Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
            // The request has to wait for Adjust's attribution, since g7 only activates when the
            // campaign is spring.
            waitFor("Adjust's attribution") { UnityAdjust.adjustGetAttrCampaign() == "spring" }
            TeNetworkManager.setHost("http://127.0.0.1:${server.address.port}")
            TeManager.requestABTest(arrayOf("tplK"))
            waitFor("the activation") { TeManager.isInABTest("tplK") }
            // requests[0] is the /request call, so the activation is the second; its body names
            // experiment g7 and the campaign it matched.
            assertTrue(requests[1], requests[1].startsWith("/abtest/activate ") && requests[1].contains("\"id\":\"g7\"")
                && requests[1].contains("\"campaign\":\"spring\""))
            assertEquals("s7", TeManager.getStrategyId("tplK"))
        } finally {
            server.stop(0)
        }
    }

    /**
     * Message bodies sent to the game under the given method, in sending order.
     */
    private fun messages(method: String) = UnityPlayer.getMessages().filter { it.method == method }.map { it.message }

    @Test
    fun abTestRequestGivesTheGameItsTemplatesAndActivatesWhenTheLevelIsReached() {
        val requests = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/abtest/") { ex ->
            val request = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += ex.requestURI.path + " " + request
            // Any body naming tplBroken gets a 500. Otherwise the same request/activate split
            // applies as in the test above, with g1 gated on level >= 3.
            val (code, body) = when {
                request.contains("tplBroken") -> 500 to "{}"
                ex.requestURI.path.endsWith("/request") -> 200 to """{"abtests":[{"id":"g1","experimentTplId":"tplA","expId":"e1",
                    "experimentStatus":0,"activateMod":1,"timeDuration":24,"activateConditions":{"checkLevel_gte":3},"abGroup":{"abGroupId":"B"}}]}"""
                else -> 200 to """{"strategies":[{"tplId":"tplA","strategyId":"s2"}]}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            // The app started TE; the game asks for its templates.
            TeNetworkManager.setHost("http://127.0.0.1:${server.address.port}")
            UnityPlayer.clearMessages()
            // Set before the request so its body carries level 2, below the condition
            // checkLevel_gte 3.
            UnityGame.onGameLevelDidChange(2)
            TeManager.requestABTest(arrayOf("tplA"))
            waitFor("the templates") { messages("onTERequestSuccess").isNotEmpty() }
            assertTrue(messages("onTERequestSuccess")[0].contains("\"experimentTplId\":\"tplA\""))
            assertTrue(requests[0], requests[0].contains("\"templateIds\":[\"tplA\"]") && requests[0].contains("\"level\":2"))
            // Level 2 is below the test's condition (level >= 3): not activated, not in the test.
            assertEquals(1, requests.size)
            assertFalse(TeManager.isInABTest("tplA"))

            UnityGame.onGameLevelDidChange(3)
            // Reaching level 3 satisfies the condition and triggers the activation, which sends
            // the game a second onTERequestSuccess message.
            waitFor("the activation") { messages("onTERequestSuccess").size == 2 }
            assertTrue(requests[1], requests[1].startsWith("/abtest/activate ") && requests[1].contains("\"id\":\"g1\""))
            assertEquals("s2", TeManager.getStrategyId("tplA"))
            assertTrue(TeManager.isInABTest("tplA"))
            val info = JSONObject(TeManager.getExpInfo("tplA"))
            assertEquals("e1", info.getString("expId"))
            assertEquals("B", info.getString("abGroupId"))
            // The A/B value reaches ABTest's listeners (the app logs it to Firebase).
            val app = RuntimeEnvironment.getApplication()
            assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.any { it.getString("event_name") == "tplA" && it.getString("value") == "s2" })
            // Activated once: another level change asks no more.
            UnityGame.onGameLevelDidChange(4)
            assertEquals(2, requests.size)

            // tplBroken makes the server fail the whole request, so the failure names both
            // templates.
            TeManager.requestABTest(arrayOf("tplBroken", "tplC"))
            waitFor("the failure") { messages("onTERequestFailed").isNotEmpty() }
            val failed = JSONObject(messages("onTERequestFailed")[0])
            // errorCode is the HTTP status as a string, and templateIds keeps the requested order.
            assertEquals("500", failed.getString("errorCode"))
            assertEquals("[\"tplBroken\",\"tplC\"]", failed.getJSONArray("templateIds").toString())
        } finally {
            server.stop(0)
        }
    }
}
