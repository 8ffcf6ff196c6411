/*
 * Turns incoming Firebase data messages into a system notification while the app is in the
 * background. onMessageReceived drops Appboy uninstall-tracking pushes and anything that arrives
 * while the app is in the foreground. It forwards Helpshift pushes to Helpshift and still builds
 * its own notification for them. The text is either taken literally from the data map or looked up
 * as a string resource by name. A URL found in the text makes the notification open that URL;
 * otherwise it opens the app's launch activity with the push id attached. Every notification is
 * posted under id 1, so a new one replaces the one before.
 */
package com.calrarix.holoholo.libholoholo.pushnotifications;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.appboy.push.AppboyNotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.HelpshiftUnity;
import com.calrarix.holoholo.libholoholo.R;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListenerService extends FirebaseMessagingService {

	private static final String TAG = "NotificationListener";

	/**
	 * Keys in the push data: i holds an id passed on to the launch intent, m holds literal message
	 * text, and t names a string resource that is used when m is absent.
	 */
	private static final String NOTIFICATION_ID_KEY = "i";
	private static final String MESSAGE_TEXT_KEY = "m";
	private static final String MESSAGE_VARIABLES_KEY = "v";
	private static final String MESSAGE_KEY = "t";

	public static final String HTTP_URL_START = "htt";
	public static final String HTTP_URL_DEFAULT_PREFIX = "http://";
	public static final int LENGTHY_MESSAGE_LENGTH = 100;
	public static final String URL_REGEX =
			"(https?:\\/\\/(?:www\\.|(?!www))[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,}|www\\.[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,}|https?:\\/\\/(?:www\\.|(?!www))[a-zA-Z0-9]\\.[^\\s]{2,}|www\\.[a-zA-Z0-9]\\.[^\\s]{2,})";

	/**
	 * Formats a map for logging; a map of m to hi gives Data{ m => hi; }Data. Entry order follows
	 * the map's key set, and a null map gives null.
	 */
	public static String bundle2string(Map<String,String> bundle) {
		if( bundle==null ) {
			return null;
		}
		String string = "Data{";
		for(String key:bundle.keySet()) {
			string += " " + key + " => " + bundle.get(key) + ";";
		}
		string += " }Data";
		return string;
	}

	@Override
	public void onMessageReceived( RemoteMessage remoteMessage) {

		String from = remoteMessage.getFrom();
		Map<String,String> data = remoteMessage.getData();
		Log.i(TAG, "onMessageReceived()...");
		Log.i(TAG, "--> from = " + from);
		Log.i(TAG, "--> data = " + bundle2string(data));

		// Copied into a Bundle because the Appboy uninstall check takes a Bundle rather than a
		// Map.
		Bundle appboyBundle = new Bundle();
		for (Map.Entry<String, String> kvp : data.entrySet())
		{
			String key = kvp.getKey();
			String value = kvp.getValue();
			Log.v(TAG, "Adding kvp to bundle (checking for Appboy push): " + key + " and value: " + value);
			appboyBundle.putString(key, value);
		}

		// Uninstall-tracking pushes are dropped silently, before the foreground check and before
		// any notification is built.
		if (AppboyNotificationUtils.isUninstallTrackingPush(appboyBundle)) return;

		if (isAppForegrounded()) {
			Log.i(TAG, "App is in the foreground, skipping notification.");
			return;
		}

		// Let Helpshift know about the message
		String origin = data.get("origin");
		// There is no return after the handoff, so a Helpshift push also goes through the text
		// lookup below and can show this service's notification as well.
		if(origin != null && origin.equals("helpshift")) {
			Log.i(TAG, "Passing Helpshift notification to core.");
			HelpshiftUnity.handlePush(this, data);
		}

        String messageString = data.get(MESSAGE_TEXT_KEY);
        String notificationId = data.get(NOTIFICATION_ID_KEY);

		if (messageString == null) {
			String unlocalizedMessageString = data.get(MESSAGE_KEY);
			// When m is absent and no string resource is named by t, including when t itself is
			// missing, the message is dropped after logging.
			messageString = getStringForKey(unlocalizedMessageString);
			if (messageString == null) {
				Log.e(TAG, "Failed to find notification string key: " + unlocalizedMessageString);
				return;
			}
			Log.i(TAG, "Received localized text message: " + messageString);
		} else {
			Log.i(TAG, "Received arbitrary text message: " + messageString);
		}

		PendingIntent contentIntent;
		// Nothing fills in these intents, so they are immutable where Android offers it.
		int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		// A URL anywhere in the text decides what a tap on the notification does.
		String url = getUrlFromText(messageString);
		if (url != null) {
			Log.i(TAG,"Notification message contains URL: " + url);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			viewIntent.setData(Uri.parse( url ));
			// All URL notifications share request code 0. With FLAG_UPDATE_CURRENT, a matching
			// pending intent is reused and its extras are replaced.
			contentIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
		} else {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// The launched activity receives the id, which may be null, as an extra under key i.
			launchIntent.putExtra(NOTIFICATION_ID_KEY, notificationId);
			// Using the id's hash as request code keeps PendingIntents, and their extras, separate
			// per id. A push without an id gets request code 0.
			contentIntent = PendingIntent.getActivity(this, Objects.hashCode(notificationId), launchIntent, immutable);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(getString(R.string.notification_title));
		builder.setContentText(messageString);
		builder.setContentIntent(contentIntent);
		builder.setColor(getResources().getColor(R.color.notification_red));
		// Tapping the notification also dismisses it.
		builder.setAutoCancel(true);

		// Long texts get BigTextStyle so the notification can expand past the single collapsed
		// line.
		if (isMessageLengthy(messageString)) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(messageString);
			builder.setStyle(bigTextStyle);
		}

		NotificationManager man = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		man.notify( 1, builder.build());

	}

	/**
	 * The threshold is inclusive: 100 characters counts as lengthy and 99 does not, while null or
	 * empty text never does.
	 */
	private boolean isMessageLengthy(@Nullable String messageString)
	{
		if(messageString == null || messageString.isEmpty())
			return false;

		if(messageString.length() >= LENGTHY_MESSAGE_LENGTH)
			return true;

		return false;
	}

	// Parses a String that may or may not contain an http/https url
	@Nullable
	private String getUrlFromText(@Nullable String fullText) {

		if(fullText == null || fullText.isEmpty())
			return null;

		Pattern pattern = Pattern.compile(URL_REGEX);
		Matcher matcher = pattern.matcher(fullText);

		String urlText = null;
		if(matcher.find())
		{
			urlText = matcher.group();
			if(!urlText.startsWith(HTTP_URL_START))
			{
				// Append default http to the front of the URL if it is missing
				urlText = HTTP_URL_DEFAULT_PREFIX.concat(urlText);
			}
		}

		return urlText;
	}

	@Nullable
	private String getStringForKey(@Nullable String key ){

		if(key == null || key.isEmpty())
			return null;

		Resources res = getResources();
		if (res == null) {
			Log.e(TAG,"Resources are null.");
			return null;
		}

		// Fetched first so the package name can be logged if the lookup below throws NPE.
		String packageName = getPackageName();
		// getIdentifier returns 0 when the app's package has no string of that name, so 0 here
		// means not found.
		int stringId = 0;
		try {
			stringId = res.getIdentifier(key, "string", packageName);
		} catch (NullPointerException e) {
			Log.e(TAG,"Got unexpected NPE: key = " + key + " package = " + packageName);
		}

		if(stringId != 0) {
			return res.getString(stringId);
		} else {
			return null;
		}
	}

	/**
	 * True when any process of foreground importance lists this app's package; a process in the
	 * background alone does not count.
	 */
	private boolean isAppForegrounded() {

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				for (String foregroundedApp : appProcess.pkgList) {
					if (foregroundedApp.equals(getPackageName())) return true;
				}
			}
		}

		return false;
	}

}
