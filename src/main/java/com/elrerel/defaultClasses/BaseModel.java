/*
 * Holds process-wide app state in static fields and offers helpers that read it: the current
 * activity or context, a database wrapper, a main-looper handler, screen sizes and a persistent
 * random id. setActivity or setContext must run first. The first call creates the database and
 * handler and runs setup, which reads the screen size and the id. Many helpers return 0, "", null
 * or do nothing while no activity is set. Two counters, each guarded by its own lock object, let
 * background work hold off teardown. releaseAll closes the database and drops the references once
 * the app is marked closed and both counters are zero.
 */
package com.elrerel.defaultClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.listeners.RetryPopupListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares the same activity, database and
 * handler.
 */
@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
public class BaseModel
{
	// Current activity, replaced by setActivity and cleared by releaseAll; most resource, UI and
	// dialog helpers check it for null before using it.
	private static BaseActivity activity;
	// Context held when setContext is used instead of an activity; createDatabase falls back to it
	// when no activity is set.
	private static Context context;
	// Database wrapper created by createDatabase on a first setActivity or setContext call;
	// executeQuery and the transaction helpers go through it.
	private static Database database;
	// Handler bound to the main looper; makeToast uses it to post from other threads, and
	// postDelayed and removeCallbacks use it. It is null before the first setup and after
	// releaseAll.
	private static Handler handler;
	private static int heightOfTheScreen;
	// Time in milliseconds when the no-connection toast was last shown; makeToast uses it to show
	// that message at most once every 2000 ms.
	private static long lastRegisteredNoConnection;
	// Thread that made the latest setActivity or setContext call.
	private static Thread mainUIThread;
	private static Bundle savedInstanceState;
	private static String uniqueAppDeviceId;
	private static int widthOfTheScreen;
	// Set by onAppClose and cleared by setActivity and setContext; teardown through onAppDestroy
	// and the still-needed setters happens only while it is true.
	private static boolean appIsClosed = false;
	// Number of outstanding users that still need the activity, changed by setActivityStillNeeded;
	// teardown waits until it is back to zero.
	private static int activityStillNeeded = 0;
	// Number of outstanding users that still need the database, changed by setDatabaseStillNeeded;
	// teardown waits until it is back to zero.
	private static int databaseStillNeeded = 0;
    // Separate lock objects, so each counter can be changed without blocking the other; the zero
    // checks that follow the increments are made outside these locks.
    private final static Object activityStillNeededSyncObject = new Object();
    private final static Object databaseStillNeededSyncObject = new Object();

	// Scales by densityDpi / 160, the baseline density. Example: 10 dp at 480 dpi gives 10 * 3 =
	// 30 px. Returns 0 when no activity is set.
	public static float dpToPx(int dp)
	{
		if ( activity != null )
		{
			return dp * (activity.getResources().getDisplayMetrics().densityDpi / 160f);
		}
		return 0;
	}

	// Inverse of dpToPx: 30 px at 480 dpi gives 30 / 3 = 10. Returns 0 when no activity is set.
	public static float pxToDp(int px)
	{
		if ( activity != null )
		{
			return px / (activity.getResources().getDisplayMetrics().densityDpi / 160f);
		}
		return 0;
	}

	// searchText is quoted, so it is matched literally and case-insensitively, never as a regex.
	public static boolean containsCaseInsensitive(String text, String searchText)
    {
        Pattern pattern = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE);
        return pattern.matcher(text).find();
    }

    // Deletes only the regular files directly inside the cache directory; subdirectories and their
    // contents stay, and failed deletes are ignored. Does nothing without an activity.
    public static void clearCacheDir()
	{
		if ( activity != null )
		{
			File cache = activity.getCacheDir();

			if ( cache != null && cache.isDirectory() )
			{
				String[] children = cache.list();

				if ( children != null )
				{
					for ( String childName : children )
					{
						File newFile = new File(cache.getAbsolutePath()+"/"+childName);
						if ( newFile.isFile() )
						{
							newFile.delete();
						}
					}
				}
			}
		}
	}

	// Returns null when no activity is set.
	public static File getCacheDir()
	{
		if ( activity != null )
		{
			return activity.getCacheDir();
		}

		return null;
	}

	// Returns "- " + hint + "\n" for an empty field and "" otherwise, so the results of several
	// calls can be concatenated into a list of missing fields. A null editText gives "".
	public static String checkEditTextIfItHasAValue(EditText editText)
	{
		String result = "";

		if ( editText != null && editText.getText().toString().isEmpty() )
		{
			result = "- " + editText.getHint() + "\n";
		}

		return result;
	}

	// Same as the one-argument form, but the line uses the text of the given string resource
	// instead of the field's hint.
	public static String checkEditTextIfItHasAValue(EditText editText, int resourceForErrorMessage)
	{
		String result = "";

		if ( editText != null && editText.getText().toString().isEmpty() )
		{
			result = "- " + getStringFromResources(resourceForErrorMessage) + "\n";
		}

		return result;
	}

	// The window token comes from the focused view, so nothing happens when no view has focus.
	public static void closeOnScreenKeyboard()
	{
		if ( activity != null && activity.getCurrentFocus() != null )
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// The result holds first's elements followed by second's, e.g. {a, b} and {c} give {a, b, c};
	// either array being null throws.
	public static String[] concat(String[] first, String[] second)
	{
		int firstLength = first.length;
		int secondLength = second.length;
		String[] result = new String[firstLength + secondLength];

		System.arraycopy(first, 0, result, 0, firstLength);
		System.arraycopy(second, 0, result, firstLength, secondLength);

		return result;
	}

	// Wraps the value in single quotes and doubles any embedded quote, e.g. O'Hara becomes
	// 'O''Hara', so it can be placed inside SQL text.
	public static String escapeStringSQL(String in)
	{
		return DatabaseUtils.sqlEscapeString(in);
	}

	// No bind arguments are passed. The caller owns the returned cursor and must close it. A null
	// database, before setup or after releaseAll, throws NullPointerException.
	public static Cursor executeQuery(String query)
	{
		return database.query(query, null);
	}

	// params fill the ? placeholders in order; the caller closes the returned cursor.
	public static Cursor executeQuery(String query, String[] params)
	{
		return database.query(query, params);
	}

	// Keeps the digits before the first '.', truncating, e.g. "12.9" gives 12. Without a '.',
	// indexOf returns -1 and substring throws.
	public static  int floatStringToInt(String floatAsString)
	{
		return Integer.parseInt(floatAsString.substring(0, floatAsString.indexOf(".")));
	}

	public static int getAantalRegMatchesInString(String haystack, String reg)
	{
		return getAantalRegMatchesInString(haystack, reg, 0);
	}

	// Counts non-overlapping matches of reg. A maxResult above zero caps the count, and zero or
	// less means no cap. Example: "aaa" with "a" and maxResult 2 gives 2.
	public static int getAantalRegMatchesInString(String haystack, String reg, int maxResult)
	{
		int count = 0;
		Matcher matcher = Pattern.compile(reg).matcher(haystack);

		while ( matcher.find() )
		{
			count++;
		}

		if ( maxResult > 0 && count > maxResult )
		{
			count = maxResult;
		}

		return count;
	}

	// Path of the app's internal files directory, or "" when no activity is set.
	public static String getAbsolutePath()
	{
		if ( activity != null )
		{
			return activity.getFilesDir().getAbsolutePath();
		}

		return "";
	}

	public static BaseActivity getActivity()
	{
		return activity;
	}

	// Parses datum as yyyy-MM-dd and reformats it with format in the default locale, then
	// capitalizes the first letter, which matters for weekday or month names. On a parse error the
	// result stays "".
	public static String getAndroidDatumVanDatumString(String datum, String format)
	{
		String result = "";
		SimpleDateFormat sdfNL = new SimpleDateFormat(format);
		SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			result = sdfNL.format(sdfMysql.parse(datum));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		result = getStringWithFirstLetterUpperCase(result);

		return result;
	}

	// size is in bytes. Anything under 1024 is shown as "1 kB". Otherwise whole kB are shown up to
	// 999; from 1000 kB on, kB / 1024 is shown with two decimals. Example: 2097152 bytes is 2048
	// kB, which gives "2.00 mB". Zero or negative gives "0 kB".
	public static String getBestandGrooteTekstueel(int size)
	{
		String result;

		if ( size > 0 )
		{
			if ( size < 1024 )
			{
				result = "1 kB";
			}
			else
			{
				size = (size / 1024);
				if ( size < 1000 )
				{
					result = size + " kB";
				}
				else
				{
					result = roundTwoDecimals( (size / 1024f), true) + " mB";
				}
			}
		}
		else
		{
			result = "0 kB";
		}

		return result;
	}

	// Returns -1 when no activity is set.
	public static int getColorFromResources(int resource)
	{
		if ( getActivity() != null )
		{
			return getActivity().getResources().getColor(resource);
		}

		return -1;
	}

	@SuppressWarnings("deprecation")
	public static ColorStateList getColorStateListFromResources(int resource)
	{
		if ( getActivity() != null )
		{
			return getActivity().getResources().getColorStateList(resource);
		}

		return null;
	}

	// Returns the activity rather than the context field, so it is null when only setContext has
	// been used.
	public static Context getContext()
	{
		return getActivity();
	}

	public static Context getApplicationContext()
	{
		if ( activity == null )
		{
			return null;
		}

		return activity.getApplicationContext();
	}

	// Parses datum as yyyy-MM-dd and formats it as the weekday name, then format, then " dd MMMM
	// yyyy"; a format of "," gives weekday, comma, day, full month name and year. A parse error
	// gives "".
	public static String getDagEnDatumVanDatumString(String datum, String format)
	{
		String result = "";
		SimpleDateFormat sdfNL = new SimpleDateFormat("EEEE"+format+" dd MMMM yyyy");
		SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			result = sdfNL.format(sdfMysql.parse(datum));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return getStringWithFirstLetterUpperCase(result);
	}

	// datum is seconds since the epoch; multiplying by 1000L in long arithmetic avoids int
	// overflow.
	public static String getDagEnDatumVanDatumString(int datum, String format)
	{
		return getDagEnDatumVanDatumString((datum * 1000L), format);
	}

	// datum is milliseconds since the epoch, formatted the same way as the string overload.
	public static String getDagEnDatumVanDatumString(long datum, String format)
	{
		String result = "";
		SimpleDateFormat sdfNL = new SimpleDateFormat("EEEE"+format+" dd MMMM yyyy");
		result = sdfNL.format(new Date(datum));

		return getStringWithFirstLetterUpperCase(result);
	}

	// epoch is in seconds; returns the capitalized weekday name in the default locale.
	public static String getDagVanEpoch(int epoch)
	{
		String result = "";
		SimpleDateFormat sdfNL = new SimpleDateFormat("EEEE");

		result = sdfNL.format(new Date((epoch * 1000L)));

		return getStringWithFirstLetterUpperCase(result);
	}

	// Formatting to yyyy-MM-dd and parsing back drops the time of day, giving milliseconds at
	// local midnight of that day. Returns 0 on a parse error.
	public static long getDagEpoch(int epoch)
	{
		long dag = 0;
		String datumString = "";
		SimpleDateFormat sdfNL = new SimpleDateFormat("yyyy-MM-dd");
		datumString = sdfNL.format(new Date((epoch * 1000L)));

		try
		{
			dag = sdfNL.parse(datumString).getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return dag;
	}

	// Returns 0 before the database exists.
	public static long getDatabaseSize()
	{
		if ( database != null )
		{
			return database.getDatabaseSize();
		}

		return 0;
	}

	// Pattern kk counts hours 1 to 24, so the hour after midnight prints as 24; epoch is in
	// seconds here.
	public static String getDMHIDatumVanEpoch(int epoch)
	{
		return new SimpleDateFormat("d MMMM kk:mm").format(new Date((epoch * 1000L)));
	}

	// Same pattern as the int form, but epoch is in milliseconds.
	public static String getDMHIDatumVanEpoch(long epoch)
	{
		return new SimpleDateFormat("d MMMM kk:mm").format(new Date(epoch));
	}

	// Day, full month name, year and 1-24 hour time with seconds; epoch is in seconds.
	public static String getDMYHISDatumVanEpoch(int epoch)
	{
		return new SimpleDateFormat("d MMMM yyyy kk:mm:ss").format(new Date((epoch * 1000L)));
	}

	public static String getDMYHISDatumVanEpoch(long epoch)
	{
		return new SimpleDateFormat("d MMMM yyyy kk:mm:ss").format(new Date(epoch));
	}

	// Reformats yyyy-MM-dd as day without a leading zero, two-digit month and year joined by '-';
	// "" on a parse error.
	public static String getDMYDatumVanDatum(String in)
	{
		String result = "";
		SimpleDateFormat sdfNL = new SimpleDateFormat("d-MM-yyyy");
		SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			result = sdfNL.format(sdfMysql.parse(in));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	// format is placed between the day, the full month name and the year; epoch is in seconds.
	public static String getDMYDatumVanEpoch(int epoch, String format)
	{
		return new SimpleDateFormat("d" + format + "MMMM" + format + "yyyy").format(new Date((epoch * 1000L)));
	}

	// Numeric form: day without a leading zero, two-digit month and year joined by format; epoch
	// is in seconds.
	public static String getDMYDatumAlleenNummersVanEpoch(int epoch, String format)
	{
		return new SimpleDateFormat("d" + format + "MM" + format + "yyyy").format(new Date((epoch * 1000L)));
	}

	public static String getDMYDatumAlleenNummersVanEpoch(long epoch, String format)
	{
		return new SimpleDateFormat("d" + format + "MM" + format + "yyyy").format(new Date(epoch));
	}

	public static String getDMYDatumVanEpoch(long epoch)
	{
		return new SimpleDateFormat("d MMMM yyyy").format(new Date(epoch));
	}

	public static String getHIDatumVanEpoch(int epoch)
	{
		return new SimpleDateFormat("kk:mm").format(new Date((epoch * 1000L)));
	}

	public static String getHIDatumVanEpoch(long epoch)
	{
		return new SimpleDateFormat("kk:mm").format(new Date(epoch));
	}

	// Year first, then two-digit month, then day without a leading zero, joined by format; epoch
	// is in milliseconds.
	public static String getYMDDatumAlleenNummersVanEpoch(long epoch, String format)
	{
		return new SimpleDateFormat("yyyy" + format + "MM" + format + "d").format(new Date(epoch));
	}

	public static float getDimensionFromResource(int resource)
	{
		if ( getActivity() != null )
		{
			return getActivity().getResources().getDimension(resource);
		}

		return 0;
	}

	// Milliseconds at local midnight of the parsed yyyy-MM-dd day; 0 on a parse error.
	public static long getEpochDatumString(String datum)
	{
		long result = 0;
		SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd");

		try
		{
			result = sdfMysql.parse(datum).getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	// in is in meters. Above 1000 it is converted to km and rounded to one decimal half-even, e.g.
	// 1550 gives 1.55, which gives "1.6 km". Exactly 1000 stays "1000.0 m".
	public static String getDistanceInString(float in)
	{
		String distance = "";

		if ( in > 1000 )
		{
			float inKM = in / 1000f;

			// Going through Float.toString gives BigDecimal the float's short decimal form instead
			// of its exact binary value, so the rounding acts on digits such as 1.55.
			BigDecimal bigdecimalKM = new BigDecimal(Float.toString(inKM));
			bigdecimalKM = bigdecimalKM.setScale(1, BigDecimal.ROUND_HALF_EVEN);

			distance = bigdecimalKM.doubleValue() + " km";
		}
		else
		{
			BigDecimal bigdecimalM = new BigDecimal(Float.toString(in));
			bigdecimalM = bigdecimalM.setScale(1, BigDecimal.ROUND_HALF_EVEN);

			distance = bigdecimalM.doubleValue() + " m";
		}

		return distance;
	}

	// Returns the first column of the first row whose veldid matches, or 0 when there is none. The
	// field and table names are put into the SQL text as given.
	public static int getEpoch(String veld, String tabel, int veldid)
	{
		int result = 0;

		Cursor cursor = executeQuery("SELECT " + veld + " FROM " + tabel + " WHERE veldid = " + veldid);
		cursor.moveToFirst();
		if ( cursor.getCount() > 0 )
		{
			result = cursor.getInt(0);
		}
		cursor.close();

		return result;
	}

	// Returns column veld from the first row of the epochs table, or 0 when the table is empty.
	public static int getEpochFromEpochTable(String veld)
	{
		int result = 0;

		Cursor cursor = executeQuery("SELECT " + veld + " FROM epochs");
		if ( cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		cursor.close();

		return result;
	}

	public static String getFileExtension(String file)
	{
		return getFileExtension(file, false);
	}

	// Uses the last dot, so "a.tar.gz" gives ".gz", or "gz" with getOnlyTheExtension. A name
	// without a dot gives "". A dot in a directory name also counts, e.g. "dir.v/file" gives
	// ".v/file".
	public static String getFileExtension(String file, boolean getOnlyTheExtension)
	{
		String extension = "";

		if ( file.lastIndexOf(".") >= 0 )
		{
			if ( getOnlyTheExtension )
			{
				extension = file.substring(file.lastIndexOf(".") + 1);
			}
			else
			{
				extension = file.substring(file.lastIndexOf("."));
			}
		}

		return extension;
	}

	// Set during setup from the display metrics; setScreenDimentions may overwrite it.
	public static int getHeightOfTheScreen()
	{
		return heightOfTheScreen;
	}

	public static Thread getMainUIThread()
	{
		return mainUIThread;
	}

	// Returns getInt of MAX(id) over the whole table; the table and column names are put into the
	// SQL text as given.
	public static int getMaxIDFromTable(String tabel, String id)
	{
		int result = 0;

		Cursor cursor = executeQuery("SELECT MAX(" + id + ") FROM " + tabel);
		if ( cursor.getCount() > 0 )
		{
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		cursor.close();

		return result;
	}

	// A random UUID in its 36-character string form.
	public static String getRandomUniqeID()
	{
		return  UUID.randomUUID().toString();
	}

	// Joins the resource's lines with no separator, so line breaks are dropped. Needs an activity,
	// since getActivity() is dereferenced directly. On an IOException whatever was read so far is
	// returned.
	public static String getRawResourceIn(int resource)
	{
		String result = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().getResources().openRawResource(resource)));
		StringBuilder buf = new  StringBuilder();
		String line;

		try
		{
			while ( (line = in.readLine()) != null )
			{
				buf.append(line);
			}

			in.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		result = buf.toString();

		return result;
	}

	public static int getRotationFromImage(String image)
	{
		File imageFile = new File(image);

		return getRotationFromImage(imageFile);
	}

	// Maps the EXIF orientation tag to clockwise degrees. Mirrored or transposed values and a
	// missing tag give 0. A missing file or a read error also gives 0.
	public static int getRotationFromImage(File imageFile)
	{
		int orientation = 0;

		if ( imageFile != null && imageFile.isFile() )
		{
			try
			{
				ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
				int orientationIn = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				switch ( orientationIn )
				{
					case ExifInterface.ORIENTATION_NORMAL:
						orientation = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						orientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						orientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						orientation = 270;
						break;
					default:
						orientation = 0;
						break;
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				orientation = 0;
			}
		}

		return orientation;
	}

	public static Bundle getSavedInstanceState()
	{
		return savedInstanceState;
	}

	public static String getSha1FromFile(String file)
	{
		File fileIn = new File(file);

		return getSha1FromFile(fileIn);
	}

	// Streams the file through SHA-1 in 8 KB chunks and returns 40 lowercase hex digits. Returns
	// "" when the algorithm is unavailable, the file cannot be opened or a read fails.
	public static String getSha1FromFile(File file)
	{
		MessageDigest sha1;

		try
		{
			sha1 = MessageDigest.getInstance("SHA1");
		}
		catch ( NoSuchAlgorithmException e )
		{
			e.printStackTrace();

			return "";
		}

		InputStream inputStream;

		try
		{
			inputStream = new FileInputStream(file);
		}
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();

			return "";
		}

		byte[] buffer = new byte[8192];
		int read;

		try
		{
			while ( (read = inputStream.read(buffer)) > 0 )
			{
				sha1.update(buffer, 0, read);
			}

			byte[] sha1Bytes = sha1.digest();

			BigInteger bigInt = new BigInteger(1, sha1Bytes);
			// BigInteger drops leading zero bytes, so the hex is left-padded with '0' back to 40
			// characters; a digest starting with byte 0x00 yields 38 digits plus two added zeros.
			String checkSum = String.format("%1$40s", bigInt.toString(16)).replace(" ", "0");

			return checkSum;
		}
		catch ( IOException e )
		{
			e.printStackTrace();

			return "";
		}
		finally
		{
			// Runs on both the success and the IOException paths, so the stream is closed either
			// way.
			try
			{
				inputStream.close();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	// Default preferences for the activity, or null when no activity is set.
	public static SharedPreferences getSharedPreferences()
	{
		if ( activity != null )
		{
			return PreferenceManager.getDefaultSharedPreferences(activity);
		}

		return null;
	}

	public static String getStringFromResources(int resource)
	{
		if ( activity != null )
		{
			return activity.getResources().getString(resource);
		}

		return "";
	}

	public static String getStringFromResources(int resource, Object... formatParams)
	{
		if ( activity != null )
		{
			return activity.getResources().getString(resource, formatParams);
		}

		return "";
	}

	public static String getQuantityString(int resource, int qty, Object... formatParams)
	{
		if ( activity != null )
		{
			return activity.getResources().getQuantityString(resource, qty, formatParams);
		}

		return "";
	}

	// Locale.US keeps the uppercase mapping independent of the device language. A null argument
	// throws.
	public static String getStringWithFirstLetterUpperCase(String string)
	{
		if ( string.isEmpty() )
		{
			return string;
		}

		return string.substring(0, 1).toUpperCase(Locale.US) + string.substring(1);
	}

	// Filled by setUniqueAppId during setup; before that, "" is stored and returned.
	public static String getUniqueAppDeviceId()
	{
		if ( uniqueAppDeviceId == null )
		{
			uniqueAppDeviceId = "";
		}

		return uniqueAppDeviceId;
	}

	public static int getWidthOfTheScreen()
	{
		return widthOfTheScreen;
	}

	// Formats seconds as m:ss. timeInSeconds / 60 is integer division, so minutes is whole;
	// minutes * 60 - timeInSeconds is the negated remainder, which is then made positive. Example:
	// 125 gives 2 and -5, so "2:05"; 60 gives "1:00".
	public static String intToTime(int timeInSeconds)
	{
		double minutes = (timeInSeconds / 60);
		String result = String.valueOf((int)Math.floor(minutes)) + ":";
		int seconds = (int)((Math.floor(minutes) * 60) - timeInSeconds);
		String secondsString = String.valueOf(seconds < 0 ? (seconds * -1) : seconds);

		if ( secondsString.equals("0") )
		{
			result += "00";
		}
		else if ( Integer.parseInt(secondsString) < 10 )
		{
			result += "0" + secondsString;
		}
		else
		{
			result += secondsString;
		}

		return result;
	}

	public static boolean isAppIsClosed()
	{
		return appIsClosed;
	}

	public static boolean isEmailValid(String email)
    {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        if ( matcher.matches() )
        {
            isValid = true;
        }

        return isValid;
    }

	// The comparison is case-sensitive, so the expected sha1 must be lowercase hex to match
	// getSha1FromFile's output.
	public static boolean isFileSha1Match(File file, String sha1)
	{
		String sha1InFile = getSha1FromFile(file);
		boolean result = sha1InFile.equals(sha1);

		return result;
	}

	public static boolean isFileSha1Match(String file, String sha1)
	{
		String sha1InFile = getSha1FromFile(file);
		boolean result = sha1InFile.equals(sha1);

		return result;
	}

	// Writes only when an activity is set and the app is built debuggable, so nothing is logged
	// before setActivity or in release builds.
	public static void log(Object message)
	{
		if ( BaseModel.getActivity() != null )
		{
			if ( (BaseModel.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
			{
				Log.i("BASEPROJECT", String.valueOf(message));
			}
		}
	}

	// Same debuggable-only rule as log, under the CALLCOLLECTOR tag.
	public static void logCallCollector(String message)
	{
		if ( BaseModel.getActivity() != null )
		{
			if ( (BaseModel.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
			{
				Log.i("CALLCOLLECTOR", message);
			}
		}
	}

	// Same debuggable-only rule as log, under the CALLCOLLECTORENCRYPTOR tag.
	public static void logEncryption(String message)
	{
		if ( BaseModel.getActivity() != null )
		{
			if ( (BaseModel.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
			{
				Log.i("CALLCOLLECTORENCRYPTOR", message);
			}
		}
	}

	// Pretty-prints with an indent of 4 through log; null and other types log a fixed message
	// instead.
	public static void logJSONObject(Object jsonObject)
	{
		if ( jsonObject != null && jsonObject instanceof JSONObject )
		{
			try
			{
				log(((JSONObject)jsonObject).toString(4));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if ( jsonObject != null && jsonObject instanceof JSONArray )
		{
			try
			{
				log(((JSONArray)jsonObject).toString(4));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if ( jsonObject == null )
		{
			log("jsonObject IS LEEG");
		}
		else
		{
			log("jsonObject IS GEEN JSONObject OF JSONArray");
		}
	}

	// Same debuggable-only rule as log, under the DATABASEQUERY tag.
	public static void logQuery(String message)
	{
		if ( BaseModel.getActivity() != null )
		{
			if ( (BaseModel.getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 )
			{
				Log.i("DATABASEQUERY", message);
			}
		}
	}

	// Shows the dialog for textId with no click listener.
	public static void makeAlertViewWithOnlyAnOKButton(int textId)
	{
		makeAlertViewWithOnlyAnOKButton(textId, (DialogInterface.OnClickListener) null);
	}

	// Looks up title and text through Factory's AppTekst handler by id; when none is found,
	// nothing is shown.
	public static void makeAlertViewWithOnlyAnOKButton(int textId, DialogInterface.OnClickListener dialogOnClickListener)
	{
		AppTekst appTekst = (AppTekst) Factory.getAppTekstenHandler().getObjectByID(textId);

		if ( appTekst != null )
		{
			makeAlertViewWithOnlyAnOKButton(appTekst.getTitel(), appTekst.getTekst(), null, dialogOnClickListener);
		}
	}

	public static void makeAlertViewWithOnlyAnOKButton(int titleId, int messageId, DialogInterface.OnClickListener dialogOnClickListener)
	{
		makeAlertViewWithOnlyAnOKButton(getStringFromResources(titleId), getStringFromResources(messageId), null, dialogOnClickListener);
	}

	public static void makeAlertViewWithOnlyAnOKButton(int titleId, String message, DialogInterface.OnClickListener dialogOnClickListener)
	{
		makeAlertViewWithOnlyAnOKButton(getStringFromResources(titleId), message, null, dialogOnClickListener);
	}

	public static void makeAlertViewWithOnlyAnOKButton(String title, int messageId, DialogInterface.OnClickListener dialogOnClickListener)
	{
		makeAlertViewWithOnlyAnOKButton(title, getStringFromResources(messageId), null, dialogOnClickListener);
	}

	public static void makeAlertViewWithOnlyAnOKButton(int titleId, int messageId)
	{
		makeAlertViewWithOnlyAnOKButton(getStringFromResources(titleId), getStringFromResources(messageId), null, null);
	}

	public static void makeAlertViewWithOnlyAnOKButton(int titleId, String message)
	{
		makeAlertViewWithOnlyAnOKButton(getStringFromResources(titleId), message, null, null);
	}

	public static void makeAlertViewWithOnlyAnOKButton(String title, int messageId)
	{
		makeAlertViewWithOnlyAnOKButton(title, getStringFromResources(messageId), null, null);
	}

	public static void makeAlertViewWithOnlyAnOKButton(String title, String message)
	{
		makeAlertViewWithOnlyAnOKButton(title, message, null, null);
	}

	// With an activity set, the activity builds the dialog and its overlay is returned; otherwise
	// this returns null. Every overload above ends here with a null tag.
	public static KnoppenOverlay makeAlertViewWithOnlyAnOKButton(final String title, final String message, final String tag, final DialogInterface.OnClickListener dialogOnClickListener)
	{
		if ( getActivity() != null )
		{
			return getActivity().makeAlertViewWithOnlyAnOKButton(title, message, tag, dialogOnClickListener);
		}
		else
		{
			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseModel.getActivity());

					alertDialogBuilder.setTitle(title);
					alertDialogBuilder.setMessage(message);
					alertDialogBuilder.setPositiveButton("OK", dialogOnClickListener);

					if ( (BaseModel.getActivity() != null) && (BaseModel.getActivity().getActivityStatus() <= BaseActivity.ACTIVITY_ISRUNNING) )
					{
						final AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override public void onDismiss(DialogInterface dialogInterface)
							{
								if ( dialogOnClickListener != null )
								{
									dialogOnClickListener.onClick(dialogInterface, 0);
								}
							}
						});
						alertDialog.show();
					}
				}
			};

			if ( getActivity() != null && getActivity().getActivityStatus() <= BaseActivity.ACTIVITY_ISRUNNING )
			{
				getActivity().runOnUiThread(runnable);
			}

			return null;
		}
	}

	// Shows the retry dialog for textId with no retry listener.
	public static void makeAlertViewWithOkAndRetryButtons(int textId)
	{
		makeAlertViewWithOkAndRetryButtons(textId, (RetryPopupListener) null);
	}

	// Looks up title and text through Factory's AppTekst handler by id; when none is found, no
	// dialog is shown.
	public static void makeAlertViewWithOkAndRetryButtons(int textId, RetryPopupListener retryPopupListener)
	{
		AppTekst appTekst = (AppTekst) Factory.getAppTekstenHandler().getObjectByID(textId);

		if ( appTekst != null )
		{
			makeAlertViewWithOkAndRetryButtons(appTekst.getTitel(), appTekst.getTekst(), null, retryPopupListener);
		}
	}

	public static void makeAlertViewWithOkAndRetryButtons(int titleId, int messageId, RetryPopupListener retryPopupListener)
	{
		makeAlertViewWithOkAndRetryButtons(getStringFromResources(titleId), getStringFromResources(messageId), null, retryPopupListener);
	}

	public static void makeAlertViewWithOkAndRetryButtons(int titleId, String message, RetryPopupListener retryPopupListener)
	{
		makeAlertViewWithOkAndRetryButtons(getStringFromResources(titleId), message, null, retryPopupListener);
	}

	public static void makeAlertViewWithOkAndRetryButtons(String title, int messageId, RetryPopupListener retryPopupListener)
	{
		makeAlertViewWithOkAndRetryButtons(title, getStringFromResources(messageId), null, retryPopupListener);
	}

	public static void makeAlertViewWithOkAndRetryButtons(int titleId, int messageId)
	{
		makeAlertViewWithOkAndRetryButtons(getStringFromResources(titleId), getStringFromResources(messageId), null, null);
	}

	public static void makeAlertViewWithOkAndRetryButtons(int titleId, String message)
	{
		makeAlertViewWithOkAndRetryButtons(getStringFromResources(titleId), message, null, null);
	}

	public static void makeAlertViewWithOkAndRetryButtons(String title, int messageId)
	{
		makeAlertViewWithOkAndRetryButtons(title, getStringFromResources(messageId), null, null);
	}

	public static void makeAlertViewWithOkAndRetryButtons(String title, String message)
	{
		makeAlertViewWithOkAndRetryButtons(title, message, null, null);
	}

	// Delegates to the activity, which returns its overlay; returns null when no activity is set.
	// The overloads above all end here with a null tag.
	public static KnoppenOverlay makeAlertViewWithOkAndRetryButtons(final String title, final String message, final String tag, final RetryPopupListener retryPopupListener)
	{
		if ( getActivity() != null )
		{
			return getActivity().makeAlertViewWithOkAndRetryButtons(title, message, tag, retryPopupListener);
		}

		return null;
	}

	// The no-connection message is throttled: it shows only if at least 2000 ms have passed since
	// the last one, so repeated failures within 2 s give one toast. Other messages always show.
	public static void makeToast(int message, boolean shortToast)
	{
		if ( message == R.string.no_connection )
		{
			if ( (System.currentTimeMillis() - lastRegisteredNoConnection) >= 2000)
			{
				lastRegisteredNoConnection = System.currentTimeMillis();
				makeToast(getStringFromResources(message), shortToast);
			}
		}
		else
		{
			makeToast(getStringFromResources(message), shortToast);
		}
	}

	// Toasts are shown from the main thread: directly when already on it, otherwise posted through
	// handler. With no handler, before setup or after releaseAll, the toast is dropped.
	public static void makeToast(final String message, final boolean shortToast)
	{
		if ( Looper.getMainLooper().getThread() == Thread.currentThread() )
		{
			privateMakeToast(message, shortToast);
		}
		else if ( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					privateMakeToast(message, shortToast);
				}
			});
		}
	}

	// Only marks the app closed; resources are released later by onAppDestroy or by the
	// still-needed setters once the counters reach zero.
	public static void onAppClose()
	{
		appIsClosed = true;
	}

	// Releases at once only when nothing still needs the activity or the database; otherwise the
	// call that brings the last counter to zero does it.
	public static void onAppDestroy()
	{
		if ( activityStillNeeded == 0 && databaseStillNeeded == 0 && appIsClosed )
		{
			releaseAll();
		}
	}

	// Does nothing when no activity is set.
	public static void openOnScreenKeyboard(View view)
	{
		if ( activity != null )
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	// delay is in milliseconds. The runnable runs on the main thread and is dropped when no
	// handler exists.
	public static void postDelayed(Runnable runnable, int delay)
	{
		if ( handler != null )
		{
			handler.postDelayed(runnable, delay);
		}
	}

	// Divides by the density scale factor and rounds, e.g. 300 px at density 3.0 gives 100. The
	// activity is dereferenced without a null check.
	public static int PxtoDp(int pixels)
	{
		return Math.round(pixels / activity.getResources().getDisplayMetrics().density);
	}

	// Inclusive on both ends: min 1 and max 6 gives 1 plus a floor of 0 to 5.99, so 1 to 6.
	public static int randomFromInterval(int min, int max)
	{
		return min + (int)(Math.random() * ((max - min) + 1));
	}

	// Same behavior as getRawResourceIn: lines are joined with no separator, and an activity is
	// needed.
	public static String readRawResourceIn(int resource)
	{
		String result = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(getActivity().getResources().openRawResource(resource)));
		StringBuilder buf = new  StringBuilder();
		String line;

		try
		{
			while ( (line = in.readLine()) != null )
			{
				buf.append(line);
			}

			in.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		result = buf.toString();

		return result;
	}

	// Runs only while an activity or context is held, so repeat calls do nothing. It closes the
	// database, notifies Factory and CallCollector, then nulls the static references so the
	// activity can be collected. Screen sizes and the id are kept.
	public static void releaseAll()
	{
		if ( activity != null || context != null )
		{
			if ( database != null )
			{
				try
				{
					database.close();
				}
				catch ( ConcurrentModificationException e )
				{
					e.printStackTrace();
				}
			}

			Factory.AppIsClosed();

			CallCollector.onAppClosedReleaseAll();

			database = null;
			activity = null;
			context = null;
			savedInstanceState = null;
			handler = null;
			mainUIThread = null;

			System.gc();
		}
	}

	// Clearing the callback stops the drawable from pointing back to the view.
	public static void removeCallbackFromImageView(ImageView imageView)
	{
		if ( imageView.getDrawable() != null )
		{
			imageView.getDrawable().setCallback(null);
		}
	}

	public static void removeCallbacks(Runnable runnable)
	{
		if ( handler != null )
		{
			handler.removeCallbacks(runnable);
		}
	}

	// Deletes only a regular file; a missing path or a directory is ignored.
	public static void removeFile(String string)
	{
		File file = new File(string);
		if ( file.isFile() )
		{
			file.delete();
		}
	}

	// Treats the first fields columns of every row as file paths and removes each file. The cursor
	// is closed here in all cases, so the caller must not reuse it.
	public static void removeFileUseingACursor(Cursor cursor, int fields)
	{
		if ( cursor.getCount() > 0 )
		{
			cursor.moveToFirst();

			while ( !cursor.isAfterLast() )
			{
				for ( int i=0; i<fields; i++ )
				{
					removeFile(cursor.getString(i));
				}

				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	// Non-finite input prints as 0. Exactly one decimal is shown with ',' as the separator, e.g.
	// 3.26 gives "3,3"; with useSeperator true, commas are replaced so the result reads "3.3".
	public static String roundOneDecimals(double amount, boolean useSeperator)
	{
		if ( Double.isInfinite(amount) || Double.isNaN(amount) )
		{
			amount = 0;
		}

		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');

		if ( useSeperator )
		{
			symbols.setGroupingSeparator('.');
		}

		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);
		formatter.setMinimumIntegerDigits(1);

		if ( !useSeperator )
		{
			return formatter.format(amount);
		}
		else
		{
			return formatter.format(amount).replace(",", ".");
		}
	}

	public static String roundOneDecimals(float amount)
	{
		return roundOneDecimals(amount, false);
	}

	public static String roundOneDecimals(float amount, boolean useSeperator)
	{
		return roundOneDecimals((double) amount, useSeperator);
	}

	public static String roundOneDecimals(int amount)
	{
		return roundOneDecimals(amount, false);
	}

	public static String roundOneDecimals(int amount, boolean useSeperator)
	{
		return roundOneDecimals((double) amount, useSeperator);
	}

	// Exactly two decimals with ',' as the separator, e.g. 2.5 gives "2,50"; with useSeperator
	// true, commas become '.', giving "2.50".
	public static String roundTwoDecimals(double amount, boolean useSeperator)
	{
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');

		if ( useSeperator )
		{
			symbols.setGroupingSeparator('.');
		}

		formatter.setDecimalFormatSymbols(symbols);
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		formatter.setMinimumIntegerDigits(1);

		if ( !useSeperator )
		{
			return formatter.format(amount);
		}
		else
		{
			return formatter.format(amount).replace(",", ".");
		}
	}

	public static String roundTwoDecimals(float amount)
	{
		return roundTwoDecimals(amount, false);
	}

	public static String roundTwoDecimals(float amount, boolean useSeperator)
	{
		return roundTwoDecimals((double) amount, useSeperator);
	}

	public static String roundTwoDecimals(int amount)
	{
		return roundTwoDecimals(amount, false);
	}

	public static String roundTwoDecimals(int amount, boolean useSeperator)
	{
		return roundTwoDecimals((double) amount, useSeperator);
	}

	// Accepts only files BitmapFactory can decode. The file is copied into a SchoolBlogger folder
	// under the public Pictures directory with a timestamp name, then a media scan is requested. A
	// toast reports the outcome, and true is returned on success. A missing file or no activity
	// returns false without a toast.
	public static boolean saveFileToDeviceGallery(File file)
	{
		Activity activity = BaseModel.getActivity();

		if ( file != null && file.isFile() && activity != null )
		{
			// The timestamp goes down to milliseconds, so quick successive saves get distinct
			// names.
			String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_S", Locale.getDefault()).format(new Date());

			File galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SchoolBlogger");
			galleryDir.mkdirs();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// inJustDecodeBounds reads only the header, which fills outMimeType without loading
			// pixels; outMimeType stays null for files that cannot be decoded.
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);

			if ( options.outMimeType != null )
			{
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
				File galleryFile = new File(galleryDir, timeStamp + "." + extension);
				galleryFile.mkdirs();

				if ( galleryFile.exists() )
				{
					galleryFile.delete();
				}

				try
				{
					FileOutputStream outStream = new FileOutputStream(galleryFile);
					FileInputStream inStream = new FileInputStream(file);

					byte[] buf = new byte[8192];
					int len;

					while ( (len = inStream.read(buf)) != -1 )
					{
						outStream.write(buf, 0, len);
					}

					outStream.flush();
					outStream.close();
					inStream.close();

					// The scan broadcast makes gallery apps index the new file.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(Uri.fromFile(galleryFile));
					activity.sendBroadcast(mediaScanIntent);

					makeToast(R.string.afbeelding_toegevoegd_gallery, true);

					return true;
				}
				catch ( IOException e )
				{
					e.printStackTrace();

					makeToast(R.string.afbeelding_toegevoegd_gallery_mislukt, false);

					return false;
				}
			}
			else
			{
				makeToast(R.string.afbeelding_toegevoegd_gallery_mislukt, false);

				return false;
			}
		}

		return false;
	}

	// A path that is not a regular file returns false without a toast.
	public static boolean saveFileToDeviceGallery(String file)
	{
		File sourceFile = new File(file);

		if ( sourceFile.isFile() )
		{
			return saveFileToDeviceGallery(sourceFile);
		}

		return false;
	}

	// Clears the closed flag and tells Database and CallCollector the app is active. Database,
	// handler, screen sizes and id are set up only when no activity was held, on the first call or
	// after releaseAll; later calls just swap the activity.
	public static void setActivity(BaseActivity newActivity)
	{
		appIsClosed = false;

		Database.onAppActive();
		CallCollector.onAppActive();

		boolean firstTime = false;

		if ( activity == null )
		{
			firstTime = true;
		}

		activity = newActivity;
		mainUIThread = Thread.currentThread();

		if ( firstTime )
		{
			createDatabase();
			createHandler();
			setup();
		}
	}

	// Same as setActivity for a plain context; the first-time check looks at the context field
	// alone.
	public static void setContext(Context newContext)
	{
		appIsClosed = false;

		Database.onAppActive();
		CallCollector.onAppActive();

		boolean firstTime = false;

		if ( context == null )
		{
			firstTime = true;
		}

		context = newContext;
		mainUIThread = Thread.currentThread();

		if ( firstTime )
		{
			createDatabase();
			createHandler();
			setup();
		}
	}

	// Callers pair each true with a false. The counter changes under its lock; when it is back to
	// zero, the database counter is also zero and the app is closed, the release happens at once.
	public static void setActivityStillNeeded(boolean activityStillNeeded)
	{
        synchronized (BaseModel.activityStillNeededSyncObject)
        {
            if (activityStillNeeded)
            {
                BaseModel.activityStillNeeded++;
            }
            else
            {
                BaseModel.activityStillNeeded--;
            }
        }

        if ( BaseModel.activityStillNeeded == 0 && BaseModel.databaseStillNeeded == 0 && BaseModel.appIsClosed )
        {
            BaseModel.releaseAll();
        }
    }

	// Only positive sizes overwrite the stored values, so a view not yet laid out, which measures
	// 0, leaves the earlier values in place.
	public static void setScreenDimentions(View view)
	{
		if ( view != null )
		{
			if ( view.getWidth() > 0 )
			{
				widthOfTheScreen = view.getWidth();
			}
			if ( view.getHeight() > 0 )
			{
				heightOfTheScreen = view.getHeight();
			}
		}
	}

    // Unlike the activity counter, the release is deferred 500 ms through the handler and rechecks
    // all three conditions. A new user or a reopened app within that window prevents it. With no
    // handler, nothing is scheduled.
    public static void setDatabaseStillNeeded(boolean databaseStillNeeded)
    {
        synchronized (BaseModel.databaseStillNeededSyncObject)
        {
            if (databaseStillNeeded)
            {
                BaseModel.databaseStillNeeded++;
            }
            else
            {
                BaseModel.databaseStillNeeded--;
            }
        }

        if ( BaseModel.databaseStillNeeded == 0 && BaseModel.appIsClosed )
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if ( BaseModel.activityStillNeeded == 0 && BaseModel.databaseStillNeeded == 0 && BaseModel.appIsClosed )
                    {
                        BaseModel.releaseAll();
                    }
                }
            };

            BaseModel.postDelayed(runnable, 500);
        }
    }

	// The change is posted to the UI thread; with no activity set, nothing happens.
	public static void setFocusable(View view, boolean focus)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				view.setFocusable(focus);
				view.setFocusableInTouchMode(focus);
			}
		};

		if ( activity != null )
		{
			activity.runOnUiThread(runnable);
		}
	}

	// Loads the raw HTML resource without any text replacement.
	public static void setHTMLinHTMLView(int source, WebView webView)
	{
		setHTMLinHTMLView(source, webView, null, null);
	}

	// The view is blanked first. toReplaceString is replaced only when given. A null or empty
	// replacement becomes "&nbsp;".
	public static void setHTMLinHTMLView(int source, WebView webView, String toReplaceString, String replaceByString)
	{
		if (webView != null)
		{
			webView.loadUrl("about:blank");

			webView.measure(10, 10);

			final String html = getRawResourceIn(source);

			String htmlString = html;

			if (toReplaceString != null)
			{
				if (replaceByString != null && !replaceByString.isEmpty())
				{
					htmlString = html.replace(toReplaceString, replaceByString);
				}
				else
				{
					htmlString = html.replace(toReplaceString, "&nbsp;");
				}
			}

			webView.loadData(htmlString, "text/html", null);
			webView.loadDataWithBaseURL("about:blank", htmlString, "text/html", null, null);
		}
	}

	public static void setSavedInstanceState(Bundle savedInstanceState)
	{
		BaseModel.savedInstanceState = savedInstanceState;
	}

	// Width is (screen width minus horizontal padding and margins) / 2, e.g. 1080 - 32 - 16 =
	// 1032, giving 516. The layout params must be MarginLayoutParams or the cast throws.
	public static void setViewAsWideAsHalfTheScreen(View view)
	{
		ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		viewLayoutParams.width = (widthOfTheScreen - view.getPaddingLeft() - view.getPaddingRight() - viewLayoutParams.leftMargin - viewLayoutParams.rightMargin) / 2;

		view.setLayoutParams(viewLayoutParams);
	}

	// Fills the stored screen width minus horizontal padding and margins; a null view is ignored.
	public static void setViewAsWideAsTheScreen(View view)
	{
		if ( view != null )
		{
			ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

			viewLayoutParams.width = widthOfTheScreen - view.getPaddingLeft() - view.getPaddingRight() - viewLayoutParams.leftMargin - viewLayoutParams.rightMargin;

			view.setLayoutParams(viewLayoutParams);
		}
	}

	// With no params on view, it gets a copy of the target's params, height included; otherwise
	// only the width is taken.
	public static void setViewAsWideAsTheTargetView(View view, View viewWithPropertiesToUse)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();

		if ( params == null )
		{
			params = new ViewGroup.LayoutParams(viewWithPropertiesToUse.getLayoutParams());
		}
		else
		{
			params.width = viewWithPropertiesToUse.getLayoutParams().width;
		}

		view.setLayoutParams(params);
	}

	// Same as the half-screen form but divided by devide; a devide of 0 throws
	// ArithmeticException.
	public static void setViewAsWideAsTheWidthOfTheScreenDevidedByDevide(View view, int devide)
	{
		ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		viewLayoutParams.width = (widthOfTheScreen - view.getPaddingLeft() - view.getPaddingRight() - viewLayoutParams.leftMargin - viewLayoutParams.rightMargin) / devide;

		view.setLayoutParams(viewLayoutParams);
	}

	// width is the outer width; padding and margins are subtracted from it.
	public static void setViewAsWideAsWidth(View view, int width)
	{
		ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		viewLayoutParams.width = width - view.getPaddingLeft() - view.getPaddingRight() - viewLayoutParams.leftMargin - viewLayoutParams.rightMargin;

		view.setLayoutParams(viewLayoutParams);
	}

	public static void setViewInvisible(View view)
	{
		if ( view != null )
		{
			view.setVisibility(View.INVISIBLE);
			view.invalidate();
		}
	}

	// Looks the view up in the current activity, which must be set.
	public static void setViewInvisible(int id)
	{
		View view = activity.findViewById(id);

		if ( view != null )
		{
			setViewInvisible(view);
		}
	}

	// A zero-length alpha animation with fillAfter keeps the view transparent while its visibility
	// stays unchanged.
	public static void setViewInvisibleWithAlpha(View view)
	{
		if ( view != null )
		{
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		}
	}

	// Looks the view up in the current activity, which must be set.
	public static void setViewInvisibleWithAlpha(int id)
	{
		View view = activity.findViewById(id);

		if ( view != null )
		{
			setViewInvisibleWithAlpha(view);
		}
	}

	// GONE also removes the view from layout, unlike INVISIBLE.
	public static void setViewInvisibleWithGone(View view)
	{
		if ( view != null )
		{
			view.setVisibility(View.GONE);
            view.invalidate();
		}
	}

	// Looks the view up in the current activity, which must be set.
	public static void setViewInvisibleWithGone(int id)
	{
		View view = activity.findViewById(id);

		if ( view != null )
		{
			setViewInvisibleWithGone(view);
		}
	}

	public static void setViewVisible(View view)
	{
		if ( view != null )
		{
			view.setVisibility(View.VISIBLE);
		}
	}

	// Looks the view up in the current activity, which must be set.
	public static void setViewVisible(int id)
	{
		View view = activity.findViewById(id);

		if ( view != null )
		{
			setViewVisible(view);
		}
	}

	// Reverses setViewInvisibleWithAlpha by animating instantly to full opacity and keeping it.
	public static void setViewVisibleWithAlpha(View view)
	{
		if ( view != null )
		{
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		}
	}

	// Looks the view up in the current activity, which must be set.
	public static void setViewVisibleWithAlpha(int id)
	{
		View view = activity.findViewById(id);

		if ( view != null )
		{
			setViewVisibleWithAlpha(view);
		}
	}

	// The same params object is shared by both views, so later changes through one affect the
	// other.
	public static void setViewWithSameLayoutParamsAsTheTargetView(View viewToUpdate, View targetView)
	{
		viewToUpdate.setLayoutParams(targetView.getLayoutParams());
	}

	// Recursively clears drawable callbacks, animations, tags, listeners and images in a view
	// tree, then empties its groups. AdapterViews get setOnItemClickListener(null) because
	// AdapterView rejects setOnClickListener. They skip removeAllViews, which AdapterView does not
	// support. GridView children are unbound and removed with removeViews.
	public static void unbindDrawables(View view)
	{
		if ( view != null )
		{
			if ( view.getBackground() != null )
			{
				view.getBackground().setCallback(null);
			}
			if ( view.getAnimation() != null )
			{
				view.getAnimation().cancel();
				view.setAnimation(null);
			}
			if ( view.getTag() != null )
			{
				view.setTag(null);
			}
			if ( view instanceof AdapterView )
			{
				((AdapterView) view).setOnItemClickListener(null);
			}
			else
			{
				view.setOnClickListener(null);
			}
			view.setOnTouchListener(null);
			if ( view instanceof ImageView )
			{
				ImageView imageView = (ImageView) view;
				if ( imageView.getDrawable() != null )
				{
					imageView.getDrawable().setCallback(null);
					imageView.setImageDrawable(null);
				}
			}
			if ( view instanceof WebView )
			{
				((WebView) view).loadUrl("about:blank");
			}
			if ( view instanceof GridView )
			{
				GridView grid = (GridView) view;

				for ( int i=0; i<grid.getChildCount(); i++)
				{
					unbindDrawables(grid.getChildAt(i));
				}
				grid.removeViews(0, grid.getChildCount());
			}
			if ( view instanceof ViewGroup && !(view instanceof AdapterView) )
			{
				ViewGroup viewGroup = (ViewGroup) view;

				for ( int i = 0; i < viewGroup.getChildCount(); i++ )
				{
					unbindDrawables(viewGroup.getChildAt(i));
				}
				viewGroup.removeAllViews();
			}

			view.destroyDrawingCache();
		}
	}

	// Localized yes or no text from resources; "" when no activity is set.
	public static String YesNo(boolean yesNo)
	{
		if ( yesNo )
		{
			return getStringFromResources(R.string.yes);
		}

		return getStringFromResources(R.string.no);
	}

	// Only "ja" or "j", ignoring case, give true; anything else, null included, gives false.
	public static boolean YesNoToBoolean(String yesNo)
	{
		boolean result = false;

		if ( yesNo != null )
		{
			if ( yesNo.equalsIgnoreCase("ja") || yesNo.equalsIgnoreCase("j") )
			{
				result = true;
			}
		}

		return result;
	}

	// Does nothing without a database; callers pair it with setTransactionSuccessful and
	// endTransaction.
	public static void beginTransaction()
	{
		if ( database != null )
		{
			database.beginTransaction();
		}
	}

	public static void setTransactionSuccessful()
	{
		if ( database != null )
		{
			database.setTransactionSuccessful();
		}
	}

	public static void endTransaction()
	{
		if ( database != null )
		{
			database.endTransaction();
		}
	}

	// Prefers the activity over the plain context when both are set.
	private static void createDatabase()
	{
		if ( activity != null )
		{
			database = new Database(activity);
		}
		else if ( context != null )
		{
			database = new Database(context);
		}
	}

	// Bound to the main looper, so anything posted from any thread runs on the UI thread.
	private static void createHandler()
	{
		handler = new Handler(Looper.getMainLooper());
	}

	// Uses the activity as context and centers the toast on the screen.
	private static void privateMakeToast(final String message, final boolean shortToast)
	{
		Toast toast = Toast.makeText(activity, message, !shortToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
		toast.show();
	}

	private static void setHeightOfTheScreen()
	{
		if ( activity != null )
		{
			heightOfTheScreen = activity.getResources().getDisplayMetrics().heightPixels;
		}
	}

	// The id is generated once and stored under UNIQUE_APP_ID, so it survives restarts. apply
	// writes asynchronously, but the value can be read back at once. Without preferences, that is
	// without an activity, the id is "".
	private static void setUniqueAppId()
	{
		SharedPreferences sharedPreferences = getSharedPreferences();

		if ( sharedPreferences != null )
		{
			if ( !sharedPreferences.contains("UNIQUE_APP_ID") )
			{
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				sharedPreferencesEditor.putString("UNIQUE_APP_ID", getRandomUniqeID());
				sharedPreferencesEditor.apply();
			}

			uniqueAppDeviceId = sharedPreferences.getString("UNIQUE_APP_ID", "");
		}
		else
		{
			uniqueAppDeviceId = "";
		}
	}

	// Each step reads the activity, so after setContext alone the sizes stay unchanged and the id
	// is "".
	private static void setup()
	{
		setWidthOfTheScreen();
		setHeightOfTheScreen();
		setUniqueAppId();
	}

	private static void setWidthOfTheScreen()
	{
		if ( activity != null )
		{
			widthOfTheScreen = activity.getResources().getDisplayMetrics().widthPixels;
		}
	}

	// A null view is ignored.
	public static void setOnClickListener(View view, View.OnClickListener listener)
	{
		if(view != null)
			view.setOnClickListener(listener);
	}

	public static void setFontHeaderTitle(TextView header)
	{
	}

	public static void setFontMeerLadenTitle(TextView text)
	{
	}
}
