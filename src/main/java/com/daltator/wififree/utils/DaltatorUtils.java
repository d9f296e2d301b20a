package com.daltator.wififree.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers with no instance state. Screen size and locale country are computed once and then
 * kept in static fields.
 */
public class DaltatorUtils
{
	public final static String LOCALE_COUNTRY_ES = "ES";
	public final static String LOCALE_COUNTRY_FR = "FR";
	public final static String LOCALE_COUNTRY_US = "US";
	public final static String LOCALE_COUNTRY_UK = "UK";

	public final static String LOCALE_LANGUAGE_ES = "es";
	public final static String LOCALE_LANGUAGE_FR = "fr";
	public final static String LOCALE_LANGUAGE_EN = "en";

	// Key prepended to the text before hashing
	private static String hashKey = "HASH_KEY_PLACEHOLDER";

	/**
	 * Null means not computed yet. Once set, the value is kept for the life of the process, so
	 * later configuration changes are not picked up.
	 */
	private static Boolean isSmallScreen = null;
	private static String localeCountry = null;
	private static String localeLanguage = null;

	/**
	 * Hashing the string and adding the hashkey.
	 * 
	 * @param text
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String daltatorGetHashString(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return DaltatorUtils.sha1HashString(hashKey + text);
	}

	/**
	 * Hash the string with the SHA1.
	 * 
	 * @param text
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String sha1HashString(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest sha1hash = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 gives one byte per char, so text.length() equals the byte count. Chars
		// outside Latin-1 are encoded as '?' before hashing.
		sha1hash.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1bytehash = sha1hash.digest();
		// Two lowercase hex chars per digest byte: SHA-1's 20 bytes give a 40-char string.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < sha1bytehash.length; i++)
		{

			// High nibble first, then low nibble
			int halfByte = sha1bytehash[i] >>> 4 & 0xF;
			// The loop body runs exactly twice, for twoHalfs 0 and 1: the high nibble, then the
			// low one.
			int twoHalfs = 0;
			do
			{
				if ((halfByte >= 0) && (halfByte <= 9))
				{
					buffer.append((char) ('0' + halfByte));
				}
				else
				{
					// Nibbles 10 to 15 map to 'a' to 'f', so the output is lowercase.
					buffer.append((char) ('a' + (halfByte - 10)));
				}
				// Second pass uses the low nibble. For byte 0xA7 the output is "a7".
				halfByte = sha1bytehash[i] & 0xF;
			}
			while (twoHalfs++ < 1);
		}
		return buffer.toString();
	}

	/**
	 * Check if there is a data connection or not.
	 * 
	 * @param ctx
	 *            <code>Context</code>
	 * @return true if the data connection is available or false otherwise.
	 */
	public static boolean dataConnectionAvailable(Context ctx)
	{

		// Stays false on any failure, including a missing service.
		boolean result = false;
		try
		{
			ConnectivityManager conn =  (ConnectivityManager)ctx.getSystemService (Context.CONNECTIVITY_SERVICE);
			// With no active network, getActiveNetworkInfo() returns null and this call throws.
			// The catch then leaves result false.
			conn.getActiveNetworkInfo().isConnectedOrConnecting();

			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			result = netInfo != null && netInfo.isConnectedOrConnecting();
		}
		catch (Exception e)
		{
			Ln.e(e, "Error while checking if the data connection is available or not.");
		}

		return result;
	}

	// The access location string may use either the DALTATOR_SmartZone_ or the DALTATOR_Smart_Zone_ prefix
	public static String getNasFromAccessLocationString(String accessPoint)
	{
		String nasName = null;
		try
		{
			// lastIndexOf returns -1 when the prefix is absent, and substring(-1) throws, which
			// moves on to the second prefix. The last occurrence wins.
			nasName = accessPoint.substring(accessPoint.lastIndexOf("DALTATOR_SmartZone_"));
			// 19 is the length of "DALTATOR_SmartZone_". For "xDALTATOR_SmartZone_AB12" the result is
			// "AB12".
			nasName = nasName.substring(19);
		}
		catch (Exception e)
		{
			try
			{
				nasName = accessPoint.substring(accessPoint.lastIndexOf("DALTATOR_Smart_Zone_"));
				// 20 is the length of "DALTATOR_Smart_Zone_".
				nasName = nasName.substring(20);
			}
			catch (Exception ex)
			{
				Ln.e(ex, "Error Getting the NAS from the access location string");
			}
		}
		// Null when neither prefix is present or accessPoint is null.
		return nasName;
	}

	public static boolean isTablet(Context context)
	{
		// Only XLARGE counts. LARGE screens are not treated as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isLandscape(Activity context)
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		// A square display is reported as not landscape.
		if (width > height)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Return the distance in kilometers between lat1, lng1 and lat2, lng2.
	 * 
	 * @param lat1
	 * @param lon1
	 * @param lat2
	 * @param lon2
	 * @return the distance in kilometers between lat1, lng1 and lat2, lng2.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		// Spherical law of cosines. acos of the sum gives the central angle in radians.
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		// Rounding can put the sum of identical points just above 1, where acos is NaN.
		dist = Math.acos(Math.min(dist, 1));
		dist = rad2deg(dist);
		// One degree of arc becomes 60 × 1.1515 = 69.09 miles, about 111.19 km.
		dist = dist * 60.0 * 1.1515 * 1.609344; // Degrees to miles, then miles to kilometers
		return dist;
	}

	/**
	 * Converts decimal degrees to radians.
	 * 
	 * @param degrees
	 * @return the radial
	 */
	public static double deg2rad(double degrees)
	{
		return degrees * Math.PI / 180.0;
	}

	/**
	 * Converts radians to decimal degrees.
	 * 
	 * @param radians
	 * @return decimal degrees.
	 */
	public static double rad2deg(double radians)
	{
		return radians * 180 / Math.PI;
	}

	/**
	 * Return the union of two lists.
	 * 
	 * @param list1
	 * @param list2
	 * @return The union of two lists.
	 */
	public static <T> List<T> listUnion(List<T> list1, List<T> list2)
	{
		// Duplicates are removed via equals/hashCode, and the result order is not defined.
		Set<T> set = new HashSet<T>();

		set.addAll(list1);
		set.addAll(list2);

		return new ArrayList<T>(set);
	}

	/**
	 * Return the intersection of two lists.
	 * 
	 * @param list1
	 * @param list2
	 * @return The intersection of two lists.
	 */
	public static <T> List<T> listIntersection(List<T> list1, List<T> list2)
	{
		// Keeps list1's order and any duplicates it has. Each contains() is a linear scan for
		// ArrayList inputs.
		List<T> list = new ArrayList<T>();

		for (T t : list1)
		{
			if (list2.contains(t))
			{
				list.add(t);
			}
		}

		return list;
	}

	/**
	 * Return the elements of the first list that are not in the second one.
	 * 
	 * @param list1
	 * @param list2
	 * @return The elements of list1 not contained in list2.
	 */
	public static <T> List<T> listReverseIntersection(List<T> list1, List<T> list2)
	{
		// Same order and duplicate rules as listIntersection.
		List<T> list = new ArrayList<T>();

		for (T t : list1)
		{
			if (!list2.contains(t))
			{
				list.add(t);
			}
		}

		return list;
	}

	/**
	 * Return true if is an URL, false in otherwise.
	 * 
	 * @param url
	 * @return true if the string contains an http or https scheme.
	 */
	public static boolean isURL(String url)
	{
		boolean isURL = false;
		if (url.length() > 7)
		{
			if (url.contains("https://") || url.contains("http://"))
			{
				isURL = true;
			}
		}
		return isURL;
	}

	public static Bitmap getBitmapFromAsset(final String folder, final String strName, final Context context) throws IOException
	{
		final AssetManager assetManager = context.getAssets();

		// No separator is added: folder "icons/" with name "a.png" opens "icons/a.png".
		final InputStream istr = assetManager.open(folder + strName);
		final Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();

		return bitmap;
	}

	@SuppressLint("NewApi")
	public static boolean isSmallScreen(Context ctx)
	{
		if (isSmallScreen == null)
		{
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			int measuredWidth = 0;
			int measuredHeight = 0;
			// Display.getSize exists from API 13. Older devices use the getWidth/getHeight calls.
			if (Build.VERSION.SDK_INT >= 13)
			{
				display.getSize(size);
				measuredWidth = size.x;
				measuredHeight = size.y;
			}
			else
			{
				measuredWidth = display.getWidth();
				measuredHeight = display.getHeight();
			}

			// Pixel area, e.g. 480 × 800 = 384,000 is not small, while 320 × 480 = 153,600 is.
			// Rotation does not change the area.
			Double area = (double) (measuredWidth * measuredHeight);

			if (area < 382721)
				isSmallScreen = true;
			else
				isSmallScreen = false;
		}
		return isSmallScreen.booleanValue();
	}

	public static String getLocaleCountry(Context context)
	{
		if (localeCountry == null)
		{
			// Only the first call's configuration is read. Later calls ignore the context.
			localeCountry = context.getResources().getConfiguration().locale.getCountry();
		}
		return localeCountry;
	}

	public static String getLocaleLanguage(Context context)
	{
		// Unlike the country, this reads the default locale on every call, not the context's
		// configuration.
		return Locale.getDefault().getLanguage();
	}

	public static String formatLocaleDistance(double distance, Context context)
	{
		String formatedDistance = null;

		// Input is kilometres. Only a "US" country switches to feet and miles.
		if (DaltatorUtils.getLocaleCountry(context).equals(LOCALE_COUNTRY_US))
		{
			// 1 km = 3280.8399 ft. From 5280 ft (1 mile) up, miles are shown. 2 km gives 6561.7
			// ft, i.e. "1.2 mi".
			double feet = distance * 3280.8399;
			if (feet >= 5280)
			{
				double miles = feet / 5280;
				try
				{
					// String.format uses the default locale, so the decimal separator may be a
					// comma ("1,2 mi").
					formatedDistance = String.format("%.1f", miles);
					formatedDistance += " mi";
				}
				catch (Exception e)
				{
					// On failure the method returns null.
					Ln.e(e, "Error while format the locale distance.");
				}
			}
			else
			{
				formatedDistance = ((int) feet) + " ft";
			}
		}
		else
		{
			if (distance >= 1)
			{
				formatedDistance = String.format("%.1f", distance);
				formatedDistance += " km";
			}
			else
			{
				// The cast truncates: 0.9996 km gives "999 m".
				formatedDistance = ((int) (distance * 1000)) + " m";
			}
		}

		return formatedDistance;
	}

	/**
	 * Returns the difference between two {@link Date} objects in whole minutes, counted
	 * as the number of minute boundaries between them. If any of the date parameters is
	 * null, 0 is returned.
	 * 
	 * @param earlierDate
	 *            the earlier date to use in the diff calculation
	 * @param laterDate
	 *            the later date to use in the diff calculation
	 * @return the difference between earlierDate and laterDate in minutes
	 */
	public static int minutesDiff(Date earlierDate, Date laterDate)
	{
		if (earlierDate == null || laterDate == null)
			return 0;

		// Floor division of epoch millis counts minute boundaries. 10:00:59 to 10:01:00 gives 1,
		// while 10:00:00 to 10:00:59 gives 0. Negative when laterDate is earlier.
		return (int) ((laterDate.getTime() / 60000) - (earlierDate.getTime() / 60000));
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static void connectToEMT(Context context)
	{
		// The WebView is neither attached to a layout nor returned. The method only issues the
		// page load.
		WebView webView = new WebView(context);
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setLoadsImagesAutomatically(true);
		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webViewSettings.setJavaScriptEnabled(true);
		webView.loadUrl("http://www.google.com");
	}

	public static int getDiffYears(Date first, Date last, Context context)
	{
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		// Counts completed years. A start on 15 June and an end on 14 June ten calendar years
		// later gives 9. On 15 June it gives 10.
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) || (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE)))
		{
			diff--;
		}
		return diff;
	}

	public static Calendar getCalendar(Date date)
	{
		// Locale.US yields a Gregorian calendar whatever the device locale. The time zone is still
		// the default one.
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setTime(date);
		return cal;
	}
}
