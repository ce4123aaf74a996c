/*
 * Checks the cross-promotion views. A banner and a native ad are filled from a JSON item and
 * attached to their parent layouts. They report clicks and dismissals to the game through
 * UnityPlayer messages and count clicks and shows in MeltenoSta.PREFS. setUp builds a
 * UnityPlayerActivity to host the views and clears messages. A third test waits for the IP lookup
 * begun at app start to report the locale's country.
 */
package com.lanvavo.diguogameshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.melteno.UnitySta;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameShowTest {
    private Application app;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MeltenoGameShow.setContext(app);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.clearMessages();
    }

    /**
     * Writes a 16x16 PNG into the app's files directory and returns its path. The item's
     * c_native_img_url then names a local file that decodes, which is what the icon drawable check
     * depends on.
     */
    private String image() throws Exception {
        File f = new File(app.getFilesDir(), "promo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /**
     * Returns the newest message for the method, or null when none was sent.
     */
    private String lastMessage(String method) {
        String found = null;
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            if (m.method.equals(method)) found = m.message;
        }
        return found;
    }

    /**
     * Runs everything queued on the paused main looper. The banner test idles after each show,
     * hide and setItem before it inspects the view.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerShowsItemInGameLayoutAndClicksReachTheGame() throws Exception {
        // descriptions is an array, and its first entry fills the content text.
        String json = new JSONObject().put("package", "com.x.tiles").put("store_url", "market://details?id=com.x.tiles")
                .put("name", "Tile Quest").put("descriptions", new org.json.JSONArray().put("Match three"))
                .put("c_native_img_url", image()).put("c_tag", 3).toString();
        FGBannerShower.setItem(json);
        FGBannerShower.show();
        idle();
        FGBannerView banner = FGBannerView.getInstance(activity);
        // assertSame shows the banner is a direct child of the shower's parent layout.
        assertSame(FGBannerShower.getAdParentLayout(), banner.getParent());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Tile Quest", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertEquals("Match three", ((TextView) banner.findViewById(R.id.content)).getText().toString());
        assertNotNull(((ImageView) banner.findViewById(R.id.icon)).getDrawable());

        // a clean-up hide detaches the banner; shown again it still reports clicks
        FGBannerShower.hide(true);
        idle();
        assertNull(banner.getParent());
        FGBannerShower.show();
        idle();
        // One click sends stickeeDidClick with the item's package, starts an activity for
        // store_url, and raises ad_click_com.x.tiles in MeltenoSta.PREFS from 0 to 1.
        assertTrue(banner.performClick());
        assertEquals("com.x.tiles", new JSONObject(lastMessage("stickeeDidClick")).getString("package"));
        assertEquals("market://details?id=com.x.tiles", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, app.getSharedPreferences(MeltenoSta.PREFS, Context.MODE_PRIVATE).getInt("ad_click_com.x.tiles", 0));

        // an empty item hides the content instead of crashing
        FGBannerShower.setItem("{}");
        // An empty item makes the title INVISIBLE, which blanks it while keeping its space in the
        // layout.
        idle();
        assertEquals(View.INVISIBLE, banner.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void nativeAdShowsAndHidingTellsTheGame() throws Exception {
        // No native ad exists before an item is set. FGAppNativeItem.setItem is what makes
        // FGNativeHelper report one.
        assertFalse(MeltenoGameShow.hasNative());
        FGAppNativeItem.setItem(new JSONObject().put("package", "com.x.farm").put("store_url", "market://details?id=com.x.farm")
                .put("name", "Farm").put("button", "Play").put("description", "Grow it").put("c_native_img_url", image()).toString());
        assertTrue(FGNativeHelper.hasNative());
        // The third argument, tok-7, comes back as the onNativeXDismissed message when the ad is
        // hidden.
        FGNativeHelper.showNativeAd(false, "light", "tok-7");
        View ad = FGNativeHelper.getNativeAd().getAdLayout();
        assertSame(FGNativeHelper.getAdParentLayout(), ad.getParent());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Farm", ((TextView) ad.findViewById(R.id.native_title)).getText().toString());
        // Showing counts one impression under ad_show_com.x.farm.
        assertEquals(1, app.getSharedPreferences(MeltenoSta.PREFS, Context.MODE_PRIVATE).getInt("ad_show_com.x.farm", 0));

        FGNativeHelper.hideNativeAd(false);
        // Hiding leaves the layout attached but INVISIBLE.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals("tok-7", lastMessage("onNativeXDismissed"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void ipLookupAnswersWithTheLocaleCountry() throws Exception {
        // the library answers from the app's start, on its own thread
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s of real time, because the answer arrives on another thread. The
        // en-rGB qualifier sets the locale whose country, GB, is expected.
        while (!"GB".equals(UnitySta.getCountryCode()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("GB", UnitySta.getCountryCode());
    }
}
