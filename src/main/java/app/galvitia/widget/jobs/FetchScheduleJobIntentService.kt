/*
 * Background job that fetches today's schedule and redraws every GalvitiaWidget instance with it.
 * The request and the redraw run inside one try, so any failure leaves the widgets as they were.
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

class FetchScheduleJobIntentService : JobIntentService() {
    private val sessionManager = SessionManager()
    private val apiManager = APIManager(sessionManager)

    override fun onHandleWork(intent: Intent) {
        try {
            val response = apiManager.fetchSchedules(this)
            // Only a 402 status sets this to false. A null response, which happens when no tokens
            // exist, counts as premium because null != 402.
            val isPremium = response?.code() != 402
            // The body is null for a non-2xx status or a null response. The widgets are then drawn
            // with a null schedule.
            val schedule = response?.body()

            val appWidgetManager = AppWidgetManager.getInstance(this)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(applicationContext, GalvitiaWidget::class.java))
            GalvitiaWidget.updateAppWidgets(applicationContext, appWidgetManager, appWidgetIds.toTypedArray(), schedule, isPremium)
        } catch (_: Exception) {

        }
    }

    companion object {
        /**
         * This id is kept distinct from the 2 used by TaskDoneJobIntentService.
         */
        private const val JOB_ID = 1

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(
                context,
                FetchScheduleJobIntentService::class.java, JOB_ID, intent
            )
        }
    }
}
