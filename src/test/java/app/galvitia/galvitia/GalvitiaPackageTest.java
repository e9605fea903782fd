/*
 * Tests the modules that GalvitiaPackage creates: the extension store's set, get and remove kept
 * per app group, tokens reaching SessionManager, the device info constants including the tablet
 * threshold, and reloadAllTimelines redrawing every placed widget. @Before builds fresh modules
 * for each test and resets AndroidHost, whose state is static. Each callback's arguments are
 * collected in answers so that tests can check them in call order.
 */
package app.galvitia.galvitia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.galvitia.start.AndroidHost;
import app.galvitia.widget.GalvitiaWidget;
import app.galvitia.widget.api.SessionManager;
import expo.modules.sweepynative.R;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The two shadows let runQueuedJobs and cells work in the reload test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.RecordingJobScheduler.class, AndroidHost.Launcher.class})
public class GalvitiaPackageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, NativeModule> modules = new HashMap<>();
    // Each callback invocation appends its argument array here, in call order.
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void createModules() {
        // Clears static AndroidHost state left by earlier tests in the same JVM.
        AndroidHost.reset();
        for (NativeModule module : new GalvitiaPackage().createNativeModules(new ReactApplicationContext(context))) {
            modules.put(module.getName(), module);
        }
    }

    private ReactNativeExtensionStoreModule store() {
        return (ReactNativeExtensionStoreModule) modules.get("ReactNativeExtensionStore");
    }

    // Returns the newest answer, which assumes getItem calls back before it returns.
    private Object[] get(String key, String appGroup) {
        store().getItem(key, appGroup, null, answers::add);
        return answers.get(answers.size() - 1);
    }

    @Test
    public void extensionStoreSetsGetsAndRemovesItemsPerAppGroup() {
        store().setItem("theme", "dark", "group.one", null, answers::add);
        store().setItem("theme", "light", "group.two", null, answers::add);

        assertArrayEquals(new Object[] {null, "dark"}, get("theme", "group.one"));
        assertArrayEquals(new Object[] {null, "light"}, get("theme", "group.two"));

        store().removeItem("theme", "group.one", null, answers::add);
        // After removal, group.one answers with error 1 and a message, while group.two keeps
        // "light". This shows that the same key is stored separately per group.
        assertArrayEquals(new Object[] {1, "token does not exist"}, get("theme", "group.one"));
        assertArrayEquals(new Object[] {null, "light"}, get("theme", "group.two"));
        // The first answer, from setItem, carries no arguments.
        assertEquals(0, answers.get(0).length);
    }

    @Test
    public void tokensSetUnderTheWidgetsGroupReachTheWidget() {
        store().setItem("tokens", "{\"access_token\":\"a\",\"refresh_token\":\"r\",\"token_type\":\"Bearer\","
                + "\"created_at\":1000,\"expires_in\":7200}", "group.app.galvitia.galvitia", null, answers::add);

        // SessionManager reads the same group that the store wrote, and parses out the refresh
        // token "r".
        assertEquals("r", new SessionManager().initializeTokens(context).getRefreshToken());
    }

    @Test
    public void deviceInfoConstantsComeFromTheManifestAndTheDevice() {
        // Sets a fixed ANDROID_ID so that uniqueId can be compared exactly.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2a9d");

        Map<String, Object> constants = ((ReactNativeDeviceInfoModule) modules.get("ReactNativeDeviceInfo")).getConstants();

        assertEquals("4f1c2a9d", constants.get("uniqueId"));
        assertEquals("1.0.0", constants.get("appVersion"));
        assertEquals("1", constants.get("buildNumber"));
        assertEquals("app.galvitia.galvitia", constants.get("bundleId"));
        assertEquals(false, constants.get("isTablet"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void deviceInfoTellsATablet() {
        assertEquals(true, ((ReactNativeDeviceInfoModule) modules.get("ReactNativeDeviceInfo")).getConstants().get("isTablet"));
    }

    @Test
    public void reloadAllTimelinesUpdatesEveryPlacedWidget() {
        // The reset after placing clears the jobs and bound collections from placement. A
        // non-empty cells list afterwards can therefore only come from the reload.
        int[] ids = shadowOf(AppWidgetManager.getInstance(context)).createWidgets(GalvitiaWidget.class, R.layout.galvitia_widget, 2);
        AndroidHost.reset();

        ((ReactNativeWidgetCenterModule) modules.get("ReactNativeWidgetCenter")).reloadAllTimelines();
        // The reload's broadcast is the last one sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Android 8 and later deliver no implicit broadcast to the widget's manifest receiver.
        assertEquals(new ComponentName(context, GalvitiaWidget.class), sent.get(sent.size() - 1).getComponent());
        AndroidHost.runQueuedJobs();

        for (int id : ids) {
            assertFalse(AndroidHost.cells(id).isEmpty());
        }
    }
}
