/*
 * Home-screen widget provider that schedules data refreshes, draws the widget shell and turns taps
 * on grid cells into a two-step confirm flow. A refresh starts in onUpdate, which enqueues
 * FetchScheduleJobIntentService. updateAppWidgets draws a given Schedule by pointing the GridView
 * at GalvitiaWidgetService, with the schedule sent as JSON on the adapter intent. Cell taps arrive
 * as ACTION_SEND_TASK broadcasts whose ACTION_TYPE picks the step: click sets
 * GridDataProvider.selectedItemId, cancel clears it, and confirm sets
 * GridDataProvider.loadingItemId and enqueues TaskDoneJobIntentService. Each step only changes
 * that shared companion state and asks the grid to reload, so GridDataProvider decides what each
 * cell shows.
 */
package app.galvitia.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.galvitia.widget.jobs.FetchScheduleJobIntentService
import app.galvitia.widget.jobs.TaskDoneJobIntentService
import app.galvitia.widget.model.Schedule
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import expo.modules.sweepynative.R
import java.util.Calendar

class GalvitiaWidget : AppWidgetProvider() {

    /** Triggered on widget creation */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // No views are built here; this only enqueues the fetch job, so the widget keeps what it
        // last showed until new views are pushed.
        startWidgetUpdate(context)

        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /** Triggered when receiving user action from widget */
    override fun onReceive(context: Context, intent: Intent) {
        // Only the cell template set in updateAppWidget sends this action, and the clicked cell's
        // fill-in intent adds ACTION_TYPE and the item id. A missing or unknown ACTION_TYPE is
        // ignored.
        if (intent.action == "ACTION_SEND_TASK") {

            intent.extras?.getString("ACTION_TYPE")?.let {
                when (it) {
                    "ITEM_CLICK_ACTION" -> requestConfirmation(context, intent)
                    "CANCEL_ACTION" -> cancelConfirmation(context)
                    "CONFIRM_ACTION" -> sendTaskDone(context, intent)
                }
            }
        }

        // Reload view on orientation change
        if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED &&
            (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    || context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        ) {
            // Reloading the grid data makes each factory run renderData again, so spacer cells are
            // recomputed for the new orientation.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, GalvitiaWidget::class.java))
            appWidgetManager.notifyAppWidgetViewDataChanged(
                ids,
                R.id.gridview
            )
        }

        // Passing the intent on keeps the standard dispatch, so the ACTION_APPWIDGET_UPDATE alarms
        // below still reach onUpdate.
        super.onReceive(context, intent)
    }

    /** Called when creating first widget instance */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // Create repeating background task to update data every 4 hours
        val calendar: Calendar = Calendar.getInstance()
        // The first trigger is tomorrow at 01:30:00 local time. For example, if the widget is
        // enabled at 15:00 on day D, the alarm first fires around 01:30 on D+1.
        calendar.add(Calendar.DATE, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 1)
        calendar.set(Calendar.MINUTE, 30)
        calendar.set(Calendar.SECOND, 0)

        createUpdateWidgetIntent(context, true, calendar)
    }

    /** Called when removing last widget instance */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, GalvitiaWidget::class.java)
        // PendingIntent matching ignores extras. With request code 0, the same action and receiver,
        // this matches the repeating alarm from createUpdateWidgetIntent even without the ids extra.
        val pending = PendingIntent.getBroadcast(context, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else 0
        )
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarm.cancel(pending)
    }

    /**
     * Schedules an ACTION_APPWIDGET_UPDATE broadcast to this provider, which reaches onUpdate and
     * so restarts the fetch job. The widget ids are read once, at call time.
     */
    private fun createUpdateWidgetIntent(context: Context, repeat: Boolean, calendar: Calendar) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, GalvitiaWidget::class.java))

        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, GalvitiaWidget::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

        // Distinct request codes keep the repeating and one-shot alarms as separate
        // PendingIntents, so cancelling one leaves the other in place.
        val requestCode = if(repeat) 0 else 1
        // On Android 12 and later, getBroadcast requires an explicit mutability flag.
        val pending = PendingIntent.getBroadcast(
            context, requestCode, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else 0
        )

        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (repeat) {
            // RTC does not wake the device, and inexact repeating lets the system batch or delay
            // deliveries around the 4-hour interval.
            alarm.setInexactRepeating(
                AlarmManager.RTC, calendar.timeInMillis,
                AlarmManager.INTERVAL_HOUR * 4, pending
            )
        } else {
            alarm.set(AlarmManager.RTC, calendar.timeInMillis, pending)
        }
    }

    /**
     * Stores the tapped id as the only selection and replaces any earlier one, so that cell is
     * redrawn with the confirmation layout. A missing id does nothing.
     */
    private fun requestConfirmation(context: Context, intent: Intent){
        intent.getStringExtra("ITEM_ID_TO_SEND_TASK")?.let {
            GridDataProvider.selectedItemId = it

            // refresh display
            refreshGridView(context)
        }
    }

    /**
     * Clears the selection whatever it was; loadingItemId is left unchanged.
     */
    private fun cancelConfirmation(context: Context){
        GridDataProvider.selectedItemId = null

        // refresh display
        refreshGridView(context)
    }

    /**
     * Marks the item as loading so its cell switches to the loading layout at once. selectedItemId
     * is not cleared, but getViewAt checks loading first, so the loading layout wins.
     */
    private fun sendTaskDone(context: Context, intent: Intent){

        intent.getStringExtra("ITEM_ID_TO_SEND_TASK")?.let {
            GridDataProvider.loadingItemId = it

            // refresh display
            refreshGridView(context)

            // Send event to backend
            val jobIntent = Intent(context, FetchScheduleJobIntentService::class.java)
            jobIntent.putExtra("ITEM_ID_EXTRA", it)
            TaskDoneJobIntentService.enqueueWork(context, jobIntent)
        }
    }

    /**
     * Triggers onDataSetChanged on the factory of every widget instance, which rebuilds the list
     * and redraws cells from the shared ids.
     */
    private fun refreshGridView(context: Context){
        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.notifyAppWidgetViewDataChanged(
            appWidgetManager.getAppWidgetIds(ComponentName(context, GalvitiaWidget::class.java)),
            R.id.gridview)
    }

    /**
     * Companion object used to expose functions to other classes and components
     */
    companion object {
        /** Function used to update all instances of a widget */
        fun updateAppWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: Array<Int>, data: Schedule?, isPremium: Boolean?) {
            // Each id is redrawn independently with the same data; an empty array updates nothing.
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId, data, isPremium)
            }
        }

        /**
         * Function used to set widget values once data is gotten
         *
         * @param data Incoming updated data from server
         */
        private fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            data: Schedule?,
            isPremium: Boolean?
        ) {
            /// Display widget
            val views = RemoteViews(context.packageName, R.layout.galvitia_widget)
            // The no-network banner shows only when the user is premium and no data arrived. Any
            // non-null data, or an isPremium that is false or null, hides it.
            views.setViewVisibility(R.id.NoNetwork, if (data == null && isPremium == true) View.VISIBLE else View.INVISIBLE)

            // Set the GridWidgetService intent to act as the adapter for the GridView
            val intent = Intent(context, GalvitiaWidgetService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.putExtra("SCHEDULE_EXTRA", generateScheduleJson(data))
            // A null isPremium is stored as a null extra, which getBooleanExtra in renderData
            // reads back as its default, true.
            intent.putExtra("PREMIUM_EXTRA", isPremium)
            // When intents are compared, the extras are ignored, so we need to embed the extras into the data so that extras will not be ignored.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            // Because the data URI differs per widget id and schedule, each instance's adapter
            // intent compares as distinct.
            views.setRemoteAdapter(R.id.gridview, intent)

            // Set value for click on item
            val itemClickedIntent = Intent(context, GalvitiaWidget::class.java)
            // The template carries only the action; the per-cell fill-in intents supply
            // ACTION_TYPE and the item id that onReceive dispatches on.
            itemClickedIntent.action = "ACTION_SEND_TASK"
            itemClickedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId)
            // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one
            // PendingIntent, whose extras are replaced by those of the widget updated last.
            val itemClickedPendingIntent = PendingIntent.getBroadcast(
                context, 0, itemClickedIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setPendingIntentTemplate(R.id.gridview, itemClickedPendingIntent)

            // Display widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Starts a refresh by enqueuing the fetch job with an intent that carries no extras.
         */
        fun startWidgetUpdate(context: Context){
            // Update data using background job
            val intent = Intent(context, FetchScheduleJobIntentService::class.java)
            FetchScheduleJobIntentService.enqueueWork(context, intent)
        }

        /**
         * Builds a new Moshi on every call; KotlinJsonAdapterFactory lets it map Kotlin classes by
         * reflection.
         */
        private fun generateScheduleJson(scheduledTasks: Schedule?): String{
            val moshi = Moshi.Builder()
                .addLast(KotlinJsonAdapterFactory())
                .build()
            val jsonAdapter = moshi.adapter(Schedule::class.java)

           return jsonAdapter.toJson(scheduledTasks)
        }
    }
}
