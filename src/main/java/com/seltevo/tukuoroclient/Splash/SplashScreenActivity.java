/*
 * Shows the splash layout with the app's version name and logs a "splash" screen view, then takes
 * one of two paths depending on whether an access token is stored. With no token it waits 3
 * seconds and asks the user to authenticate. With a token it refreshes it, then loads recipes,
 * then opens the main screen once at least 3 seconds have passed since onCreate. Either network
 * failure shows an alert whose OK button closes the activity. The helper fields are built in field
 * initializers, so each receives this before onCreate has run.
 */
package com.seltevo.tukuoroclient.Splash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.Analytics.TukuTracker;
import com.seltevo.tukuoroclient.ConradConnectLogic;
import com.seltevo.tukuoroclient.Main.MainSwipeActivity;
import com.seltevo.tukuoroclient.R;
import com.seltevo.tukuoroclient.TukuApplication;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;

public class SplashScreenActivity extends Activity {

    private ConradConnectLogic mCcLogic = new ConradConnectLogic(this);
    private Registry mRegistry = new Registry(this);
    private ActivityInstanceUtils mUtils = new ActivityInstanceUtils(this);
    private TukuLogger mLogger = new TukuLogger(this);
    /**
     * Read once from the application-wide static when the activity instance is created.
     */
    private TukuTracker mTracker = TukuApplication.getTracker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        TextView verTextView = (TextView) findViewById(R.id.version);
        // Stays "1.0" only if the package lookup throws; otherwise it is replaced by the installed
        // versionName.
        String version = "1.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // should never happen: it's our own package...
        }
        // The version string is passed as the format argument of the version_display resource.
        verTextView.setText(getString(R.string.version_display, version));

        mTracker.Send.screenView("splash");

        // Start time in milliseconds, taken from the monotonic nanoTime clock; it is used only to
        // measure elapsed time.
        final long startTime = System.nanoTime() / 1000000;
        final String accessToken = mRegistry.conradConnectAccessToken.read();
        // A null or empty token both lead to the authentication path, after a fixed 3000 ms delay.
        if ((accessToken == null) || accessToken.isEmpty()) {
            mLogger.info("no auto code, will request in a sec...");
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Authenticate();
                }
            }, 3000); // 3 sec
        } else {
            // The calls are chained: recipes are requested only after the token refresh succeeds.
            mCcLogic.refreshAccessToken(new ConradConnectLogic.RefreshAccessTokenListener() {
                @Override
                public void onSuccess() {
                    mCcLogic.getRecipes(new ConradConnectLogic.GetRecipesListener() {
                        @Override
                        public void onGotRecipes() {
                            long endTime = System.nanoTime() / 1000000;
                            // Example: recipes arrive 1200 ms after start, so the main screen is
                            // posted with a 1800 ms delay and appears at about 3000 ms.
                            long timePassed = (endTime - startTime);
                            // keep the splash screen up for at least 3 seconds
                            if (timePassed > 3000) {
                                goToMainScreen();
                            } else {
                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        goToMainScreen();
                                    }
                                }, 3000 - timePassed);
                            }
                        }

                        @Override
                        public void onError(Exception errorDesc) {
                            // OK on this alert finishes the splash, so no screen follows a
                            // failure.
                            mUtils.buildAlert()
                                .setTitle(R.string.error_getting_recipes)
                                .setOkFinish(SplashScreenActivity.this)
                                .show();
                        }
                    });
                }

                @Override
                public void onError(Exception error) {
                    // A refresh failure reuses the recipes error title, so the user sees the same
                    // message for both failures.
                    mUtils.buildAlert()
                        .setTitle(R.string.error_getting_recipes)
                        .setOkFinish(SplashScreenActivity.this)
                        .show();
                }
            });
        }
    }

    /**
     * finish() removes the splash from the back stack, so Back from the main screen does not
     * return to it.
     */
    private void goToMainScreen() {
        startActivity(MainSwipeActivity.getLoginSuccessfulIntent(this));
        finish();
    }

    /**
     * Both outcomes end this activity: cancelling the dialog finishes it, and OK calls
     * mCcLogic.requestAuth() and then finishes.
     */
    private void Authenticate() {
        mUtils.buildAlert()
                .cancelable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setTexts("Authentication required", "You will now be redirected to ConradConnect to authenticate")
                .setOk(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLogger.info("launching browser...");
                        mCcLogic.requestAuth();
                        finish();
                    }
                })
                .show();
    }
}
