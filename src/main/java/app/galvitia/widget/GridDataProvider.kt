/*
 * Supplies the cells of the widget's GridView from the Schedule JSON and premium flag carried on
 * the adapter intent. renderData decodes that intent, flattens the schedule into rooms each
 * followed by their tasks, and adds or strips spacer cells for the current orientation. It runs on
 * onCreate and on every onDataSetChanged. getViewAt then picks a layout for each cell, letting the
 * shared loadingItemId and selectedItemId override the cell type, and attaches the click, confirm
 * and cancel fill-in intents that GalvitiaWidget receives. The shared ids live in the companion
 * object, so every factory in the process sees the same values.
 */
package app.galvitia.widget

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.galvitia.widget.model.ItemInfo
import app.galvitia.widget.model.Schedule
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import expo.modules.sweepynative.R

class GridDataProvider(val context: Context, private val intent: Intent?) :
    RemoteViewsService.RemoteViewsFactory {

    /**
     * Rebuilt in full by renderData; a cell's index here is its adapter position.
     */
    private var listToShow: MutableList<ItemInfo> = mutableListOf()
    /**
     * Defaults to true, the same default used when the intent has no PREMIUM_EXTRA.
     */
    private var isPremium: Boolean = true

    companion object {
        /**
         * Shared by every instance and written by GalvitiaWidget on click. Each holds one id, so at
         * most one cell shows confirmation and one shows loading.
         */
        var selectedItemId : String? = null
        var loadingItemId : String? = null
    }

    override fun onCreate() {
        renderData()
    }

    override fun onDataSetChanged() {
        renderData()
    }

    override fun onDestroy() {
        listToShow.clear()
    }

    override fun getCount(): Int {
        return listToShow.size
    }

    override fun getViewAt(position: Int): RemoteViews {

        val rv: RemoteViews
        // Loading is checked before selection, so an item that is both shows the loading layout.
        // Types map as 1 room, 2 task, 3 spacer and 5 not premium; anything else, such as 4, shows
        // the no-task layout.
        when {
            loadingItemId == listToShow[position].id -> rv = setThemeLoading(context)
            selectedItemId == listToShow[position].id -> rv = setThemeConfirmation(context)
            else -> when (listToShow[position].type) {
                1 -> rv = setThemeRoom(listToShow[position], context)
                2 -> rv = setThemeTask(listToShow[position], context)
                3 -> rv = setEmptySpace(context)
                5 -> rv = setThemeNotPremium(context)
                else -> rv = setThemeNoTask(context)
            }
        }

        // All three fill-ins are set whatever layout was chosen; only the views present in that
        // layout can be clicked.
        rv.setOnClickFillInIntent(R.id.task_name, createItemClickFillInIntent(listToShow[position]))
        rv.setOnClickFillInIntent(R.id.validate_confirmation, createConfirmFillInIntent(listToShow[position]))
        rv.setOnClickFillInIntent(R.id.cancel_confirmation, createCancelFillInIntent(listToShow[position]))

        return rv
    }

    /**
     * Get schedules and convert to viewable format
     */
    private fun renderData(){

        // A missing extra gives a null schedule, so a premium user sees only the no-task cell.
        val scheduledTasks = deserializeSchedules(intent?.getStringExtra("SCHEDULE_EXTRA"))
        // This must run before convertClassToListItems, which reads isPremium.
        isPremium = intent?.getBooleanExtra("PREMIUM_EXTRA", true) ?: true

        listToShow = convertClassToListItems(scheduledTasks)

        // add an empty space in the list to have every room at the left
        listToShow = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> fixLandscapeMode(listToShow)
            else -> fixPortraitMode(listToShow)
        }

    }

    private fun createConfirmFillInIntent(item: ItemInfo): Intent {
        val extras = Bundle()
        extras.putInt("ITEM_TYPE_TO_SEND_TASK", item.type)
        extras.putString("ITEM_ID_TO_SEND_TASK", item.id)
        extras.putString("ACTION_TYPE", "CONFIRM_ACTION")
        val fillInIntent = Intent()
        fillInIntent.putExtras(extras)
        return fillInIntent
    }

    private fun createItemClickFillInIntent(item: ItemInfo): Intent {
        val extras = Bundle()
        extras.putInt("ITEM_TYPE_TO_SEND_TASK", item.type)
        extras.putString("ITEM_ID_TO_SEND_TASK", item.id)
        extras.putString("ACTION_TYPE", "ITEM_CLICK_ACTION")
        val fillInIntent = Intent()
        fillInIntent.putExtras(extras)
        return fillInIntent
    }

    private fun createCancelFillInIntent(item: ItemInfo): Intent {
        val extras = Bundle()
        extras.putInt("ITEM_TYPE_TO_SEND_TASK", item.type)
        extras.putString("ITEM_ID_TO_SEND_TASK", item.id)
        extras.putString("ACTION_TYPE", "CANCEL_ACTION")
        val fillInIntent = Intent()
        fillInIntent.putExtras(extras)
        return fillInIntent
    }


    /**
     * Places each room before its tasks. For tasks A (room K), B (room L) and C (room K), the
     * first pass gives [K, L]. The second pass inserts A after K, then B after L, then C after K
     * ahead of A, giving [K, C, A, L, B]. So a room's tasks end up in reverse order.
     */
    private fun convertClassToListItems(scheduledTasks: Schedule?): MutableList<ItemInfo>{
        val itemsList: MutableList<ItemInfo> = mutableListOf()
        val rooms: MutableList<String?> = mutableListOf()

        // A non-premium user gets a single type 5 cell and none of the schedule.
        if (!isPremium) {
            itemsList.add(ItemInfo("NotPremium", 0, 5, "NotPremium"))
            return itemsList
        }

        // add rooms
        scheduledTasks?.tasks?.forEach { task ->
            if (!rooms.contains(task.room.name)) {
                itemsList.add(ItemInfo(task.room.name, 0, 1, task.room.id))
                rooms.add(task.room.name)
            }
        }

        // add associated task below the room
        scheduledTasks?.tasks?.forEach { task ->
            val index =
                itemsList.indexOfFirst {
                    it.itemName == task.room.name
                }
            itemsList.add(index + 1, ItemInfo(task.name, task.effort, 2, task.id))
        }

        // Every task adds at least its room and itself, so fewer than two items means there were
        // no tasks; a type 4 cell then shows the no-task layout.
        if (itemsList.size < 2)
            itemsList.add(ItemInfo("NoTask", 0, 4, "NoTask"))

        return itemsList
    }

    /**
     * Moves every room to an even index with a spacer right after it, restarting the scan after
     * each insert. For example, [K, A, L, B] becomes [K, S, A, L, B], then [K, S, A, S, L, B],
     * then [K, S, A, S, L, S, B].
     */
    private fun fixLandscapeMode(list: MutableList<ItemInfo>): MutableList<ItemInfo>{
        val listSize = list.size

        for (i in 0 until listSize) {
            if (list[i].type == 1){
                if (i % 2 == 0 && list[i+1].type != 3){
                    list.add(i + 1, ItemInfo("vide", 0, 3, "vide"))
                    return fixLandscapeMode(list)
                }
                if (i % 2 != 0 && list[i-1].type != 3){
                    list.add(i, ItemInfo("vide", 0, 3, "vide"))
                    return fixLandscapeMode(list)
                }
            }
        }
        return list
    }

    /**
     * Drops spacer cells. The list from convertClassToListItems has none, so this returns a copy.
     */
    private fun fixPortraitMode(list: MutableList<ItemInfo>): MutableList<ItemInfo>{
        return list.filter { it.type != 3 }.toMutableList()
    }

    /**
     * A null input returns null without building Moshi; malformed JSON makes fromJson throw.
     */
    private fun deserializeSchedules(scheduleJson: String?): Schedule?{
        var scheduledTasks: Schedule? = null

        scheduleJson?.let {
            val moshi = Moshi.Builder()
                .addLast(KotlinJsonAdapterFactory())
                .build()
            val jsonAdapter = moshi.adapter(Schedule::class.java)

            scheduledTasks = jsonAdapter.fromJson(scheduleJson)
        }

        return scheduledTasks
    }

    /**
     * Returning null lets the host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 5
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
