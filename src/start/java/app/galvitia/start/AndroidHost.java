package app.galvitia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves out, done as Android does it and no more: JobScheduler
 * starts the work that JobIntentService queued, and the launcher binds the RemoteViewsService behind a
 * widget's collection, reloads it when the app says that its data changed, and sends a cell's clicks.
 * Both shadows go into @Config(shadows = ...).
 */
public final class AndroidHost {
    private static final List<Map.Entry<JobInfo, Intent>> queued = new ArrayList<>();
    private static final Map<Integer, RemoteViewsService.RemoteViewsFactory> bound = new HashMap<>();

    private AndroidHost() {
    }

    /**
     * Keeps each work item that is queued; Robolectric's own JobScheduler drops them. As on Android, a
     * job with the same id for another service cancels the pending one, with its work.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            queued.removeIf(pending -> pending.getKey().getId() == job.getId()
                    && !pending.getKey().getService().equals(job.getService()));
            queued.add(Map.entry(job, work.getIntent()));
            return super.enqueue(job, work);
        }
    }

    /** The launcher: binds a widget's collection when the widget is drawn, reloads it on notice. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            super.updateAppWidget(appWidgetId, views);
            AdapterView<?> collection = collection(appWidgetId);
            if (collection != null && collection.getAdapter() != null) {
                Intent intent = ReflectionHelpers.callInstanceMethod(collection.getAdapter(), "getRemoteViewsServiceIntent");
                RemoteViewsService service = (RemoteViewsService) start(intent.getComponent(), intent);
                RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
                factory.onCreate();
                factory.onDataSetChanged();
                bound.put(appWidgetId, factory);
            }
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int appWidgetId : appWidgetIds) {
                if (bound.containsKey(appWidgetId)) {
                    bound.get(appWidgetId).onDataSetChanged();
                }
            }
        }
    }

    /** Forgets queued work and bound collections; later widget updates recreate the widget's views. */
    public static void reset() {
        queued.clear();
        bound.clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        shadowOf(AppWidgetManager.getInstance(context())).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Delivers pending broadcasts, then runs the queued work in order, as JobScheduler would. */
    public static void runQueuedJobs() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!queued.isEmpty()) {
            Map.Entry<JobInfo, Intent> job = queued.remove(0);
            ReflectionHelpers.callInstanceMethod(start(job.getKey().getService(), job.getValue()), "onHandleWork",
                    ClassParameter.from(Intent.class, job.getValue()));
        }
    }

    /** The cells that the launcher shows in the widget's collection, in order. */
    public static List<RemoteViews> cells(int appWidgetId) {
        RemoteViewsService.RemoteViewsFactory factory = bound.get(appWidgetId);
        List<RemoteViews> cells = new ArrayList<>();
        for (int position = 0; factory != null && position < factory.getCount(); position++) {
            cells.add(factory.getViewAt(position));
        }
        return cells;
    }

    /** A cell as it shows: its layout's name, then each text that it shows. */
    public static String describe(RemoteViews cell) {
        StringBuilder out = new StringBuilder(context().getResources().getResourceEntryName(cell.getLayoutId()));
        describeTexts(apply(cell), out);
        return out.toString();
    }

    /**
     * Taps the view of a cell, as the launcher does: the collection's pending-intent template, filled
     * in by that view's fill-in intent. Returns false where the cell's layout has no such view.
     */
    public static boolean click(int appWidgetId, int position, int viewId) throws PendingIntent.CanceledException {
        RemoteViews cell = bound.get(appWidgetId).getViewAt(position);
        Intent fillIn = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(cell, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == viewId) {
                fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        if (fillIn == null || apply(cell).findViewById(viewId) == null) {
            return false;
        }
        ((PendingIntent) collection(appWidgetId).getTag()).send(context(), 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static AdapterView<?> collection(int appWidgetId) {
        View view = shadowOf(AppWidgetManager.getInstance(context())).getViewFor(appWidgetId);
        List<View> views = new ArrayList<>(List.of(view));
        while (!views.isEmpty()) {
            View next = views.remove(0);
            if (next instanceof AdapterView) {
                return (AdapterView<?>) next;
            }
            for (int i = 0; next instanceof ViewGroup && i < ((ViewGroup) next).getChildCount(); i++) {
                views.add(((ViewGroup) next).getChildAt(i));
            }
        }
        return null;
    }

    private static Service start(ComponentName component, Intent intent) {
        try {
            Class<? extends Service> service = Class.forName(component.getClassName()).asSubclass(Service.class);
            return Robolectric.buildService(service, intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View apply(RemoteViews views) {
        return views.apply(context(), new FrameLayout(context()));
    }

    private static void describeTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describeTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
