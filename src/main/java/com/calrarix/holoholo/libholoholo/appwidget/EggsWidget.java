package com.calrarix.holoholo.libholoholo.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressRequest;
import com.calrarix.holoholo.libholoholo.R;

/**
 * Home-screen widget of the egg progress (widget type 1). Each update records its refresh
 * time and asks the game for the progress, which the game answers through HomeWidgetHelper.
 */
public class EggsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetIds = HomeWidgetHelper.ownWidgetIds(context, 1, appWidgetIds);
        if (appWidgetIds.length == 0) {
            return;
        }
        HomeWidgetHelper.recordWidgetRefreshTime(context, 1);
        HomeWidgetHelper.setProgressRequest(context, AdventureSyncProgressRequest.WidgetType.EGG_INCUBATORS);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.eggs_widget);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
