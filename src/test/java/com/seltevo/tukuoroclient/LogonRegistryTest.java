/*
 * Tests LogonManager and Registry. Most checks read through a new instance, so they prove the
 * values were stored, not just kept in the object that wrote them.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.seltevo.tukuoroclient.settings.Registry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogonRegistryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginLogoutAndLogoutBroadcastFinishesRegisteredActivity() {
        LogonManager logon = new LogonManager(app);
        logon.login("anna", "secret");
        assertTrue(new LogonManager(app).isLoggedIn());
        assertEquals("anna", new LogonManager(app).getUsername());
        assertEquals("secret", new LogonManager(app).getPassword());

        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Registering alone does not finish the activity on logout(). Only raiseLogout, once the
        // main looper has run, finishes it.
        LogonManager.registerFinishOnLogout(main);
        logon.logout();
        assertFalse(logon.isLoggedIn());
        assertEquals("", logon.getUsername());
        assertFalse(main.isFinishing());
        LogonManager.raiseLogout(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rememberedLoginsRecipesAndInstallationIdSurviveSaveAndRead() {
        // The name and password mix a bar, backslash-u sequences, right-to-left and non-ASCII
        // characters, so stored values must read back exactly. The login remembered last comes
        // first in the list.
        String name = "Jörg|\\u12 שלום", password = "pä|ss\\u7€";
        new Registry(app).rememberLogin(name, password);
        new Registry(app).rememberLogin("bob", "b");
        Registry registry = new Registry(app);
        assertArrayEquals(new String[]{"bob", name}, registry.getRememberedLogins());
        assertEquals(password, registry.getPasswordOfRememberedLogin(name));

        registry.conradConnectRecipes.write(new ArrayList<>(Arrays.asList(new Recipe("1", "Lights on"), new Recipe("2", "Heizung aus"))));
        ArrayList<Recipe> recipes = new Registry(app).conradConnectRecipes.read();
        assertEquals("1 Lights on, 2 Heizung aus", recipes.get(0).id + " " + recipes.get(0).name + ", "
                + recipes.get(1).id + " " + recipes.get(1).name);

        // The id is created on the first call and read back unchanged by a new Registry.
        String id = registry.getOrCreateInstallationId();
        assertFalse(id.isEmpty());
        assertEquals(id, new Registry(app).getOrCreateInstallationId());
    }
}
