/*
 * Keeps widget state in a key-value content provider inside the app's own package and tells
 * widgets to redraw. Every value is read or written through a content URI built from the package
 * name and a key, in a row with a "value" column. Widget type 1 maps to EggsWidget and type 2 to
 * BuddyWidget. Other type numbers are ignored or yield 0, false or null. Progress request and
 * response protobufs are stored as Base64 strings, while refresh times are stored as longs.
 * refreshWidget broadcasts one update for all matching ids, and ownWidgetIds lets each provider
 * keep only its own ids from such a broadcast.
 */
package com.calrarix.holoholo.libholoholo.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncEggHatchingProgress;
import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressRequest;
import com.calrarix.holoholo.AdventureSyncProgress.AdventureSyncProgressResponse;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeWidgetHelper {
    private static final String TAG = "HomeWidgetHelper";
    private static final String REQUEST_KEY = "progressUpdateRequest";
    private static final String RESPONSE_KEY = "progressUpdateResponse";
    /**
     * The two refresh-time keys hold whole seconds since the epoch, written by
     * recordWidgetRefreshTime and read back by getWidgetRefreshTime.
     */
    private static final String EGGS_REFRESH_TIME_KEY = "eggsLastRefreshTime";
    private static final String BUDDY_REFRESH_TIME_KEY = "buddyLastRefreshTime";

    /**
     * Returns 0 for an unknown type, a missing row, a missing column or a read error, so callers
     * cannot tell "never recorded" apart from a failure.
     */
    public static long getWidgetRefreshTime(Context context, int widgetType) {
        switch (widgetType) {
            case 1: {
                long lastRefreshTime = getContentLong(context, EGGS_REFRESH_TIME_KEY);
                Log.d(TAG, "eggs widget lastRefreshTime: " + lastRefreshTime);
                return lastRefreshTime;
            }
            case 2: {
                long lastRefreshTime = getContentLong(context, BUDDY_REFRESH_TIME_KEY);
                Log.d(TAG, "buddy widget lastRefreshTime: " + lastRefreshTime);
                return lastRefreshTime;
            }
        }
        return 0;
    }

    /**
     * Integer division drops the milliseconds, so a clock reading of 5,250 ms is stored as 5.
     * Types other than 1 and 2 write nothing.
     */
    public static void recordWidgetRefreshTime(Context context, int widgetType) {
        switch (widgetType) {
            case 1:
                setContentValue(context, EGGS_REFRESH_TIME_KEY, (new Date().getTime() / 1000));
                break;
            case 2:
                setContentValue(context, BUDDY_REFRESH_TIME_KEY, (new Date().getTime() / 1000));
                break;
        }
    }

    public static void refreshWidget(Context context, int[] widgetTypes) {
        // A set is used so that an id returned under more than one listed type is sent only once.
        Set<Integer> updateWidgetIds = new HashSet<>();
        for (int widgetType : widgetTypes) {
            Class widgetClass = WidgetTypeToClass(widgetType);
            if (widgetClass == null) {
                continue;
            }
            int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));
            for (int id : widgetIds) {
                updateWidgetIds.add(id);
            }
        }
        // When no widget of any listed type is bound, no broadcast is sent at all.
        if (!updateWidgetIds.isEmpty()) {
            // widget providers read the ids as an int array
            int[] ids = new int[updateWidgetIds.size()];
            int index = 0;
            for (int id : updateWidgetIds) {
                ids[index++] = id;
            }
            Intent intent = new Intent();
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // From Android 8 a broadcast without a package reaches no manifest receiver.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns true when the provider class for this type has at least one bound widget id.
     */
    public static boolean isWidgetActive(Context context, int widgetType) {
        Class widgetClass = WidgetTypeToClass(widgetType);
        if (widgetClass == null) {
            Log.d(TAG, String.format("Widget type %d not supported", widgetType));
            return false;
        }

        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));
        return widgetIds.length > 0;
    }

    public static void setProgressRequest(Context context,
                                          AdventureSyncProgressRequest.WidgetType widgetType) {
        // The set merges the new type with any stored ones, so asking twice for the same type
        // stores it once. The list order follows HashSet iteration, not call order.
        Set<AdventureSyncProgressRequest.WidgetType> widgetTypes = new HashSet<>();
        widgetTypes.add(widgetType);

        byte[] data = getWidgetData(context, REQUEST_KEY);
        if (data != null) {
            try {
                AdventureSyncProgressRequest oldRequest =
                    AdventureSyncProgressRequest.parseFrom(data);
                widgetTypes.addAll(oldRequest.getWidgetTypesList());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AdventureSyncProgressRequest newRequest = AdventureSyncProgressRequest
            .newBuilder()
            .addAllWidgetTypes(widgetTypes)
            .build();

        serializeWidgetData(context, REQUEST_KEY, newRequest.toByteArray());
    }

    /**
     * Returns null when nothing is stored, when Base64 decoding fails or when parsing fails; the
     * three cases look the same to the caller.
     */
    public static AdventureSyncProgressResponse getProgressResponse(Context context) {
        byte[] data = getWidgetData(context, RESPONSE_KEY);
        if (data == null) {
            return null;
        }

        try {
            return AdventureSyncProgressResponse.parseFrom(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when there is no response or it lacks the incubator message. Otherwise it
     * returns a list, possibly empty, of only HATCHING or HATCHED entries, kept in their original
     * order.
     */
    public static List<AdventureSyncEggHatchingProgress> getEggsIncubatorsProto(Context context) {
        AdventureSyncProgressResponse response = getProgressResponse(context);
        if (response == null) {
            return null;
        }

        if (response.hasEggIncubatorsProto()) {
            List<AdventureSyncEggHatchingProgress> eggsList = response.getEggIncubatorsProto().getEggsProgressList();

            List<AdventureSyncEggHatchingProgress> hatchingEggs = new ArrayList<>();
            for (AdventureSyncEggHatchingProgress eggHatchingProgress: eggsList) {
                // filter eggs which are hatching or hatched
                if (eggHatchingProgress.getStatus() == AdventureSyncEggHatchingProgress.Status.HATCHING ||
                    eggHatchingProgress.getStatus() ==AdventureSyncEggHatchingProgress.Status.HATCHED) {
                    hatchingEggs.add(eggHatchingProgress);
                }
            }

            return hatchingEggs;
        }

        return null;
    }

    /**
     * A missing or empty string gives null. A Base64 decode error is printed and also gives null.
     */
    public static byte[] getWidgetData(Context context, String key) {
        String data = getContentString(context, key);
        if (data == null || data.isEmpty()) {
            return null;
        }
        byte[] buffer = null;
        try {
            buffer = Base64.decode(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public static void serializeWidgetData(Context context, String key, byte[] buffer) {
        // Base64.DEFAULT wraps long output with line breaks, which the DEFAULT decode in
        // getWidgetData accepts.
        String data = Base64.encodeToString(buffer, Base64.DEFAULT);
        setContentValue(context, key, data);
    }

    /**
     * Writes into the "appwidget" folder of the app's external files directory. The write goes
     * through a FileProvider URI with authority "<package>.fileprovider". Any exception, including
     * one from getUriForFile when no provider covers the folder, is printed, and the write is
     * skipped.
     */
    public static void serializeWidgetFile(Context context, String name, byte[] buffer) {
        try {
            File file = new File(context.getExternalFilesDir("appwidget"), name);
            if (!file.exists()) {
                file.createNewFile();
            }

            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file);

            try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                os.write(buffer);
            }
            Log.d(TAG, String.format("save %s to %s", name, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grants read access to the URI to every package with an activity that handles the home
     * intent, so a launcher hosting the widget can open the file. Permission is granted per
     * package, not per activity.
     */
    public static void grantUriAccess(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infoList) {
            String packageName = info.activityInfo.packageName;
            Log.d(TAG, String.format("grant %s access to %s", packageName, uri));
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Reads the "value" column of the first row for the key. getColumnIndex returns -1 for a
     * missing column, which the bounds check turns into null. The cursor is closed on every path.
     */
    public static String getContentString(Context context, String key) {
        Uri uri = Uri.parse(getContentProviderUri(context, key));
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String result = null;
            final int valueIndex = cursor.getColumnIndex("value");
            if (valueIndex >= 0 && valueIndex < cursor.getColumnCount()) {
                result = cursor.getString(valueIndex);
            } else {
                Log.d(TAG, "cursor index out of bound");
                cursor.close();
                return null;
            }
            cursor.close();
            Log.d(TAG, String.format("get %s = %s", uri.toString(), result));
            return result;
        } else {
            Log.d(TAG, "cursor null or not reset");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Mirrors getContentString but reads a long. An exception from getLong is logged and the
     * result stays 0, and a missing column also returns 0.
     */
    private static long getContentLong(Context context, String key) {
        Uri uri = Uri.parse(getContentProviderUri(context, key));
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            long result = 0;
            final int valueIndex = cursor.getColumnIndex("value");
            if (valueIndex >= 0 && valueIndex < cursor.getColumnCount()) {
                try {
                    result = cursor.getLong(valueIndex);
                    Log.d(TAG, String.format("get %s = %d", uri.toString(), result));
                } catch (Exception e) {
                    Log.d(TAG, "Parse int error: " + e);
                }
            } else {
                Log.d(TAG, "cursor index out of bound");
                cursor.close();
                return 0;
            }
            cursor.close();
            return result;
        } else {
            Log.d(TAG, "cursor null or not reset");
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }
    }

    /**
     * Uses update for both new and existing keys, and the returned row count is ignored, so a
     * failed write passes silently.
     */
    public static void setContentValue(Context context, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        Uri uri = Uri.parse(getContentProviderUri(context, key));
        Log.d(TAG, String.format("set %s = %s", uri.toString(), value));
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * A numeric overload so that refresh times are stored as numbers that getContentLong can read
     * with getLong.
     */
    private static void setContentValue(Context context, String key, long value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        Uri uri = Uri.parse(getContentProviderUri(context, key));
        Log.d(TAG, String.format("set %s = %d", uri.toString(), value));
        context.getContentResolver().update(uri, values, null, null);
    }

    private static String getContentProviderUri(Context context, String key) {
        final String packageName = context.getPackageName();
        return String.format("content://%s.bgcore.util.KeyValueContentProvider/string/%s.gameData/%s",
                packageName, packageName, key);
    }

    /**
     * The ids among appWidgetIds that belong to widgets of this type, since an update broadcast
     * reaches every widget provider.
     */
    static int[] ownWidgetIds(Context context, int widgetType, int[] appWidgetIds) {
        Set<Integer> own = new HashSet<>();
        for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetTypeToClass(widgetType)))) {
            own.add(id);
        }
        // The array is sized for the worst case where every incoming id belongs to this type, then
        // trimmed.
        int[] ids = new int[appWidgetIds.length];
        int count = 0;
        // Incoming order and any repeated ids are kept. With own ids {4, 7} and incoming [3, 7,
        // 4], the result is [7, 4].
        for (int id : appWidgetIds) {
            if (own.contains(id)) {
                ids[count++] = id;
            }
        }
        // Trims the array to the matched ids; copyOf with count 0 gives an empty array.
        return Arrays.copyOf(ids, count);
    }

    /**
     * Only types 1 and 2 have a provider class; any other number gives null, which callers check
     * before building a ComponentName.
     */
    private static Class WidgetTypeToClass(int widgetType) {
        switch (widgetType) {
            case 1:
                return EggsWidget.class;
            case 2:
                return BuddyWidget.class;
        }
        return null;
    }
}
