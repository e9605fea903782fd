/*
 * Marks the task named by the ITEM_ID_EXTRA extra as clean. It then refetches the schedule and
 * redraws all widgets, the same way FetchScheduleJobIntentService does.
 */
package app.galvitia.widget.jobs

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.galvitia.widget.GalvitiaWidget
import app.galvitia.widget.api.APIManager
import app.galvitia.widget.api.SessionManager

class TaskDoneJobIntentService : JobIntentService() {
    private val sessionManager = SessionManager()
    private val apiManager = APIManager(sessionManager)

    override fun onHandleWork(intent: Intent) {
        val itemId = intent.getStringExtra("ITEM_ID_EXTRA")
        // This call runs outside the try below. sendDone catches IOException itself, but any other
        // exception propagates.
        val sentSuccesfully = apiManager.sendDone(this, itemId)
        // Null covers a missing id, missing tokens, a failed request, an IO failure or an empty
        // body. In all of these cases the widgets are not refreshed.
        if (sentSuccesfully == null) {
            return
        }
        try {
            val response = apiManager.fetchSchedules(this)
            // As in the fetch job, only a 402 status marks the user as not premium.
            val isPremium = response?.code() != 402
            val schedule = response?.body()

            val appWidgetManager = AppWidgetManager.getInstance(this)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(applicationContext, GalvitiaWidget::class.java))
            GalvitiaWidget.updateAppWidgets(applicationContext, appWidgetManager, appWidgetIds.toTypedArray(), schedule, isPremium)
        } catch (_: Exception) {

        }
    }

    companion object {
        /**
         * Kept distinct from the 1 used by FetchScheduleJobIntentService.
         */
        private const val JOB_ID = 2

        public fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(
                context,
                TaskDoneJobIntentService::class.java, JOB_ID, intent
            )
        }
    }
}
