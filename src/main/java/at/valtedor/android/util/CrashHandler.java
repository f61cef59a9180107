/*
 * Writes a plain-text crash report for any uncaught exception, then hands the exception on to the
 * handler that was in place before. install registers the single shared instance and also recovers
 * a report from an earlier crash. uncaughtException writes to a timestamped file in the external
 * files directory when storage is mounted, otherwise to lasterror.stacktrace in private storage,
 * and the next install copies that private file out and deletes it. uninstall puts the earlier
 * handler back.
 */
package at.valtedor.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * The handler that was the process default when the instance was created; uncaughtException
	 * forwards to it and uninstall restores it.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private static CrashHandler INSTANCE = null;
	/**
	 * Seventeen digits from year down to milliseconds, so report file names sort in time order.
	 */
	private static SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ZZZ");

	private CrashHandler(final Context app, final Thread.UncaughtExceptionHandler defaultHandler)
	{
		this.context = app;
		this.defaultHandler = defaultHandler;
	}

	/**
	 * Formats a millisecond timestamp, such as the PackageInfo install times, with the display
	 * pattern, including the time zone.
	 */
	private static String formatTime(final long timeInMs)
	{
		final Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timeInMs);
		return DISPLAY_DATE_FORMAT.format(calendar.getTime());
	}

	/**
	 * Does nothing unless install ran; afterwards a new install captures whatever handler is then
	 * the default.
	 */
	public static void uninstall()
	{
		if (INSTANCE != null)
		{
			Thread.setDefaultUncaughtExceptionHandler(INSTANCE.defaultHandler);
			INSTANCE = null;
		}
	}

	public static void install(final Context app)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;

		// install exception handler
		if (INSTANCE == null)
		{
			// Only the first install captures the previous default handler; repeated calls reuse
			// INSTANCE, so it never forwards to itself.
			INSTANCE = new CrashHandler(app, Thread.getDefaultUncaughtExceptionHandler());
		}

		Thread.setDefaultUncaughtExceptionHandler(INSTANCE);
		// check if an error was raised previously
		try
		{
			// openFileInput throws when no earlier report exists, which leaves fis null and skips
			// the recovery below.
			fis = app.openFileInput("lasterror.stacktrace");
		}
		catch (final Exception ex)
		{
		}

		if (fis != null)
		{
			try
			{
				// error raised previously
				// create and open file
				if ("mounted".equals(Environment.getExternalStorageState()))
				{
					// When no directory is returned, fos stays null and the private file is kept.
					final File dir = app.getExternalFilesDir(null);
					if (dir != null)
					{
						final File file = new File(dir, fileTimestamp() + ".stacktrace");
						fos = new FileOutputStream(file);
					}
				}

				// sync data to file
				if (fos != null)
				{
					final byte[] data = new byte[1024]; // 1kB
					int count = 0;
					// Copies in 1 kB chunks until read returns 0 or -1 at end of file; a 2500-byte
					// report is written as 1024, 1024 and 452 bytes.
					do
					{
						count = fis.read(data);
						if (count > 0)
						{
							fos.write(data, 0, count);
						}
					}
					while (count > 0);
				}
			}
			catch (final Exception ex)
			{
			}
			finally
			{
				try
				{
					// fis is non-null here because this block is only entered after the file was
					// opened.
					fis.close();
					if (fos != null)
						fos.close();
				}
				catch (final Exception ex)
				{
				}

				try
				{
					// kept for the next start when it could not be copied out
					if (fos != null)
						app.deleteFile("lasterror.stacktrace"); // delete file
				}
				catch (final Exception ex)
				{
				}
			}
		}
	}

	private static String fileTimestamp()
	{
		final Calendar calendar = Calendar.getInstance();
		return FILE_DATE_FORMAT.format(calendar.getTime());
	}

	/**
	 * Builds the report in this order: time, the exception and its stack, one level of cause,
	 * every live thread's stack, build and device fields, then package details. It then saves the
	 * report and chains to the previous handler.
	 */
	@Override
	public final void uncaughtException(final Thread t, final Throwable e)
	{
		FileOutputStream fos = null;
		final StringBuilder message = new StringBuilder();

		message.append("Date/Time: ").append(DISPLAY_DATE_FORMAT.format(Calendar.getInstance().getTime())).append("\r\n");

		message.append("\r\n----- Unhandled Exception -----\r\n");
		message.append(e.toString()).append("\r\n");
		// Null stack elements are skipped; each frame is indented four spaces on its own CRLF
		// line.
		StackTraceElement[] elements = e.getStackTrace();
		if (elements != null && elements.length > 0)
		{
			for (int i = 0; i < elements.length; i++)
			{
				if (elements[i] != null)
				{
					message.append("    ").append(elements[i].toString()).append("\r\n");
				}
			}
		}

		// log cause if available
		final Throwable cause = e.getCause();
		// Only the direct cause is logged; deeper causes in the chain are not followed.
		if (cause != null)
		{
			message.append("\r\n----- Cause -----\r\n");
			message.append(cause.toString()).append("\r\n");
			elements = cause.getStackTrace();
			if (elements != null && elements.length > 0)
			{
				for (int i = 0; i < elements.length; i++)
				{
					if (elements[i] != null)
					{
						message.append("    ").append(elements[i].toString()).append("\r\n");
					}
				}
			}
		}

		// get stack traces of all current threads
		try
		{
			message.append("\r\n----- Application State -----\r\n");
			// Includes the crashing thread itself; any failure while collecting these is ignored,
			// so the rest of the report is still written.
			final Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
			final Iterator<Thread> it = stackTraces.keySet().iterator();
			Thread thread;
			while (it.hasNext())
			{
				thread = it.next();
				message.append(thread.getName()).append(":").append(thread.getState().name()).append("\r\n");
				elements = stackTraces.get(thread);
				if (elements != null && elements.length > 0)
				{
					for (int i = 0; i < elements.length; i++)
					{
						if (elements[i] != null)
						{
							message.append("    ").append(elements[i].toString()).append("\r\n");
						}
					}
				}
			}
		}
		catch (final Exception ex)
		{
		}

		message.append("\r\n----- Hardware -----\r\n");
		message.append("Model:           ").append(android.os.Build.MODEL).append("\r\n");
		message.append("Manufacturer:    ").append(android.os.Build.MANUFACTURER).append("\r\n");
		message.append("Brand:           ").append(android.os.Build.BRAND).append("\r\n");
		message.append("Device:          ").append(android.os.Build.DEVICE).append("\r\n");
		message.append("Board:           ").append(android.os.Build.BOARD).append("\r\n");
		message.append("Hardware:        ").append(android.os.Build.HARDWARE).append("\r\n");
		message.append("Hardware serial: ").append(android.os.Build.SERIAL).append("\r\n");

		message.append("\r\n----- Firmware -----\r\n");
		message.append("Bootloader version: ").append(android.os.Build.BOOTLOADER).append("\r\n");
		message.append("Radio FW version:   ").append(android.os.Build.RADIO).append("\r\n");
		message.append("Product:            ").append(android.os.Build.PRODUCT).append("\r\n");
		message.append("Id:                 ").append(android.os.Build.ID).append("\r\n");
		message.append("Build Id:           ").append(android.os.Build.DISPLAY).append("\r\n");
		message.append("Build fingerprint:  ").append(android.os.Build.FINGERPRINT).append("\r\n");
		message.append("Build tags:         ").append(android.os.Build.TAGS).append("\r\n");
		message.append("Build type:         ").append(android.os.Build.TYPE).append("\r\n");
		message.append("Release:            ").append(android.os.Build.VERSION.RELEASE).append("\r\n");
		message.append("Incremental:        ").append(android.os.Build.VERSION.INCREMENTAL).append("\r\n");
		message.append("Codename:           ").append(android.os.Build.VERSION.CODENAME).append("\r\n");
		message.append("SDK version:        ").append(Integer.toString(android.os.Build.VERSION.SDK_INT)).append("\r\n");

		// Empty defaults keep the section readable when package info cannot be read.
		String packageName = "";
		String versionName = "";
		String versionCode = "";
		String firstInstallTime = "";
		String lastUpdateTime = "";
		try
		{
			final PackageManager packageManager = this.context.getPackageManager();
			final PackageInfo info = packageManager.getPackageInfo(this.context.getApplicationInfo().packageName, 0);
			packageName = info.packageName;
			versionName = info.versionName;
			versionCode = Integer.toString(info.versionCode);
			firstInstallTime = formatTime(info.firstInstallTime);
			lastUpdateTime = formatTime(info.lastUpdateTime);
		}
		catch (final Exception ex)
		{
		}

		message.append("\r\n----- Application -----\r\n");
		message.append("Package name: ").append(packageName).append("\r\n");
		message.append("Version name: ").append(versionName).append("\r\n");
		message.append("Version code: ").append(versionCode).append("\r\n");
		message.append("First install time: ").append(firstInstallTime).append("\r\n");
		message.append("Last update time: ").append(lastUpdateTime).append("\r\n");

		try
		{
			// try to create file on sd card
			if ("mounted".equals(Environment.getExternalStorageState()))
			{
				final File dir = this.context.getExternalFilesDir(null);
				if (dir != null)
				{
					final File file = new File(dir, fileTimestamp() + ".stacktrace");
					fos = new FileOutputStream(file);
				}
			}
		}
		catch (final Exception ex)
		{
		}

		// try to store in application folder
		try
		{
			// Falls back to private storage when no external file was opened; install later moves
			// this file out.
			if (fos == null)
			{
				fos = this.context.openFileOutput("lasterror.stacktrace", Context.MODE_PRIVATE);
			}

			if (fos != null)
			{
				// The report is encoded with the platform default charset.
				fos.write(message.toString().getBytes());
				fos.close();
			}
		}
		catch (final Exception ex)
		{
		}

		// call default error handler
		if (this.defaultHandler != null)
		{
			// Called only after the report has been written, so the previous handler still sees
			// the crash.
			this.defaultHandler.uncaughtException(t, e);
		}
	}
}
