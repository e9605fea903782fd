/*
 * Drives GalvitiaWidget through AndroidHost against an ApiServer reading sample-schedule.json. A
 * typical test serves a server and may store tokens in the group preferences. It then places the
 * widget, letting the queued jobs run, and checks the cells, the NoNetwork banner, the stored
 * tokens or the alarms. setUp clears AndroidHost and the two GridDataProvider companion ids, which
 * otherwise persist between tests. tearDown stops the server, so every test must call serve first,
 * or tearDown fails on a null server.
 */
package app.galvitia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.galvitia.apiserver.ApiServer;
import app.galvitia.start.AndroidHost;
import expo.modules.sweepynative.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.RecordingJobScheduler.class, AndroidHost.Launcher.class})
public class GalvitiaWidgetTest {
    // Relative path, resolved against the working directory the tests run in.
    static final Path DATA = Paths.get("stubs/java/app/galvitia/apiserver/sample-schedule.json");

    /** The API stand-in as a paid subscription's; nothing outside the tests makes one. */
    static class PaidApiServer extends ApiServer {
        PaidApiServer() throws IOException {
            super(DATA);
        }

        @Override
        protected boolean paid() {
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    // Same preference name as the app group that the extension store writes, so storing here is
    // what the widget reads.
    private final SharedPreferences group = context.getSharedPreferences("group.app.galvitia.galvitia", Context.MODE_PRIVATE);
    private ApiServer server;

    @Before
    public void setUp() {
        AndroidHost.reset();
        // The selected and loading item ids live in a companion object, so one test's tap would
        // otherwise carry into the next.
        GridDataProvider.Companion.setSelectedItemId(null);
        GridDataProvider.Companion.setLoadingItemId(null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("galvitia.api.url");
    }

    // Keeps the server for tearDown and publishes its address as galvitia.api.url.
    private void serve(ApiServer apiServer) {
        server = apiServer;
        System.setProperty("galvitia.api.url", server.start());
    }

    /** Tokens as the app stores them; this access token expired long ago. */
    private void storeTokens(String refreshToken) {
        // commit() writes synchronously, so the tokens are in place before the widget reads them.
        // Expiry is 1000 + 7200 = 8200 seconds after the epoch, long past.
        group.edit().putString("tokens", "{\"access_token\":\"expired\",\"refresh_token\":\"" + refreshToken
                + "\",\"token_type\":\"Bearer\",\"created_at\":1000,\"expires_in\":7200}").commit();
    }

    // Runs the queued jobs so that the first fetch has finished and the collection is bound before
    // the id is returned.
    private int placeWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(GalvitiaWidget.class, R.layout.galvitia_widget);
        AndroidHost.runQueuedJobs();
        return id;
    }

    private List<String> cells(int id) {
        return AndroidHost.cells(id).stream().map(AndroidHost::describe).collect(Collectors.toList());
    }

    private boolean bannerShows(int id) {
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        return widget.findViewById(R.id.NoNetwork).getVisibility() == View.VISIBLE;
    }

    // Draws the cell and reads its three effort views left to right: ● for filled_circle, ○ for
    // empty_circle and ? for any other background.
    private String dots(RemoteViews cell) {
        View view = cell.apply(context, new FrameLayout(context));
        return dot(view, R.id.effort_1) + dot(view, R.id.effort_2) + dot(view, R.id.effort_3);
    }

    private String dot(View cell, int id) {
        // getCreatedFromResId gives the resource id the background drawable was loaded from.
        int drawable = shadowOf(cell.findViewById(id).getBackground()).getCreatedFromResId();
        return drawable == R.drawable.filled_circle ? "●" : drawable == R.drawable.empty_circle ? "○" : "?";
    }

    @Test
    public void placedWidgetOfAnUnpaidUserShowsTheNotPremiumCell() throws IOException {
        serve(new ApiServer(DATA));
        storeTokens("sample-refresh-token");

        int id = placeWidget();

        // Valid tokens but an unpaid server leave only the not-premium cell, with the banner
        // hidden.
        assertEquals(List.of("not_premium_layout [The widget shows your schedule with Premium]"), cells(id));
        assertFalse(bannerShows(id));
    }

    @Test
    public void withoutTokensTheBannerShowsOverTheNoTaskCell() throws IOException {
        serve(new PaidApiServer());

        int id = placeWidget();

        // With no tokens stored, the no-task cell shows and the banner shows over it.
        assertEquals(List.of("no_task_layout [Nothing to clean today]"), cells(id));
        assertTrue(bannerShows(id));
    }

    @Test
    public void paidScheduleShowsEachRoomWithItsTasksAndTheirEffortDots() throws IOException {
        serve(new PaidApiServer());
        storeTokens("sample-refresh-token");

        int id = placeWidget();

        // Each room header comes first and is followed by its own tasks.
        assertEquals(List.of("layout_room [Kitchen]", "layout_task [Clean the hob]", "layout_room [Bathroom]",
                "layout_task [Empty the bin]", "layout_task [Scrub the bathtub]"), cells(id));
        List<RemoteViews> cells = AndroidHost.cells(id);
        // Cells 1, 3 and 4 are the tasks. The filled dots count from the left: two, one and three.
        assertEquals("●●○", dots(cells.get(1)));
        assertEquals("●○○", dots(cells.get(3)));
        assertEquals("●●●", dots(cells.get(4)));
        assertFalse(bannerShows(id));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndSaved() throws IOException {
        serve(new ApiServer(DATA));
        storeTokens("sample-refresh-token");

        placeWidget();

        // After the refresh, the stored tokens hold a new access token and keep the same refresh
        // token. Their lifetime equals ApiServer.ACCESS_TOKEN_SECONDS.
        String tokens = group.getString("tokens", "");
        assertFalse(tokens, tokens.contains("\"access_token\":\"expired\""));
        assertTrue(tokens, tokens.contains("\"refresh_token\":\"sample-refresh-token\""));
        assertTrue(tokens, tokens.contains("\"expires_in\":" + ApiServer.ACCESS_TOKEN_SECONDS));
    }

    @Test
    public void refusedRefreshDeletesTheTokensAndShowsTheBanner() throws IOException {
        serve(new PaidApiServer());
        storeTokens("revoked-refresh-token");

        int id = placeWidget();

        // A refused refresh removes the stored tokens and shows the banner.
        assertFalse(group.contains("tokens"));
        assertTrue(bannerShows(id));
    }

    @Test
    public void tapAsksForConfirmationAndConfirmMarksTheTaskDone() throws Exception {
        serve(new PaidApiServer());
        storeTokens("sample-refresh-token");
        int id = placeWidget();

        // Position 3 is "Empty the bin". Tapping its name swaps in the confirmation layout, and
        // Cancel restores the task.
        assertTrue(AndroidHost.click(id, 3, R.id.task_name));
        assertEquals("layout_validation [Done] [Cancel]", cells(id).get(3));
        assertTrue(AndroidHost.click(id, 3, R.id.cancel_confirmation));
        assertEquals("layout_task [Empty the bin]", cells(id).get(3));

        // Reopens the confirmation so that Done can be tapped.
        AndroidHost.click(id, 3, R.id.task_name);
        assertTrue(AndroidHost.click(id, 3, R.id.validate_confirmation));
        // The loading cell stays until the queued task-done work runs.
        assertEquals("layout_loading [Sending…]", cells(id).get(3));
        // A fetch queued before the task-done job runs must not cancel it.
        GalvitiaWidget.Companion.startWidgetUpdate(context);
        // RecordingJobScheduler drops a pending job only when the same job id is enqueued for
        // another service. Running both queued jobs here therefore also checks that the fetch did
        // not cancel the task-done work. Afterwards, "Empty the bin" is gone.
        AndroidHost.runQueuedJobs();

        assertEquals(List.of("layout_room [Kitchen]", "layout_task [Clean the hob]", "layout_room [Bathroom]",
                "layout_task [Scrub the bathtub]"), cells(id));
    }

    @Test
    public void confirmingAnEmptyTaskIdSendsNothing() throws IOException {
        serve(new PaidApiServer());
        storeTokens("sample-refresh-token");

        // Sends the confirm broadcast straight to the widget with an empty item id, as a tap would
        // deliver it.
        context.sendBroadcast(new Intent(context, GalvitiaWidget.class).setAction("ACTION_SEND_TASK")
                .putExtra("ACTION_TYPE", "CONFIRM_ACTION").putExtra("ITEM_ID_TO_SEND_TASK", ""));
        AndroidHost.runQueuedJobs();

        // No token refresh, so no call at all.
        assertTrue(group.getString("tokens", "").contains("\"access_token\":\"expired\""));
    }

    @Test
    public void landscapeKeepsEachRoomInTheLeftColumnAndPortraitDropsTheSpacers() throws IOException {
        serve(new PaidApiServer());
        storeTokens("sample-refresh-token");
        int id = placeWidget();

        // Idling the main looper delivers the broadcast and the redraw. In landscape, a spacer
        // fills the right cell next to each room header and next to a room's last task when it
        // would sit alone. For example, Bathroom's two tasks share one row, while Clean the hob
        // gets a spacer.
        RuntimeEnvironment.setQualifiers("+land");
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("layout_room [Kitchen]", "layout_empty", "layout_task [Clean the hob]", "layout_empty",
                "layout_room [Bathroom]", "layout_empty", "layout_task [Empty the bin]", "layout_task [Scrub the bathtub]"),
                cells(id));

        RuntimeEnvironment.setQualifiers("+port");
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // In portrait, no spacer cells remain.
        assertFalse(cells(id).contains("layout_empty"));
    }

    @Test
    public void enabledWidgetRefreshesEveryFourHoursFromHalfPastOneTomorrowUntilDisabled() throws IOException {
        serve(new ApiServer(DATA));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The expected first trigger is tomorrow at 01:30:00.000 local time.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 1);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);

        placeWidget();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // Four hours are 4 × 60 × 60 × 1000 = 14,400,000 ms.
        assertEquals(4 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // Both times are compared in whole seconds, so a trigger within the same second passes.
        assertEquals(tomorrow.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        // Android 8 and later deliver no implicit broadcast to the widget's manifest receiver.
        assertEquals(new ComponentName(context, GalvitiaWidget.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

        // Idling delivers DISABLED to the widget, which cancels the alarm, leaving none scheduled.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(context, GalvitiaWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
