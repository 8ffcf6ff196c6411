/*
 * Opens the system calendar's event editor with a title, start time and end time already filled
 * in, using an ACTION_EDIT intent on the calendar event item type; getInstance also stores the
 * context in a static field.
 */
package com.calrarix.holoholo.libholoholo.calendarevent;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;

public class CalendarEventItem {

    private static Context context;
    private Context mContext;

    @NonNull
    public static CalendarEventItem getInstance(@NonNull Context androidContext) {
        context = androidContext;
        return new CalendarEventItem(androidContext);
    }

    public CalendarEventItem(Context mContext){
        this.mContext = mContext;
    }

    /**
     * The times are passed through unchanged, and CalendarContract reads them as epoch
     * milliseconds. The editor is started from the context given to the constructor, and the
     * method returns 0 once the activity has been started.
     */
    private int AddEventItem(String cardTitle,long startTime,long endTime){

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, cardTitle);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        this.mContext.startActivity(intent);
        return 0;
    }

}
