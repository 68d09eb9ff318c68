package com.jaldemex.prison_escape_map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String MESSAGE = "3\n0:US\nhttp://localhost/l\nNew maps\nTwo are out\nmarket://details?id=x\n";
    static final String CONSENT = "3\n1:FR\nhttp://localhost/l\nNew maps\nTwo are out\nmarket://details?id=x\n";

    HttpServer infoServer;
    int status = 200;
    String answer = MESSAGE;
    String query;

    /** The info server that minfoguibpq5urlnk names, answering with status and answer. */
    @Before
    public void startInfoServer() throws Exception {
        StartAppSDK.consent = null;
        StartAppAd.splashConfig = null;
        StartAppAd.backPresses = 0;
        infoServer = HttpServer.create(new InetSocketAddress("localhost", 8479), 0);
        infoServer.createContext("/info", exchange -> {
            query = exchange.getRequestURI().getQuery();
            exchange.sendResponseHeaders(status, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        infoServer.start();
    }

    @After
    public void stopInfoServer() {
        infoServer.stop(0);
    }

    private int id(String name, String type) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static Dialog shownDialog() {
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean dialogAnswered(Context context) {
        return context.getSharedPreferences(MainActivity.PREFS_GDRP_INFO, Context.MODE_PRIVATE).getBoolean("gdpr_dlg_shown", false);
    }

    @Test
    public void startShowsTheMainScreenInPortraitAndStartsTheAdSdk() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        for (int i = 1; i <= 8; i++) {
            assertTrue(activity.findViewById(id("imgoPjf8j0idBtn" + i, "id")).isShown());
            assertTrue(activity.findViewById(id("buttnPjf8j0id" + i, "id")).isShown());
        }
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(3, actionBar.getMenu().size());
        assertEquals(activity.getString(R.string.strtpapguibpq5codo), StartAppSDK.appId);
        assertTrue(StartAppAd.splashDisabled);
    }

    @Test
    public void eachMapPairOpensMapActivityShowingThatMap() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        for (int i = 1; i <= 8; i++) {
            for (String button : new String[] {"imgoPjf8j0idBtn", "buttnPjf8j0id"}) {
                activity.findViewById(id(button + i, "id")).performClick();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(String.valueOf(i), intent.getStringExtra("guibpq5mm"));

                MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
                ImageView image = map.findViewById(R.id.mapImage);
                assertEquals(id("map" + i, "drawable"), shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }
}
