/*
 * Transparent activity that makes sure RECORD_AUDIO is granted before it launches the Intent it
 * was started with. getIntent wraps that Intent as the "target" extra, and onCreate reads it back
 * and checks the permission at once. If the permission is already granted, the target starts and
 * the gate finishes. Otherwise it requests the permission, first showing an explanation dialog
 * when Android says a rationale is due. onRequestPermissionsResult then forwards to the target, or
 * shows a denial alert whose OK button finishes the gate.
 */
package com.seltevo.tukuoroclient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsAccess;
import com.seltevo.tukuoroclient.utils.ActivityInstanceUtils;

public class PermissionGate extends Activity {

    /**
     * This static two-argument method is an overload: the no-argument getIntent() used in onCreate
     * still returns the Intent that launched this activity.
     */
    public static Intent getIntent(Context context, Intent target) {
        return new Intent(context, PermissionGate.class).putExtra("target", target);
    }

    private final ActivityInstanceUtils utils = new ActivityInstanceUtils(this);
    private final TukuLogger logger = new TukuLogger(this);
    private final Registry registry = new Registry(this);
    private final SettingsAccess settings = new SettingsAccess(this);

    private Intent target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The extra must have been put there by the static getIntent; onPermissionGranted launches
        // it as it is.
        target= getIntent().getParcelableExtra("target");

        // With a transparent window, only the permission dialogs appear over the screen
        // underneath.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        startPermissionCheck();
    }

    private void startPermissionCheck() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                utils.buildAlert()
                        .setTexts(R.string.audio_permission_request_title, R.string.audio_permission_request_message)
                        .setOk(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request is made only after the user confirms the explanation
                                // dialog.
                                ActivityCompat.requestPermissions(PermissionGate.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        1);
                            }
                        })
                        .show();
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1);
            }
        }
        else {
            onPermissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Access is granted only if RECORD_AUDIO appears in the results as PERMISSION_GRANTED; an
        // empty result, or any other outcome, is handled as a denial.
        boolean granted = false;
        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            }
        }

        if (granted) {
            onPermissionGranted();
        }
        else {
            onPermissionDenied();
        }
    }

    private void onPermissionGranted() {
        // continue to the tuku capture activity
        startActivity(target);
        // The gate finishes right after starting the target, so it does not stay in the back stack
        // under it.
        finish();
    }

    private void onPermissionDenied() {
        utils.buildAlert()
                .setTexts(R.string.audio_permission_not_granted_title, R.string.audio_permission_not_granted_message)
                .setOkFinish(this)
                .show();
    }
}
