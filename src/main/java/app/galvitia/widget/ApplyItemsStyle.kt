/*
 * Builds the RemoteViews for each kind of cell in the widget grid, one layout resource per kind.
 * The two builders that take an ItemInfo put its itemName into the label, and the task builder
 * also shades two effort dots; the rest only inflate a fixed layout. Each call returns a new
 * RemoteViews, which GridDataProvider.getViewAt then fills with click intents.
 */
package app.galvitia.widget

import android.content.Context
import android.widget.RemoteViews
import app.galvitia.widget.model.ItemInfo
import expo.modules.sweepynative.R

fun setThemeRoom(itemInfo: ItemInfo, context: Context): RemoteViews {

    val rv = RemoteViews(context.packageName, R.layout.layout_room)
    rv.setTextViewText(R.id.room_name, itemInfo.itemName)
    return rv
}

fun setThemeTask(itemInfo: ItemInfo, context: Context): RemoteViews{

    val rv = RemoteViews(context.packageName, R.layout.layout_task)
    rv.setTextViewText(R.id.task_name, itemInfo.itemName)
    // Effort 1 leaves both dots empty and 2 fills effort_2 only. Any other value, including 0 or
    // anything above 3, falls to else and fills both.
    when (itemInfo.effort) {
        1 -> {
            rv.setInt(R.id.effort_2, "setBackgroundResource", R.drawable.empty_circle)
            rv.setInt(R.id.effort_3, "setBackgroundResource", R.drawable.empty_circle)
        }
        2 -> {
            rv.setInt(R.id.effort_2, "setBackgroundResource", R.drawable.filled_circle)
            rv.setInt(R.id.effort_3, "setBackgroundResource", R.drawable.empty_circle)
            }
        else -> {
            rv.setInt(R.id.effort_2, "setBackgroundResource", R.drawable.filled_circle)
            rv.setInt(R.id.effort_3, "setBackgroundResource", R.drawable.filled_circle)
        }
    }

    return rv
}

fun setThemeNoTask(context: Context): RemoteViews {
    return RemoteViews(context.packageName, R.layout.no_task_layout)
}

fun setThemeNotPremium(context: Context): RemoteViews {
    return RemoteViews(context.packageName, R.layout.not_premium_layout)
}

fun setThemeConfirmation(context: Context): RemoteViews {
    return RemoteViews(context.packageName, R.layout.layout_validation)
}

fun setThemeLoading(context: Context): RemoteViews {
    return RemoteViews(context.packageName, R.layout.layout_loading)
}

fun setEmptySpace(context: Context): RemoteViews {
    return RemoteViews(context.packageName, R.layout.layout_empty)
}
