/*
 * Filters log messages and writes them to Android's Log at verbose, debug, info, warn and error
 * priority. Each level has three overloads: throwable only, format with args, and throwable plus
 * format. Each returns 0 without formatting when its level is below config.minimumLogLevel, and
 * otherwise passes the priority and text to the shared Print instance and returns its result. Both
 * config and print are static and can be replaced through setConfig and setPrint. While debug is
 * enabled, Print adds the caller's file and line to the tag and the thread name to the message.
 */
package com.daltator.wififree.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Ln
{

	public static final String TAG = "Daltator";

	private Ln()
	{
	}

	public static int v(Throwable t)
	{
		// Android priorities rise from VERBOSE to ASSERT, so the check passes when the configured
		// minimum is at or below this level. LOG_LEVEL_VERBOSE equals Log.VERBOSE, so this matches
		// the other overloads.
		return (config.minimumLogLevel <= LOG_LEVEL_VERBOSE) ? print.println(LOG_LEVEL_VERBOSE, Log.getStackTraceString(t)) : 0;
	}

	public static int v(Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_VERBOSE)
			return 0;

		String text = Strings.toString(format);
		// String.format runs only when args are given, so a message that holds a literal % and has
		// no args is logged unchanged.
		String msg = args.length > 0 ? String.format(text, args) : text;

		return print.println(Log.VERBOSE, msg);

	}

	public static int v(Throwable throwable, Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_VERBOSE)
			return 0;

		String text = Strings.toString(format);
		if (args.length > 0)
			text = String.format(text, args);
		// The formatted text and the stack trace go on separate lines of a single log entry.
		String msg = new StringBuilder(String.valueOf(text)).append('\n').append(Log.getStackTraceString(throwable)).toString();

		return print.println(Log.VERBOSE, msg);
	}

	public static int d(Throwable t)
	{
		return (config.minimumLogLevel <= LOG_LEVEL_DEBUG) ? print.println(LOG_LEVEL_DEBUG, Log.getStackTraceString(t)) : 0;
	}

	public static int d(Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_DEBUG)
			return 0;

		String text = Strings.toString(format);
		String msg = args.length > 0 ? String.format(text, args) : text;

		return print.println(Log.DEBUG, msg);

	}

	public static int d(Throwable throwable, Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_DEBUG)
			return 0;

		String text = Strings.toString(format);
		if (args.length > 0)
			text = String.format(text, args);
		String msg = new StringBuilder(String.valueOf(text)).append('\n').append(Log.getStackTraceString(throwable)).toString();

		return print.println(Log.DEBUG, msg);
	}

	public static int i(Throwable t)
	{
		return (config.minimumLogLevel <= LOG_LEVEL_INFO) ? print.println(LOG_LEVEL_INFO, Log.getStackTraceString(t)) : 0;
	}

	public static int i(Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_INFO)
			return 0;

		String text = Strings.toString(format);
		String msg = args.length > 0 ? String.format(text, args) : text;
		return print.println(Log.INFO, msg);
	}

	public static int i(Throwable throwable, Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_INFO)
			return 0;

		String text = Strings.toString(format);
		if (args.length > 0)
			text = String.format(text, args);
		String msg = new StringBuilder(String.valueOf(text)).append('\n').append(Log.getStackTraceString(throwable)).toString();

		return print.println(Log.INFO, msg);
	}

	public static int w(Throwable t)
	{
		return (config.minimumLogLevel <= LOG_LEVEL_WARN) ? print.println(LOG_LEVEL_WARN, Log.getStackTraceString(t)) : 0;
	}

	public static int w(Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_WARN)
			return 0;

		String text = Strings.toString(format);
		String msg = args.length > 0 ? String.format(text, args) : text;
		return print.println(Log.WARN, msg);
	}

	public static int w(Throwable throwable, Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_WARN)
			return 0;

		String text = Strings.toString(format);
		if (args.length > 0)
			text = String.format(text, args);
		String msg = new StringBuilder(String.valueOf(text)).append('\n').append(Log.getStackTraceString(throwable)).toString();

		return print.println(Log.WARN, msg);
	}

	public static int e(Throwable t)
	{
		return (config.minimumLogLevel <= LOG_LEVEL_ERROR) ? print.println(LOG_LEVEL_ERROR, Log.getStackTraceString(t)) : 0;
	}

	public static int e(Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_ERROR)
			return 0;

		String text = Strings.toString(format);
		String msg = args.length > 0 ? String.format(text, args) : text;
		return print.println(Log.ERROR, msg);
	}

	public static int e(Throwable throwable, Object format, Object... args)
	{
		if (config.minimumLogLevel > LOG_LEVEL_ERROR)
			return 0;

		String text = Strings.toString(format);
		if (args.length > 0)
			text = String.format(text, args);
		String msg = new StringBuilder(String.valueOf(text)).append('\n').append(Log.getStackTraceString(throwable)).toString();

		return print.println(Log.ERROR, msg);
	}

	public static boolean isDebugEnabled()
	{
		// Lets callers skip building costly messages; it is true when the minimum is DEBUG or
		// VERBOSE.
		return config.minimumLogLevel <= LOG_LEVEL_DEBUG;
	}

	public static boolean isVerboseEnabled()
	{
		return config.minimumLogLevel <= LOG_LEVEL_VERBOSE;
	}
	
	public interface Config
	{
		public int getLoggingLevel();

		public void setLoggingLevel(int loggingLevel);
	}

	public static class BaseConfig implements Ln.Config
	{
		/**
		 * Until setConfig is called, the no-arg default lets every level through.
		 */
		protected int minimumLogLevel = LOG_LEVEL_VERBOSE;
		protected String packageName = "";
		protected String scope = TAG;

		protected BaseConfig()
		{
		}

		public BaseConfig(final Application context)
		{
			try
			{
				packageName = context.getPackageName();
				int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;

				// Non-debuggable builds log INFO and above, and debuggable builds log everything.
				// For example, a release build sets INFO, so Ln.d and Ln.v return 0.
				boolean releaseMode = (flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
				minimumLogLevel = releaseMode ? LOG_LEVEL_INFO : LOG_LEVEL_VERBOSE;

				// This call is filtered by the config installed at that moment, not by this
				// object, which is not in use until it is passed to setConfig.
				Ln.d("Configuring Logging, minimum log level is %s", Ln.logLevelToString(minimumLogLevel));
			}
			catch (Exception e)
			{
				// On failure the level stays VERBOSE. The tag is the package name, which is still
				// an empty string if getPackageName threw.
				Log.e(packageName, "Error configuring logger", e);
			}
		}

		@Override
		public int getLoggingLevel()
		{
			return minimumLogLevel;
		}

		@Override
		public void setLoggingLevel(int loggingLevel)
		{
			this.minimumLogLevel = loggingLevel;
		}
	}

	public static Config getConfig()
	{
		return config;
	}

	/**
	 * Takes a BaseConfig rather than a Config because the log methods read minimumLogLevel
	 * directly.
	 */
	public static void setConfig(BaseConfig newConfig)
	{
		config = newConfig;
	}

	protected static BaseConfig config = new BaseConfig();

	protected static Print print = new Print();

	/**
	 * It handles android.util.Log
	 * 
	 */
	public static class Print
	{
		/**
		 * If you want to do something different than Log.println override this method
		 */
		public int println(int priority, String msg)
		{
			// Returns Log.println's count of bytes written.
			return Log.println(priority, getScope(), processMessage(msg));
		}

		private void saveToLogFile(String processMessage)
		{
			try
			{
				int textSize = processMessage.length();
				if (textSize > Constants.MAX_TEXT_LENGTH_TO_WRITE_IN_LOG)
				{
					processMessage = processMessage.substring(0, Constants.MAX_TEXT_LENGTH_TO_WRITE_IN_LOG);
					processMessage += "... [" + (textSize - Constants.MAX_TEXT_LENGTH_TO_WRITE_IN_LOG) + "] more characters truncated";
				}

				FileWriter fstream = new FileWriter(Constants.DEBUG_LOG_FILE, true);
				fstream.write(processMessage + "\n");

				fstream.flush();
				fstream.close();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Prefixes the message with the current thread name when debug logging is enabled.
		 */
		protected String processMessage(String msg)
		{
			// For example, at debug level on thread "main", "hello" becomes "[main] hello".
			return config.minimumLogLevel <= LOG_LEVEL_DEBUG ? String.format("[%s] %s", Thread.currentThread().getName(), msg) : msg;
		}

		/**
		 * It is used for Debug purpose mainly, setting the Log Tag and appending the caller's file name and line number
		 */
		protected static String getScope()
		{
			String scopeName;
			if (config.minimumLogLevel <= LOG_LEVEL_DEBUG)
			{
				// Frame 5 is the Ln caller only at this call depth: the stack-walking frames,
				// getScope, println and the level method come first. An extra wrapper, or a
				// subclass println that calls super, shifts which frame is reported.
				StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
				// Example tag: "Daltator/MainActivity.java:42".
				scopeName = config.scope + "/" + caller.getFileName() + ":" + caller.getLineNumber();
			}
			else
			{
				scopeName = config.scope;
			}
			return scopeName;
		}
	}

	/**
	 * Replaces the {@link Print} instance used for output.
	 * 
	 * @param newPrint
	 *            the new {@link Print} instance
	 */
	public static void setPrint(Print newPrint)
	{
		// Later log calls go to newPrint, and a subclass can override println to send output
		// elsewhere.
		print = newPrint;
	}

	/**
	 * Assert priority
	 */
	public static final int LOG_LEVEL_ASSERT = Log.ASSERT;
	/**
	 * Debug priority
	 */
	public static final int LOG_LEVEL_DEBUG = Log.DEBUG;
	/**
	 * Error priority
	 */
	public static final int LOG_LEVEL_ERROR = Log.ERROR;
	/**
	 * Info priority
	 */
	public static final int LOG_LEVEL_INFO = Log.INFO;
	/**
	 * Verbose priority
	 */
	public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;
	/**
	 * Warn priority
	 */
	public static final int LOG_LEVEL_WARN = Log.WARN;

	public static String logLevelToString(int loglevel)
	{
		String s;
		// The switch compiles because the LOG_LEVEL constants are compile-time constants taken
		// from Log; any other value gives "UNKNOWN".
		switch (loglevel)
		{
			case LOG_LEVEL_ASSERT:
				s = "ASSERT";
				break;
			case LOG_LEVEL_DEBUG:
				s = "DEBUG";
				break;
			case LOG_LEVEL_ERROR:
				s = "ERROR";
				break;
			case LOG_LEVEL_INFO:
				s = "INFO";
				break;
			case LOG_LEVEL_VERBOSE:
				s = "VERBOSE";
				break;
			case LOG_LEVEL_WARN:
				s = "WARN";
				break;
			default:
				s = "UNKNOWN";
				break;
		}
		return s;
	}

	public static void cleanLogFile()
	{
		PrintWriter writer;
		try
		{
			// Opening a PrintWriter on the path truncates the file to zero length, or creates it
			// if absent, and print("") writes nothing. A path that cannot be opened throws
			// FileNotFoundException, which is only printed.
			writer = new PrintWriter(Constants.DEBUG_LOG_FILE);
			writer.print("");
			writer.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
