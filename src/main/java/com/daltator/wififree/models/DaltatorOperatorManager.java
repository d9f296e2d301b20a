/*
 * Picks per-operator settings out of parallel string-array resources. getOperatorIndex finds one
 * index, from the stored operator preference or else from the device country, and each getter
 * reads its own array at that index. Every array's entries must therefore follow the order of
 * operatorsList and have an entry at each index that can come back. getNewsUrl also appends the
 * device language, and two AsyncTasks build the FAQ and legal page URLs by filling placeholders in
 * string resources.
 */
package com.daltator.wififree.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.daltator.wififree.R;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.Ln;

import java.util.Locale;

public class DaltatorOperatorManager
{

	public static String[] getOperators(Context context)
	{
		return context.getResources().getStringArray(R.array.operatorsList);
	}

	public static String getLoginUrl(Context context)
	{

		String[] loginUrlsList = context.getResources().getStringArray(R.array.loginUrlsList);
		return loginUrlsList[getOperatorIndex(context)];
	}

	public static String getRegisterUrl(Context context)
	{

		String[] registerUrlsList = context.getResources()
				.getStringArray(R.array.registerUrlsList);
		return registerUrlsList[getOperatorIndex(context)];
	}

	public static String getUserZoneUrl(Context context)
	{

		String[] userZoneUrlsList = context.getResources().getStringArray(R.array.userZoneUrlsList);
		return userZoneUrlsList[getOperatorIndex(context)];
	}

	public static String getPasswordRecoverUrl(Context context)
	{

		String[] passwordRecoverUrlsList = context.getResources().getStringArray(
				R.array.passwordRecoverUrlsList);
		return passwordRecoverUrlsList[getOperatorIndex(context)];
	}

	public static String getNewsUrl(Context context)
	{
		Ln.d("Build.MANUFACTURER: "+Build.MANUFACTURER);
		String newsUrl;
		// For this one manufacturer value a constant URL is returned, and neither the operator
		// index nor any resource is read.
		if(Build.MANUFACTURER.equals("NPG")){
			newsUrl = "http://blog.manufacturer.example";
		}else{

			String lang = Locale.getDefault().getLanguage();
			if(!lang.equals("es") && !lang.equals("en") && !lang.equals("fr")){
			}

			String[] newsUrlsList = context.getResources().getStringArray(R.array.newsUrlsList);

			// With index 2 and language "fr", the result is the third newsUrlsList entry followed
			// by "/fr".
			newsUrl = newsUrlsList[getOperatorIndex(context)] + "/" +Locale.getDefault().getLanguage();
		}

		return newsUrl; 
	}

	public static String getSupportNumber(Context context)
	{
		String[] supportNumbersList = context.getResources()
				.getStringArray(R.array.supportNumbersList);
		return supportNumbersList[getOperatorIndex(context)];
	}

	public static String getSupportEmail(Context context)
	{

		String[] supportEmailsList = context.getResources().getStringArray(
				R.array.supportEmailsList);
		return supportEmailsList[getOperatorIndex(context)];
	}

	/**
	 * Returns the stored operator's position in operatorsList. A stored operator not in the list
	 * falls back to 0. If the value is null, empty or "daltator.com", the device country decides
	 * instead.
	 */
	public static int getOperatorIndex(Context context)
	{
		String operator = DaltatorPreferencesManager.getStringValue("operator");
		String[] operatorsList = context.getResources().getStringArray(R.array.operatorsList);
		int operatorIndex = 0;

		// If it's a custom operator, search for index
		if (operator != null && !operator.equals("") && !operator.equals("daltator.com"))
		{
			for (int i = 0; i < operatorsList.length; i++)
			{
				// Matching ignores case and stops at the first hit, so a name listed twice
				// resolves to the lower index.
				if (operatorsList[i].equalsIgnoreCase(operator))
				{
					operatorIndex = i;
					break;
				}
			}
		}
		else
		{
			String language = Locale.getDefault().getLanguage();
			String locale = Locale.getDefault().getCountry();

			if (locale == null)
			{
				locale = "";
			}

			// Country codes are compared ignoring case; Locale reports them in upper case, so "FR"
			// selects index 2. The highest index chosen here is 7, so each per-operator array
			// needs at least eight entries for country-based lookups.
			if (locale.equalsIgnoreCase("ar"))
			{
				operatorIndex = 1;
			}
			else if (locale.equalsIgnoreCase("fr"))
			{
				operatorIndex = 2;
			}
			else if (locale.equalsIgnoreCase("es"))
			{
				operatorIndex = 3;
			}
			else if (locale.equalsIgnoreCase("ie"))
			{
				operatorIndex = 4;
			}
			else if (locale.equalsIgnoreCase("us"))
			{
				operatorIndex = 5;
			}
			else if (locale.equalsIgnoreCase("be"))
			{
				operatorIndex = 6;
			}
			else if (locale.equalsIgnoreCase("cl"))
			{
				operatorIndex = 7;
			}
			else
			{
				// Any other country, including an empty one, falls back to index 0.
				Ln.v(null, "Using operator International");

				operatorIndex = 0;
			}
		}

		return operatorIndex;
	}

	/**
	 * doInBackground returns the FAQ URL, or null when the faqUrl string resource is missing.
	 */
	public static class GetFaqUrl extends AsyncTask<Void, Void, String>
	{

		private Context context;

		@SuppressLint("NewApi")
		public void startTask()
		{
			// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor
			// is used to let this task run alongside other tasks.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				this.execute();
			}
		}

		public GetFaqUrl(Context ctx)
		{
			context = ctx;
		}

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(Void... arg0)
		{

			String language = Locale.getDefault().getLanguage();

			String url = null;

			try
			{
				String urlToGet = context.getString(R.string.faqUrl);
				// Fills %%LANGUAGE%% with the language code, for example "es", and %%NASPORT%%
				// with the name from ConnectorUtils. A placeholder absent from the template is
				// left untouched.
				urlToGet = urlToGet.replace("%%LANGUAGE%%", language);
				urlToGet = urlToGet.replace("%%NASPORT%%",
						ConnectorUtils.getGOWEXADNasName(context));
				url = urlToGet;
			}
			catch (Resources.NotFoundException e)
			{
				Ln.e(e, "Error resource not found.");
			}

			return url;
		}

	}

	/**
	 * Same flow as GetFaqUrl, using the legalUrl template and logging the finished URL.
	 */
	public static class GetLegalUrl extends AsyncTask<Void, Void, String>
	{

		private Context context;

		@SuppressLint("NewApi")
		public void startTask()
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				this.execute();
			}
		}

		public GetLegalUrl(Context ctx)
		{
			context = ctx;
		}

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(Void... arg0)
		{

			String language = Locale.getDefault().getLanguage();

			String url = null;

			try
			{
				String urlToGet = context.getString(R.string.legalUrl);
				urlToGet = urlToGet.replace("%%LANGUAGE%%", language);
				urlToGet = urlToGet.replace("%%NASPORT%%",
						ConnectorUtils.getGOWEXADNasName(context));
				url = urlToGet;

				Ln.d("legalURL: "+url);
			}
			catch (Resources.NotFoundException e)
			{
				Ln.e(e, "Error resource not found.");
			}

			return url;
		}
	}
}
