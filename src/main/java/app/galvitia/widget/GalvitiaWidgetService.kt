package app.galvitia.widget

import android.content.Intent
import android.widget.RemoteViewsService

class GalvitiaWidgetService : RemoteViewsService(){
    /**
     * Function used when update widget adapter
     *
     * @param intent Required intent to access schedule data
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Each factory renders only the schedule and premium flag carried in this intent.
        return GridDataProvider(this, intent)
    }
}
