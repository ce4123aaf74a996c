/*
 * Exercises CloudClient's account and save flows and judges each step by the JSON message it sends
 * to Unity, which UnityPlayer records. setUp gives the library the application context,
 * initialises the client with app id 42 and clears recorded messages, so each test sees only its
 * own. last picks the newest message for a callback name, because repeated calls leave older ones
 * in the list.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    @Before
    public void setUp() {
        MeltenoGameShow.setContext(RuntimeEnvironment.getApplication());
        CloudClient.init(42, "https://stream.invalid", "https://info.invalid", "app", "key");
        UnityPlayer.clearMessages();
    }

    /**
     * Walks the whole list and keeps overwriting found, so the most recent matching message wins.
     */
    private JSONObject last(String method) throws Exception {
        String found = null;
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            if (m.method.equals(method)) found = m.message;
        }
        return new JSONObject(found);
    }

    @Test
    public void deviceLoginUploadDownloadAndDeleteReachTheGame() throws Exception {
        CloudClient.deviceLogin();
        JSONObject login = last("onDeviceLogin");
        assertTrue(login.getBoolean("isSuccess"));
        String user = login.getString("userId");
        // A second device login yields the same userId. getUserList returns a JSON array whose
        // first entry is that user.
        CloudClient.deviceLogin();
        assertEquals("the user id follows from the device id", user, last("onDeviceLogin").getString("userId"));
        assertEquals(user, new JSONArray(CloudClient.getUserList()).getString(0));

        CloudClient.uploadPlayer("{\"level\":9}", false);
        assertTrue(last("onUploadPlayer").getBoolean("isSuccess"));
        CloudClient.downloadPlayer(0, false);
        JSONObject down = last("onDownloadPlayer");
        assertTrue(down.getBoolean("isSuccess"));
        assertEquals("{\"level\":9}", down.getString("data"));

        // After deletePlayer, a download reports failure.
        CloudClient.deletePlayer();
        assertTrue(last("onDeletePlayer").getBoolean("isSuccess"));
        CloudClient.downloadPlayer(0, false);
        assertFalse(last("onDownloadPlayer").getBoolean("isSuccess"));

        // logged out, a save is refused
        assertTrue(CloudClient.logout(user));
        CloudClient.uploadPlayer("{}", false);
        assertFalse(last("onUploadPlayer").getBoolean("isSuccess"));
        // Switching back to the logged-out user id returns true.
        assertTrue(CloudClient.switchUser(user));
    }

    @Test
    public void facebookLoginCarriesTheDeviceSaveAndDeletionCanBeCancelled() throws Exception {
        CloudClient.deviceLogin();
        CloudClient.uploadPlayer("{\"coins\":5}", false);
        // An empty token makes the Facebook login fail. With a token it succeeds, and the save
        // uploaded under the device login can still be downloaded afterwards.
        CloudClient.facebookLogin("fb-1", "", true);
        assertFalse(last("onFacebookLogin").getBoolean("isSuccess"));
        CloudClient.facebookLogin("fb-1", "token", true);
        assertTrue(last("onFacebookLogin").getBoolean("isSuccess"));
        CloudClient.downloadPlayer(0, false);
        assertEquals("{\"coins\":5}", last("onDownloadPlayer").getString("data"));

        // deleteAccount(false) starts a deletion, which the bind info reports as deleting 1
        // alongside the bound facebookId. The first cancel succeeds, and a second one fails
        // because no deletion is pending.
        CloudClient.deleteAccount(false);
        CloudClient.getCloudBindInfo();
        JSONObject bind = last("onBindInfo");
        assertEquals("fb-1", bind.getString("facebookId"));
        assertEquals(1, bind.getInt("deleting"));
        CloudClient.cancelDeleteAccount(false);
        assertTrue(last("onCancelDeleteAccount").getBoolean("isSuccess"));
        CloudClient.cancelDeleteAccount(false);
        assertFalse("nothing left to cancel", last("onCancelDeleteAccount").getBoolean("isSuccess"));
    }
}
