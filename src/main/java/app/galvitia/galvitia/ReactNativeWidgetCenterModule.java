/*
 * Lets JavaScript ask the home-screen widget to refresh, under the module name returned by
 * getName. reloadAllTimelines looks up the ids of the placed GalvitiaWidget instances and sends
 * them in an ACTION_APPWIDGET_UPDATE broadcast aimed at that widget class.
 */
package app.galvitia.galvitia;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.galvitia.widget.GalvitiaWidget;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = ReactNativeExtensionStoreModule.NAME)
public class ReactNativeWidgetCenterModule extends ReactContextBaseJavaModule {

    public static final String NAME = "ReactNativeWidgetCenter";
    private final ReactApplicationContext reactContext;

    public ReactNativeWidgetCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Asks every placed GalvitiaWidget to refresh by broadcasting an update with their ids. With
     * none placed, the id array is empty.
     */
    @ReactMethod
    public void reloadAllTimelines() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(reactContext);
        // The lookup is keyed by the widget's component, so ids of other widget providers in the
        // app are left out.
        int widgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(reactContext, GalvitiaWidget.class));
        // The intent names GalvitiaWidget explicitly, so only that receiver gets the update rather
        // than every listener for the action.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, reactContext, GalvitiaWidget.class);
        // The ids go under EXTRA_APPWIDGET_IDS, the extra that tells a widget provider which
        // instances to redraw.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        reactContext.sendBroadcast(intent);
    }
}
