/*
 * Static factories that each call one platform constructor and return its result: a notification
 * builder with a channel id, a notification channel, an ExifInterface read from a stream, and a
 * keystore key-spec builder. The two marker methods have empty bodies.
 */
package com.elrerel.image;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.ExifInterface;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;

// Wrappers around constructors that only exist on newer API levels
public final class NewerApiConstructors
{
	public static Notification.Builder newNotificationBuilder(Context context, String channelId)
	{
		return new Notification.Builder(context, channelId);
	}

	public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance)
	{
		return new NotificationChannel(id, name, importance);
	}

	public static ExifInterface newExifInterface(InputStream inputStream) throws IOException
	{
		return new ExifInterface(inputStream);
	}

	public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes)
	{
		return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
	}

	/**
	 * Empty body; calling it has no effect.
	 */
	public static void apiMarker()
	{
	}

	public static void apiMarkerSecondary()
	{
	}
}
