/*
 * Robolectric tests of PermissionGate, which is opened with an intent that wraps a target intent
 * and checks RECORD_AUDIO before letting the target through. When the permission is already
 * granted, the gate starts the target at once and finishes. When it is not, the gate requests it,
 * and a denial shows an alert that keeps the gate open until its positive button is pressed.
 */
package com.seltevo.tukuoroclient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionGateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only this intent's component is compared with what the gate starts, so the gate is expected
     * to pass the target on with its class intact.
     */
    private final Intent target = new Intent(app, ChangePasswordActivity.class);

    @Test
    public void grantedStartsTargetAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup() runs create, start and resume, so the grant check and the forwarding have both
        // happened by the time get() returns.
        Activity gate = Robolectric.buildActivity(PermissionGate.class, PermissionGate.getIntent(app, target)).setup().get();
        assertEquals(target.getComponent(), shadowOf(gate).getNextStartedActivity().getComponent());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void deniedShowsNotGrantedAlertWhoseOkFinishes() {
        Activity gate = Robolectric.buildActivity(PermissionGate.class, PermissionGate.getIntent(app, target)).setup().get();
        // The gate must have asked for RECORD_AUDIO first; the result is then handed in by hand,
        // as the system would deliver it after the user refuses.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        gate.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_permission_not_granted_title), shadowOf(alert).getTitle().toString());
        // Robolectric records the permission request as a started activity with this action, so it
        // is the first entry, and the empty queue after it shows the target was never started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gate).getNextStartedActivity().getAction());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click run, so finishing is checked only after the alert's
        // handler has acted.
        AppStart.idleFor(0);
        assertTrue(gate.isFinishing());
    }
}
