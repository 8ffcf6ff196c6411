package com.calrarix.holoholo.libholoholo.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressRequest;
import com.calrarix.holoholo.libholoholo.R;

/**
 * Home-screen widget of the buddy progress (widget type 2). Each update records its refresh
 * time and asks the game for the progress, which the game answers through HomeWidgetHelper.
 */
public class BuddyWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetIds = HomeWidgetHelper.ownWidgetIds(context, 2, appWidgetIds);
        if (appWidgetIds.length == 0) {
            return;
        }
        HomeWidgetHelper.recordWidgetRefreshTime(context, 2);
        HomeWidgetHelper.setProgressRequest(context, AdventureSyncProgressRequest.WidgetType.BUDDY);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.buddy_widget);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
