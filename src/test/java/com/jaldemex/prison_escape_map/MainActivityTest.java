/*
 * These Robolectric tests check MainActivity and MapActivity against a local HTTP server that
 * plays the info server. Each test sets status and answer, starts the activity through
 * Launcher.startMainActivity, and checks three things: the fields parsed from the answer, the
 * consent and message dialogs, and what reaches the ad SDK classes. Those classes record calls in
 * static fields, so startInfoServer resets them before each test and assertions read them
 * directly. Shared preferences outlive an activity within a test, which is why loops that start
 * several activities clear them between rounds.
 */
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

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** An info server answer with the given mode and consent string lines. */
    static String answer(String modeAndConsent) {
        // For "3\n0:DE" the body is six lines, each ending in a newline: mode, consent, then the
        // four lines the activity keeps as urlLink, dialogTitle, dialogText and dialogLink.
        return modeAndConsent + "\nhttp://localhost/l\nNew maps\nTwo are out\nmarket://details?id=x\n";
    }

    HttpServer infoServer;
    /**
     * Tests change the status and the body the server sends before they start an activity.
     */
    int status = 200;
    String answer = answer("3\n0:DE");
    /**
     * Holds the query string of the last request, or null when no request came.
     */
    String query;

    /** The info server that minfoguibpq5urlnk names, answering with status and answer. */
    @Before
    public void startInfoServer() throws Exception {
        StartAppSDK.appId = null;
        StartAppSDK.consent = null;
        StartAppAd.splashDisabled = StartAppAd.autoInterstitialDisabled = false;
        StartAppAd.splashConfig = null;
        StartAppAd.autoInterstitialPreferences = null;
        StartAppAd.backPresses = 0;
        // The server binds port 8479 on localhost; creation fails if something else, such as a
        // running InfoServer, holds that port.
        infoServer = HttpServer.create(new InetSocketAddress("localhost", 8479), 0);
        infoServer.createContext("/info", exchange -> {
            query = exchange.getRequestURI().getQuery();
            // answer.length() counts chars, which equals the byte count only while answers stay
            // ASCII, as all of them here do.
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

    /**
     * getIdentifier gives 0 for an unknown name, which leads to a null view and a
     * NullPointerException in the caller.
     */
    private int id(String name, String type) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean dialogAnswered(Context context) {
        // Reads the flag MainActivity stores once the consent dialog is answered; it is false when
        // absent.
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
        // The tests below click the privacy, about and ads entries.
        assertEquals(3, actionBar.getMenu().size());
        assertEquals(activity.getString(R.string.strtpapguibpq5codo), StartAppSDK.appId);
        assertTrue(StartAppAd.splashDisabled);
    }

    @Test
    public void eachMapPairOpensMapActivityShowingThatMap() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        // Each map number has an image and a button; both must start MapActivity with the number
        // as a string, and MapActivity must then show drawable map<n>.
        for (int i = 1; i <= 8; i++) {
            for (String button : new String[] {"imgoPjf8j0idBtn", "buttnPjf8j0id"}) {
                activity.findViewById(id(button + i, "id")).performClick();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(String.valueOf(i), intent.getStringExtra("guibpq5mm"));

                // Robolectric does not start the next activity by itself, so the captured intent
                // is fed to a new MapActivity here.
                MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
                ImageView image = map.findViewById(R.id.mapImage);
                assertEquals(id("map" + i, "drawable"), shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void adsInfoRequestHandsTheServerAnswerToTheMainThread() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        // The request carries the app's aapguibpq5codo string as parameter i.
        assertEquals("i=" + activity.getString(R.string.aapguibpq5codo), query);
        assertEquals("0:DE", activity.gdprConsent);
        assertEquals("http://localhost/l", activity.urlLink);
        assertEquals("New maps", activity.dialogTitle);
        assertEquals("Two are out", activity.dialogText);
        assertEquals("market://details?id=x", activity.dialogLink);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void unusableAnswersLeaveTheFieldsEmptyAndTheLocaleGivesTheConsentString() throws Exception {
        // Three failures are tried in turn: a non-numeric mode line, a 404 status with a good
        // body, and no server at all.
        answer = answer("three\n0:DE");
        MainActivity notANumber = Launcher.startMainActivity();
        status = 404;
        answer = answer("3\n0:DE");
        MainActivity notFound = Launcher.startMainActivity();
        infoServer.stop(0);
        MainActivity serverDown = Launcher.startMainActivity();
        for (MainActivity activity : new MainActivity[] {notANumber, notFound, serverDown}) {
            // Each failure falls back to a consent string built from the fr-rFR locale, and that
            // non-null value also ends Launcher's wait loop.
            assertEquals("1:FR", activity.gdprConsent);
            // The concatenation is "" only if all four are empty strings; a null would show as
            // "null".
            assertEquals("", activity.urlLink + activity.dialogTitle + activity.dialogText + activity.dialogLink);
        }
    }

    @Test
    public void modeZeroTakesOnlyTheConsentString() throws Exception {
        // Mode 0 takes the consent line but ignores the four later lines, though they are sent.
        answer = answer("0\n1:DE");
        MainActivity activity = Launcher.startMainActivity();

        assertEquals("1:DE", activity.gdprConsent);
        assertEquals("", activity.urlLink + activity.dialogTitle + activity.dialogText + activity.dialogLink);
    }

    @Test
    public void consentDialogPassesEachAnswerToTheSdkThenSetsUpAds() throws Exception {
        answer = answer("3\n1:FR");
        // The rounds press OK, then cancel, then back (the 0); with 1:FR the dialog comes up at
        // start, unlike 0:DE in the splash test below.
        for (int button : new int[] {R.id.okPjf8j0idBttno, R.id.cancelPjf8j0idBttno, 0}) {
            MainActivity activity = Launcher.startMainActivity();
            Dialog dialog = Launcher.shownDialog();
            // Ads wait for the answer, so no splash is set while the dialog is up.
            assertNull(StartAppAd.splashConfig);

            if (button == 0) dialog.onBackPressed();
            else dialog.findViewById(button).performClick();
            assertNull(Launcher.shownDialog());
            // Only OK gives consent; cancel and back both store false and still mark the dialog
            // answered.
            assertEquals(button == R.id.okPjf8j0idBttno, StartAppSDK.consent);
            assertTrue(dialogAnswered(activity));
            assertNotNull(StartAppAd.splashConfig);

            // Clears the stored answer and the splash so the next round asks again.
            activity.getSharedPreferences(MainActivity.PREFS_GDRP_INFO, Context.MODE_PRIVATE).edit().clear().commit();
            StartAppAd.splashConfig = null;
        }
    }

    @Test
    public void storedAnswerSkipsTheConsentDialog() throws Exception {
        answer = answer("3\n1:FR");
        // Stores the flag an earlier answer would have left.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_GDRP_INFO, Context.MODE_PRIVATE)
                .edit().putBoolean("gdpr_dlg_shown", true).commit();
        Launcher.startMainActivity();

        assertNull(Launcher.shownDialog());
        assertNotNull(StartAppAd.splashConfig);
    }

    @Test
    public void splashAndInterstitialAreSetUpWhenNoConsentIsNeeded() throws Exception {
        // The array is built before the loop changes answer, so the rounds use the default
        // "3\n0:DE" answer and then "3\n", which has no consent line.
        for (String modeAndConsent : new String[] {answer, "3\n"}) {
            answer = modeAndConsent;
            Launcher.startMainActivity();

            assertNull(Launcher.shownDialog());
            assertEquals(SplashConfig.Theme.OCEAN, StartAppAd.splashConfig.theme);
            assertTrue(StartAppAd.autoInterstitialDisabled);
            // With no dialog, ads start at once with an OCEAN splash and 54 seconds between
            // interstitials, and automatic interstitials are turned off.
            assertEquals(54, StartAppAd.autoInterstitialPreferences.secondsBetweenAds);
            StartAppAd.splashConfig = null;
        }
    }

    @Test
    public void serverMessageShowsLaterAndOkOpensItsLink() throws Exception {
        MainActivity activity = Launcher.startMainActivity();
        // The message is not up right after start, only after the 203 ms below.
        assertNull(Launcher.shownDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(203));

        AlertDialog alert = (AlertDialog) Launcher.shownDialog();
        assertEquals("New maps", text(alert, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Two are out", text(alert, android.R.id.message));
        // OK opens dialogLink with ACTION_VIEW and closes the alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(Launcher.shownDialog());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("market://details?id=x", viewer.getDataString());
    }

    @Test
    public void withoutNetworkAnAlertSaysSoAndOkClosesTheActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, Launcher's wait loop is skipped; the null query below confirms
        // no request was made.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = Launcher.startMainActivity();

        AlertDialog alert = (AlertDialog) Launcher.shownDialog();
        assertEquals(context.getString(R.string.nointconguibpq5ttulo), text(alert, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(context.getString(R.string.nointconguibpq5txtto), text(alert, android.R.id.message));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(Launcher.shownDialog());
        assertTrue(activity.isFinishing());
        assertNull(query);
    }

    @Test
    public void privacyAndAboutOpenTheirPagesInAViewer() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        shadowOf(activity).clickMenuItem(R.id.action_mnuprivacy);
        // Privacy opens pliccyguibpq5urlnk and about opens abottuguibpq5urlnk, both as ACTION_VIEW
        // data.
        assertEquals(activity.getString(R.string.pliccyguibpq5urlnk), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_mnuabout);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(activity.getString(R.string.abottuguibpq5urlnk), viewer.getDataString());
    }

    @Test
    public void adsEntryOverwritesTheStoredChoiceWithoutSplash() throws Exception {
        MainActivity activity = Launcher.startMainActivity();
        // Clears the splash that start set, so the final check shows the menu path sets none.
        StartAppAd.splashConfig = null;

        shadowOf(activity).clickMenuItem(R.id.action_mnuads);
        // Each answer from the menu overwrites the consent stored before: first false, then true.
        Launcher.shownDialog().findViewById(R.id.cancelPjf8j0idBttno).performClick();
        assertEquals(false, StartAppSDK.consent);
        assertTrue(dialogAnswered(activity));
        shadowOf(activity).clickMenuItem(R.id.action_mnuads);
        Launcher.shownDialog().findViewById(R.id.okPjf8j0idBttno).performClick();
        assertEquals(true, StartAppSDK.consent);
        assertNull(Launcher.shownDialog());
        assertNull(StartAppAd.splashConfig);
    }

    @Test
    public void backOnTheAdsEntryDialogLeavesChoiceAndConsent() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        shadowOf(activity).clickMenuItem(R.id.action_mnuads);
        // Back on the start dialog stores a refusal, but back here stores nothing and leaves
        // consent null.
        Launcher.shownDialog().onBackPressed();
        assertNull(Launcher.shownDialog());
        assertNull(StartAppSDK.consent);
        assertFalse(dialogAnswered(activity));
    }

    @Test
    public void backGoesToTheAdSdkThenClosesTheActivity() throws Exception {
        MainActivity activity = Launcher.startMainActivity();

        // Back is passed to the SDK once, and then the activity finishes.
        activity.onBackPressed();
        assertEquals(1, StartAppAd.backPresses);
        assertTrue(activity.isFinishing());
    }
}
