/*
 * Base for the push service tests. Before each test it grants storage, mounts it and binds
 * PushServerStub. It records each service started through startPushService, so that teardown can
 * wait for each one's login handling and destroy it. Teardown then waits for the connection to
 * close and closes the server. The await helpers poll every 20 ms for at most 15 s.
 */
package com.lanveria.android.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lanveria.android.push.main.LanveriaPushService;
import com.lanveria.android.push.mina.PushConnectionManager;
import com.lanveria.stubs.pushserver.PushServerStub;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** A device with mounted storage, the push server stand-in on 127.0.0.1:19999, and polling helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    /**
     * This is the action of the intents the service starts to hand a message or status on.
     * startLoggedIn and the tests match on it.
     */
    public static final String PUSH_MESSAGE = "com.lanveria.android.push.pushMessage";

    protected Application app;
    protected PushServerStub server;
    /**
     * This lists only controllers built by startPushService. Services that tests build directly
     * with Robolectric are not destroyed here.
     */
    private final List<ServiceController<LanveriaPushService>> services = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with writable, mounted storage; a test that needs it missing revokes
        // the permission afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 19999 is fixed: wait while another run on this machine holds it.
        for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
            try {
                // A BindException is retried after 200 ms. Any other exception from the
                // constructor ends setup at once.
                server = new PushServerStub();
            } catch (java.net.BindException e) {
                // After 60 s of failed binds, the last BindException is rethrown.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @After
    public void tearDownDevice() throws Exception {
        try {
            // The session is read before the services are destroyed, so the close awaited below is
            // that session's.
            IoSession session = session();
            for (ServiceController<LanveriaPushService> service : services) {
                // Destroy is held back until the service has released its wake lock after the
                // login reply.
                awaitLoginHandled(service.get());
                service.destroy();
            }
            if (session != null) {
                // This waits at most 5 s for the connection to close, then 200 ms more.
                session.getCloseFuture().awaitUninterruptibly(5000);
                Thread.sleep(200);
            }
        } finally {
            // This runs in finally, so the fixed port is freed even when a wait above fails.
            server.close();
        }
    }

    /** Starts LanveriaPushService with the intent, as Android does. */
    protected LanveriaPushService startPushService(Intent intent) {
        ServiceController<LanveriaPushService> controller =
                Robolectric.buildService(LanveriaPushService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** Starts the service (action 101 for app id 1001) and waits until it has logged in. */
    protected LanveriaPushService startLoggedIn() {
        // These extras are what action 101 reads: app id 1001 and this app's package.
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("appId", "1001");
        bundle.putString("packageName", app.getPackageName());
        Intent intent = new Intent(app, LanveriaPushService.class)
                .putExtra("startServiceAction", 101).putExtra("startServiceBundle", bundle);
        LanveriaPushService service = startPushService(intent);
        // This drops the started-service intents up to the first PUSH_MESSAGE one.
        awaitStartedService(i -> PUSH_MESSAGE.equals(i.getAction()));
        awaitLoginHandled(service);
        return service;
    }

    /** The service holds its wake lock from connecting until it has handled the login reply. */
    protected static void awaitLoginHandled(LanveriaPushService service) {
        await("login reply handled", () -> {
            try {
                // A null wakeLock field is the sign that the reply was handled. A reflection
                // failure becomes an AssertionError instead of a wait that never ends.
                return field(service, "wakeLock") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // On timeout, fail throws an AssertionError, which ends the loop. An interrupt ends it the
        // same way.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a started service intent that matches, takes it and every one before it. */
    protected Intent awaitStartedService(Predicate<Intent> matches) {
        // The one-element array lets the lambda hand back the match.
        Intent[] found = new Intent[1];
        await("a started service intent", () -> {
            // getNextStartedService removes each intent it returns. So the intents before the
            // match are lost, and the next call starts after it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (matches.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses.
        // setAccessible opens private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The push connection's current MINA session, null when not connected. */
    protected static IoSession session() throws Exception {
        // This reads the private session field of the PushConnectionManager singleton.
        return (IoSession) field(PushConnectionManager.getInstance(), "session");
    }
}
