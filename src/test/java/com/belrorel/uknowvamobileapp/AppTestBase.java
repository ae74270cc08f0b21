package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import replacement.PortalServer;

/**
 * Starts the replacement servers and gives the tests the app's store and a wait on the main looper.
 * Every test shares one Robolectric sandbox (native graphics, for the start screen's PNG), so one server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static final String ACME = "http://acme.intranet:8081", BETA = "http://beta.intranet:8081";
    Application app;
    PortalServer server;

    @Before
    public void startServer() throws Exception {
        server = PortalServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
    }

    void store(String key, String value) {
        app.getSharedPreferences(AppConstants.logTag, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    String stored(String key) {
        return app.getSharedPreferences(AppConstants.logTag, Context.MODE_PRIVATE).getString(key, "");
    }

    /** Runs the main looper until the condition holds (background tasks and servers answer meanwhile). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Stores the instance as SplashScreen or SelectInstance would once it is confirmed. */
    void confirmInstance(String instance) {
        store("uknowvainstance", instance);
        store("uknowvainstance_conf", instance);
    }

    Intent nextStarted() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
