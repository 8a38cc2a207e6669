/*
 * Runs without the push server or PushTestBase. Checks that the client id comes from preferences
 * only while the database has none. Also checks that setDebug toggles logging under the
 * LanveriaAndroidPush tag and stores the switch under debugMode for a newly created service.
 */
package com.lanveria.android.push.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.lanveria.android.push.dao.PushDao;
import com.lanveria.android.push.utils.Logger;
import com.lanveria.android.push.utils.PushConstants;
import com.lanveria.android.push.utils.PushPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LanveriaPushManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void clientIdComesFromDatabaseFirstThenPreferences() {
        // The database holds no id yet, so the preference value is returned and copied into the
        // database.
        PushPreferences.putString(app, PushConstants.clientIdKey, "pref-id");
        assertEquals("pref-id", LanveriaPushManager.getClientId(app));
        assertEquals("pref-id", PushDao.getClientId(app));

        // Once the database has an id, a later preference change no longer affects getClientId.
        PushPreferences.putString(app, PushConstants.clientIdKey, "other");
        assertEquals("pref-id", LanveriaPushManager.getClientId(app));
    }

    private static boolean logged(String text) {
        // ShadowLog keeps every line logged under the tag, so this checks for an exact message.
        return ShadowLog.getLogsForTag("LanveriaAndroidPush").stream().anyMatch(l -> l.msg.equals(text));
    }

    @Test
    public void debugSwitchTurnsLogOnAndOffAndIsRemembered() {
        LanveriaPushManager.setDebug(app, true);
        // Logging is turned off in this process, so the OnCreate line can only come from the
        // service reading the stored switch.
        Logger.setEnabled(false);
        // A new service process reads the remembered switch.
        Robolectric.buildService(LanveriaPushService.class).create().destroy();
        assertTrue(logged("LanveriaPushService OnCreate"));

        LanveriaPushManager.setDebug(app, false);
        Logger.info("after off");
        assertFalse(logged("after off"));
        // The default of true makes this fail if the key is missing. So it proves that false was
        // stored.
        assertFalse(PushPreferences.getBoolean(app, "debugMode", true));
    }
}
