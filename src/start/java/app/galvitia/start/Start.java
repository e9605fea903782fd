/*
 * Runs the whole app lifecycle once under Robolectric and prints each step. main hands the data
 * path to the test through a system property and runs only run(). run() starts ApiServer, builds
 * the modules through GalvitiaPackage, places the widget, and then stores, reloads, rotates, taps,
 * removes tokens and deletes the widget. Work that the widget queues runs only when
 * AndroidHost.runQueuedJobs is called, so each step that queues work is followed by that call
 * before the widget is printed. AndroidHost keeps its jobs and bound collections in static state,
 * which is reset once at the start.
 */
package app.galvitia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import app.galvitia.apiserver.ApiServer;
import app.galvitia.galvitia.GalvitiaPackage;
import app.galvitia.galvitia.ReactNativeDeviceInfoModule;
import app.galvitia.galvitia.ReactNativeExtensionStoreModule;
import app.galvitia.galvitia.ReactNativeWidgetCenterModule;
import app.galvitia.widget.GalvitiaWidget;
import expo.modules.sweepynative.R;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Runs the app here as its users' devices would and prints what happens: React Native's host creates
 * the modules and calls them as the JavaScript side does, Android (Robolectric, with AndroidHost)
 * places, draws and removes the widget, and the API stand-in serves the data file named by the first
 * argument. The stand-in is never paid here, so a signed-in widget ends at the not-premium cell.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.RecordingJobScheduler.class, AndroidHost.Launcher.class})
public class Start {
    // App group under which the tokens are stored. GalvitiaWidgetTest reads SharedPreferences of
    // this same name, and GalvitiaPackageTest shows that tokens set under it reach SessionManager.
    private static final String GROUP = "group.app.galvitia.galvitia";
    private final Context context = RuntimeEnvironment.getApplication();

    // JUnit builds the class itself, so the data path cannot go through a constructor and travels
    // in a system property instead. Running with no argument throws ArrayIndexOutOfBoundsException
    // before anything starts.
    public static void main(String[] args) {
        System.setProperty("galvitia.start.data", args[0]);
        // Request.method runs only run(), under the RobolectricTestRunner named in @RunWith, so
        // the @Config shadows apply. The process exits with 0 on success and 1 on any failure,
        // after printing each stack trace.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    // Builds a Callback that prints the JS-side call with every argument it got back. deepToString
    // also prints nested arrays inside the arguments.
    private static Callback print(String call) {
        return args -> System.out.println("JS " + call + " -> callback" + Arrays.deepToString(args));
    }

    @Test
    public void run() throws Exception {
        // If run is started other than through main, the property is unset and Paths.get(null)
        // throws NullPointerException.
        Path data = Paths.get(System.getProperty("galvitia.start.data"));
        ApiServer server = new ApiServer(data);
        // start() returns the server's base address, which is published as galvitia.api.url. The
        // tests set and clear this same property.
        System.setProperty("galvitia.api.url", server.start());
        System.out.println("API stand-in (unpaid) at " + System.getProperty("galvitia.api.url") + ", data " + data);
        // Reset runs before anything can queue work, so no leftover jobs or bound factories carry
        // in, and later widget updates recreate the views.
        AndroidHost.reset();
        // Every device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));

        // Modules are keyed by getName(), and the casts below look them up by those names. A
        // second module with the same name would replace the first.
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new GalvitiaPackage().createNativeModules(new ReactApplicationContext(context))) {
            modules.put(module.getName(), module);
        }
        System.out.println("React Native: modules " + modules.keySet());
        System.out.println("ReactNativeDeviceInfo constants: "
                + ((ReactNativeDeviceInfoModule) modules.get("ReactNativeDeviceInfo")).getConstants());
        ReactNativeExtensionStoreModule store = (ReactNativeExtensionStoreModule) modules.get("ReactNativeExtensionStore");
        ReactNativeWidgetCenterModule widgetCenter = (ReactNativeWidgetCenterModule) modules.get("ReactNativeWidgetCenter");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // createWidget returns the new widget id. The placement broadcasts queue work that runs
        // only on the next line.
        int id = shadowOf(appWidgetManager).createWidget(GalvitiaWidget.class, R.layout.galvitia_widget);
        System.out.println("Launcher: widget " + id + " placed and enabled");
        AndroidHost.runQueuedJobs();
        printWidget(id);
        printAlarms();

        // Nothing is stored yet, so per GalvitiaPackageTest the callback answers with error 1 and
        // "token does not exist".
        store.getItem("tokens", GROUP, null, print("getItem(\"tokens\")"));
        // Takes refresh_token from the same data file the server reads, so the stored token is the
        // one that file holds. A missing key yields null, which would be written as the text
        // "null".
        String refreshToken = (String) ((Map<?, ?>) new Moshi.Builder().build().adapter(Object.class)
                .fromJson(Files.readString(data))).get("refresh_token");
        // Expiry is created_at plus expires_in, 1000 + 7200 = 8200 seconds after the epoch, long
        // past. This forces the widget to refresh before it fetches.
        String tokens = "{\"access_token\":\"expired\",\"refresh_token\":\"" + refreshToken
                + "\",\"token_type\":\"Bearer\",\"created_at\":1000,\"expires_in\":7200}";
        store.setItem("tokens", tokens, GROUP, null, print("setItem(\"tokens\", " + tokens + ")"));
        store.getItem("tokens", GROUP, null, print("getItem(\"tokens\")"));
        System.out.println("JS reloadAllTimelines()");
        // Per GalvitiaPackageTest, this sends a broadcast addressed to the widget's component. The
        // work it queues runs on the next line.
        widgetCenter.reloadAllTimelines();
        AndroidHost.runQueuedJobs();
        printWidget(id);

        System.out.println("Device: screen turned to landscape");
        // Changing the qualifier alone does not redraw the widget. The broadcast lets the widget
        // see the new orientation, which in GalvitiaWidgetTest adds layout_empty spacers.
        RuntimeEnvironment.setQualifiers("+land");
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        AndroidHost.runQueuedJobs();
        printWidget(id);
        // Stops at the first successful tap. In each cell it tries task_name, then
        // validate_confirmation, then cancel_confirmation. click returns false when the cell has
        // no such view or no fill-in intent for it.
        boolean clicked = false;
        // The cell count is read again on each pass, because a tap can change the list.
        for (int position = 0; !clicked && position < AndroidHost.cells(id).size(); position++) {
            for (int view : new int[] {R.id.task_name, R.id.validate_confirmation, R.id.cancel_confirmation}) {
                if (!clicked && AndroidHost.click(id, position, view)) {
                    clicked = true;
                    System.out.println("Launcher: clicked " + context.getResources().getResourceEntryName(view)
                            + " in cell " + position);
                    AndroidHost.runQueuedJobs();
                    printWidget(id);
                }
            }
        }
        if (!clicked) {
            System.out.println("Launcher: no cell offers a click");
        }

        // With the tokens gone, the reload redraws the widget as signed out.
        store.removeItem("tokens", GROUP, null, print("removeItem(\"tokens\")"));
        System.out.println("JS reloadAllTimelines()");
        widgetCenter.reloadAllTimelines();
        AndroidHost.runQueuedJobs();
        printWidget(id);

        // DELETED then DISABLED are sent as the launcher sends them on removal, each addressed
        // explicitly to the widget component. GalvitiaWidgetTest shows that DISABLED cancels the
        // refresh alarm, so the alarms printed next should be none.
        for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED}) {
            context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, GalvitiaWidget.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        }
        AndroidHost.runQueuedJobs();
        System.out.println("Launcher: widget " + id + " removed");
        printAlarms();
        server.stop();
    }

    // Reads the banner from the widget's drawn view. A layout without NoNetwork would make
    // findViewById return null and fail here. The cells come from the bound factory and are empty
    // if none is bound.
    private void printWidget(int id) {
        View banner = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.NoNetwork);
        System.out.println("Widget " + id + ": NoNetwork banner " + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        List<RemoteViews> cells = AndroidHost.cells(id);
        for (int position = 0; position < cells.size(); position++) {
            System.out.println("  cell " + position + ": " + AndroidHost.describe(cells.get(position)));
        }
    }

    // RTC prints by name and other alarm types print as numbers. The interval is shown in minutes:
    // 4 hours = 14,400,000 ms / 60000 = 240. The date uses the default time zone.
    private void printAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        if (alarms.isEmpty()) {
            System.out.println("Alarms: none");
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            System.out.println("Alarm: " + (alarm.getType() == AlarmManager.RTC ? "RTC" : alarm.getType()) + " first at "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(alarm.getTriggerAtMs())
                    + ", then every " + alarm.getIntervalMs() / 60000 + " min");
        }
    }
}
