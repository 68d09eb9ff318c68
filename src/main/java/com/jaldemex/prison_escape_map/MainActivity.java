/*
 * Fetches a small line-based config from a remote URL on a worker thread and derives an ad-consent
 * requirement from it, falling back to the device locale when the fetch fails. The result goes to
 * the main thread through messageHandler, which shows the consent dialog when it is required and
 * not yet answered. Only after that does it start the splash ad and, for one config mode, a
 * server-described info dialog. The flag stored by sendPersonalizedAdsConsent stops the consent
 * dialog from being forced again on later launches. Sixteen buttons open MapActivity with a map
 * number, and the options menu opens web pages or reopens the consent dialog.
 */
package com.jaldemex.prison_escape_map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.AutoInterstitialPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    /**
     * Filled by messageHandler on the main thread from the fetched bundle. dialogTitle, dialogText
     * and dialogLink are later read by dialogRunnable, which the handler posts only from its own
     * callback, so they are set by then.
     */
    String dialogLink, urlLink, gdprConsent, dialogTitle, dialogText;

    /**
     * Written once on the main thread in onCreate and polled by the worker thread. volatile makes
     * that write visible to the polling loop, which could otherwise keep spinning on a cached
     * null.
     */
    volatile Handler messageHandler;

    /**
     * Private preferences file that holds only the flag below.
     */
    public static final String PREFS_GDRP_INFO = "gdpr_mainprefs";
    /**
     * Becomes true once any consent answer has been recorded. setStartAppSdkAccordingToConsent
     * reads it to decide whether the dialog must be shown.
     */
    private static final String SHARED_PREFS_GDRP_DLG_SHOWN = "gdpr_dlg_shown";
    /**
     * Compared by exact, case-sensitive match with the locale's country code, which Locale reports
     * in upper case, e.g. "DE". A locale with no country gives "", which never matches.
     */
    String[] gdprCountryCodes = {"ME","YT","RE","MF","BG","HR","CY","CZ","DK","EE","FI","AT","BE","FR","DE","GR","PT","RO","SK","SI",
            "ES","SE","GB","GI","HU","IE","IT","LV","LT","LU","MT","NL","PL","NC","TF","AI","BM","IO","VG","KY","FK","MS","PN","AX",
            "PM","GL","BL","SX","AW","CW","WF","PF","SH","GS","MC","SM","VA","JE","GG","GF","GP","TC","IS","LI","NO","EU","AD","MQ"};

    /**
     * Records the user's choice with the SDK, stamped with the current time, and then sets the
     * shown flag. commit writes synchronously, so the flag is already stored even if the app is
     * killed right after the dialog closes.
     */
    private void sendPersonalizedAdsConsent(boolean consent) {
        StartAppSDK.setUserConsent (this,
                "pas",
                System.currentTimeMillis(),
                consent);
        getSharedPreferences(PREFS_GDRP_INFO, MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_GDRP_DLG_SHOWN, true).commit();
    }

    @Override
    public void onBackPressed() {
        // Gives StartAppAd the back event first, then falls through to the default handling, which
        // finishes this activity.
        StartAppAd.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Runs callback at once when a choice was stored earlier or consent is not required; otherwise
     * the dialog's buttons or cancel run it. callback must not be null here because it is run
     * directly, and onCreate always passes one. Example: a first launch with consent "1:FR" shows
     * the dialog, while any later launch runs callback immediately even if the server still says
     * "1".
     */
    private void setStartAppSdkAccordingToConsent(boolean necessary, final Runnable callback) {
        boolean dialogShown = getSharedPreferences(PREFS_GDRP_INFO, MODE_PRIVATE).getBoolean(SHARED_PREFS_GDRP_DLG_SHOWN, false);

        if(dialogShown) {
            callback.run();
        } else {
            if(necessary) {
                showGdprDialog(callback);
            } else {
                callback.run();
            }
        }
    }

    /**
     * Shows a full-screen consent dialog. Both buttons run callback before recording the choice,
     * so the splash ad starts before setUserConsent is called. With a null callback, as from the
     * options menu, the buttons still record a choice.
     */
    private void showGdprDialog(final Runnable callback) {

        final View dialogLayout = getLayoutInflater().inflate(R.layout.dilgg_guibpq5gdpr, null);
        final Dialog gdprDialog = new Dialog(MainActivity.this, android.R.style.Theme_Light_NoTitleBar);
        gdprDialog.setContentView(dialogLayout);
        Button okBtn = dialogLayout.findViewById(R.id.okPjf8j0idBttno);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                if(callback != null) callback.run();
                sendPersonalizedAdsConsent(true);
                gdprDialog.dismiss();
            }
        });
        Button cancelBtn = dialogLayout.findViewById(R.id.cancelPjf8j0idBttno);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                if (callback != null) callback.run();
                sendPersonalizedAdsConsent(false);
                gdprDialog.dismiss();
            }
        });
        // Cancelling, for example with back, counts as a refusal only when there is a callback to
        // resume; with a null callback it records nothing and leaves the shown flag as it was.
        gdprDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.run();
                    sendPersonalizedAdsConsent(false);
                }
            }
        });

        gdprDialog.show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The SDK is initialised before any other StartAppAd call below. The automatic splash is
        // turned off, and the splash ad is instead shown from the consent callback once consent
        // has been settled.
        StartAppSDK.init(this, getString(R.string.strtpapguibpq5codo), true);
        StartAppAd.disableSplash();

        // Runs on a worker thread because network I/O may not run on the main thread. Every value
        // starts empty and mode starts at 0, so any failure below still sends a complete message
        // carrying the locale-based consent.
        final Runnable adsInfoRunnable = new Runnable() {
            public void run() {

                String title = "", url = "", consent = "", link = "", text = "";
                String packageId = getString(R.string.aapguibpq5codo);

                String countryCode;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
                } else {
                    countryCode = getResources().getConfiguration().locale.getCountry();
                }

                // Locale fallback for consent: a German locale gives "1:DE" and a US one gives
                // "0:US".
                if(Arrays.asList(gdprCountryCodes).contains(countryCode)) consent = "1";
                else consent = "0";
                consent += ":" + countryCode;

                HttpURLConnection httpCon = null;
                int mode = 0;
                try {
                    // The package id from resources is appended as the query parameter i.
                    httpCon = (HttpURLConnection) new URL(getString(R.string.minfoguibpq5urlnk) + "?i=" + packageId)
                            .openConnection();
                    httpCon.connect();
                    if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                            // At most nine lines are stored, in lines[0] to lines[8]. Any line the
                            // server does not send stays "", so short responses never put a null
                            // into the values read below.
                            int linesCount = 9;
                            String[] lines = {"","","","","","","","","","","","",""};

                            String line;
                            for (int i = 0; (line = in.readLine()) != null & i < linesCount; i++)
                                lines[i] = line;
                            // A non-numeric first line throws here and is swallowed below. mode
                            // then stays 0 and consent keeps the locale-derived value, because
                            // lines[1] is only copied after a successful parse.
                            mode = Integer.parseInt(lines[0]);

                            // Line layout: 0 mode, 1 consent, 2 url, 3 title, 4 text, 5 link. A
                            // mode of 0 takes only the consent line, and any other number takes
                            // all five. Example: lines "3", "1", "", "T", "X" and a link beginning
                            // with "mark" lead to the consent dialog if required, then the info
                            // dialog titled T.
                            if (mode != 0) {
                                consent = lines[1];
                                url = lines[2];
                                link = lines[5];
                                text = lines[4];
                                title = lines[3];
                            } else {
                                consent = lines[1];
                            }
                        } finally {
                            // Disconnects on both the success path and the read-failure path; an
                            // exception still propagates to the outer catch.
                            httpCon.disconnect();
                        }
                    } else {
                        httpCon.disconnect();
                    }
                } catch (Exception e) {}

                // Wait until the handler has been created on the main thread
                while(messageHandler == null){}

                // obtainMessage binds the message to the handler, and sendMessage queues it on the
                // main thread, where handleMessage runs.
                final Message msgObj = messageHandler.obtainMessage();
                final Bundle bndle = new Bundle();
                bndle.putString("Pjf8j0iddlo", link);
                bndle.putString("Pjf8j0iddxo", text);
                bndle.putString("Pjf8j0iddto", title);
                bndle.putString("Pjf8j0idulo", url);
                bndle.putString("Pjf8j0idgdpcono", consent);
                bndle.putInt("Pjf8j0idonmoddo", mode);

                msgObj.setData(bndle);
                messageHandler.sendMessage(msgObj);
            }
        };

        // Only a quick check for an active network. When there is none the fetch is never started,
        // so no message arrives and neither the consent dialog nor the splash ad appears.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() != null) {
            new Thread(adsInfoRunnable).start();
        } else {
            // Shows a non-cancelable alert whose OK button closes this activity. It can run here
            // because the runnable field was assigned when the activity object was constructed,
            // before onCreate.
            noInternetDialogRunnable.run();
        }

        // Created after the worker thread starts, which is why the worker waits on this field. A
        // Handler built without a Looper argument attaches to the current thread's looper, here
        // the main thread, so handleMessage may show dialogs.
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle mbndl = msg.getData();

                urlLink = mbndl.getString("Pjf8j0idulo");
                gdprConsent = mbndl.getString("Pjf8j0idgdpcono");
                dialogLink = mbndl.getString("Pjf8j0iddlo");
                dialogTitle = mbndl.getString("Pjf8j0iddto");
                dialogText = mbndl.getString("Pjf8j0iddxo");
                final int inMod = mbndl.getInt("Pjf8j0idonmoddo");

                // Only a leading '1' in the consent string makes the consent dialog mandatory. The
                // string comes from the server's second line, or from the locale check when the
                // request fails or its first line is not a number. An empty line does not.
                final boolean consentNeeded = gdprConsent.startsWith("1");
                // Everything after consent, including the splash ad and the info dialog, waits for
                // this callback.
                setStartAppSdkAccordingToConsent(consentNeeded, new Runnable() {
                    @Override
                    public void run() {

                        // Call code that should run after GDPR consent was reviewed here

                        StartAppAd.showSplash(MainActivity.this,
                                savedInstanceState,
                                new SplashConfig()
                                        .setTheme(SplashConfig.Theme.OCEAN));
                        StartAppAd.disableAutoInterstitial();
                        // Auto interstitials are disabled and then given a minimum gap of 54
                        // seconds between ads.
                        StartAppAd.setAutoInterstitialPreferences(new AutoInterstitialPreferences().setSecondsBetweenAds(54));
                        // The info dialog appears only for mode 3 with a link beginning with
                        // "mark". dialogLink is "" rather than null when the server sent fewer
                        // lines, so startsWith cannot throw. It is posted 203 ms later, after the
                        // splash has been started.
                        if (inMod == 3 & dialogLink.startsWith("mark")) {
                            new Handler().postDelayed(dialogRunnable, 203);
                        }
                    }
                });

            }
        };

        // The layout is set after the fetch starts and the handler exists. The handler's queued
        // work cannot run until onCreate returns, so the views are in place first.
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Eight image buttons and the eight plain buttons further down open MapActivity. Button n
        // of either kind passes the string "n" under the extra key "guibpq5mm", so both rows reach
        // the same maps 1 to 8.
        ImageButton mapBtn1 = findViewById(R.id.imgoPjf8j0idBtn1);
        mapBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","1");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn2 = findViewById(R.id.imgoPjf8j0idBtn2);
        mapBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","2");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn3 = findViewById(R.id.imgoPjf8j0idBtn3);
        mapBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","3");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn4 = findViewById(R.id.imgoPjf8j0idBtn4);
        mapBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","4");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn5 = findViewById(R.id.imgoPjf8j0idBtn5);
        mapBtn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","5");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn6 = findViewById(R.id.imgoPjf8j0idBtn6);
        mapBtn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","6");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn7 = findViewById(R.id.imgoPjf8j0idBtn7);
        mapBtn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","7");
                MainActivity.this.startActivity(myIntent);
            }
        });

        ImageButton mapBtn8 = findViewById(R.id.imgoPjf8j0idBtn8);
        mapBtn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","8");
                MainActivity.this.startActivity(myIntent);
            }
        });

        // Plain-button counterparts of the image buttons above, with the same map numbers 1 to 8.
        Button mapBtn01 = findViewById(R.id.buttnPjf8j0id1);
        mapBtn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","1");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn02 = findViewById(R.id.buttnPjf8j0id2);
        mapBtn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","2");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn03 = findViewById(R.id.buttnPjf8j0id3);
        mapBtn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","3");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn04 = findViewById(R.id.buttnPjf8j0id4);
        mapBtn04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","4");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn05 = findViewById(R.id.buttnPjf8j0id5);
        mapBtn05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","5");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn06 = findViewById(R.id.buttnPjf8j0id6);
        mapBtn06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","6");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn07 = findViewById(R.id.buttnPjf8j0id7);
        mapBtn07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","7");
                MainActivity.this.startActivity(myIntent);
            }
        });

        Button mapBtn08 = findViewById(R.id.buttnPjf8j0id8);
        mapBtn08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MainActivity.this, MapActivity.class);
                myIntent.putExtra("guibpq5mm","8");
                MainActivity.this.startActivity(myIntent);
            }
        });

    }

    /**
     * Inflates the menu whose items are handled in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.mainmenu,menu);
        return true;
    }

    /**
     * Returns true for every item, including unknown ids, so no item reaches the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem ditem){
        Uri page;
        switch(ditem.getItemId()){

            case R.id.action_mnuprivacy:
                // Opens the privacy URL in whatever app handles ACTION_VIEW. If no such app
                // exists, the exception is swallowed and nothing happens.
                page = Uri.parse(getString(R.string.pliccyguibpq5urlnk));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, page));
                }
                catch (Exception ex) {}
                break;
            case R.id.action_mnuabout:



                page = Uri.parse(getString(R.string.abottuguibpq5urlnk));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, page));
                }
                catch (Exception ex) {}
                break;
            case R.id.action_mnuads:

                try {
                    // Reopens the consent dialog with no callback, so it only records a new choice
                    // through its buttons and starts nothing.
                    showGdprDialog(null);
                }
                catch (Exception ex) {}
                break;
        }

        return true;
    }

    /**
     * Shows the server-supplied title and text. The dialog is not cancelable, so only OK closes
     * it, and OK also opens dialogLink. It uses the Material alert theme on Lollipop and later and
     * the default theme before that.
     */
    final Runnable dialogRunnable = new Runnable() {
        public void run() {// Create custom dialog object
            try {
                final AlertDialog.Builder builder =
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                new AlertDialog.Builder(MainActivity.this,
                                        android.R.style.Theme_Material_Dialog_Alert) :
                                new AlertDialog.Builder(MainActivity.this);

                builder.setTitle(dialogTitle)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dinterface, int i) {
                                // Uri.parse does not validate the link. A link that no app can
                                // open throws from startActivity, and that exception is ignored.
                                Uri page = Uri.parse(dialogLink);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, page));
                                } catch (Exception ignore) {
                                }
                            }
                        })
                        .setMessage(dialogText)
                        .setCancelable(false);
                builder.show();
            }  catch (Exception ignore) {}

        }};

    /**
     * Blocking notice for the no-network case: it is not cancelable, and its only button finishes
     * the activity.
     */
    final Runnable noInternetDialogRunnable = new Runnable() {
        public void run() {// Create custom dialog object

            try {
                final AlertDialog.Builder builder =
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                                new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert) :
                                new AlertDialog.Builder(MainActivity.this);

                builder.setTitle(getString(R.string.nointconguibpq5ttulo))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getString(R.string.nointconguibpq5txtto))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dinterface, int i) {
                                MainActivity.this.finish();
                            }
                        })

                        .setCancelable(false);
                builder.show();
            }  catch (Exception ignore) {}

        }};
}
