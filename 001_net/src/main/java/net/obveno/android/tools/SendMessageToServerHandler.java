package net.obveno.android.tools;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Uncaught exception handler that posts the stack trace to a bug report server.
 */
public class SendMessageToServerHandler implements UncaughtExceptionHandler {

	// CONST
	protected static final String SERVER_URL = "http://bugs.crashreports.example/upload.php";
	/**
	 * Formats one Date argument as day.month.two-digit-year hour:minute, reusing it through the 1$
	 * index, e.g. 24.03.10 14:36.
	 */
	protected static final String TIMESTAMP_FORMAT = "%1$td.%1$tm.%1$ty %1$tH:%1$tM";     // -> 24.03.10 14:36
 
	/**
	 * Shared instance installed by setStatic; stays null until then, and the static helpers do
	 * nothing while it is null.
	 */
	protected static SendMessageToServerHandler handlerInstance = null;
	protected String strUrl = SERVER_URL;
	protected String strAppID = null;
	
	/**
	 * Handler to chain to after posting the report; null means nothing is chained.
	 */
	protected UncaughtExceptionHandler handlerDefault = null;
    protected String strAppVersion;
	
    protected SendMessageToServerHandler() {
	}

	public SendMessageToServerHandler(String strAppID, String strAppVersion) {
		setID(strAppID);
		setVersion(strAppVersion);
	}
	
	/**
	 * Using this constructor, the original default handler is kept and
	 * called at the end of the uncaughtException method
	 * (with the passed Thread and Exception) 
	 * @param strAppID
	 * @param strAppVersion
	 * @param handlerOriginal
	 */
	public SendMessageToServerHandler(String strAppID, String strAppVersion, UncaughtExceptionHandler handlerOriginal) {
		setID(strAppID);
		setVersion(strAppVersion);
		setDefaultHandler(handlerOriginal);
	}
	
	public void setUrl(String strUrl) {
		this.strUrl = strUrl;
	}
	
	public void setID(String strID) {
		this.strAppID = strID;
	}

	public void setDefaultHandler(UncaughtExceptionHandler handlerDefault) {
		this.handlerDefault = handlerDefault;
	}

	public void setVersion(String strAppVersion) {
		this.strAppVersion = strAppVersion;
	}
	
	/** 
	 * Installs a shared instance as the default uncaught exception handler, once.
	 * @param strAppID
	 * @param strAppVersion
	 */
	public synchronized static void setStatic(String strAppID, String strAppVersion) {
		// Installs only on the first call; later calls keep the first ID and version.
		if (SendMessageToServerHandler.handlerInstance == null) {
			// Captures the current default handler before replacing it, so the previous handler
			// still runs after each report.
			SendMessageToServerHandler.handlerInstance =
				new SendMessageToServerHandler(strAppID, strAppVersion,
						Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(SendMessageToServerHandler.handlerInstance);
		}
	}
	
	/**
	 * Returns a Thread for running the runnable that will be able to handle uncaught Exceptions
	 * @param runnable
	 * @return thread
	 */
	public static Thread makeUncaughtExceptionHandlingThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		// Without an installed instance the thread keeps the normal default handling.
		if (handlerInstance != null) {
			thread.setUncaughtExceptionHandler(handlerInstance);
			Log.d("Debug", "Uncaught exception handler set on thread " + thread.getId());
		}
		return thread;
	}

	public synchronized static void sendMessage(String strMessage) {
		if (SendMessageToServerHandler.handlerInstance != null) {
			SendMessageToServerHandler.handlerInstance.sendMessageToServer(strMessage);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	public void uncaughtException(Thread t, Throwable e) {
		// The finally block makes sure the chained handler runs even if posting throws.
		try {
			final String strStackTrace = Log.getStackTraceString(e);
			Thread sender = new Thread(new Runnable() {
				public void run() {
					sendMessageToServer(strStackTrace);
				}
			});
			sender.start();
			try {
				sender.join();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				Log.d("Debug", "Sending Uncaught Exception interrupted");
			}
		} finally {
			if (handlerDefault != null) {
				// this may kill the app
				handlerDefault.uncaughtException(t, e);
			}
		}
	}

	/**
	 * Posts the message synchronously on the calling thread; any failure is only logged, never
	 * thrown.
	 */
	protected void sendMessageToServer(String strMessage) {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(strUrl);
		// Post data fields
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// A null ID or version still becomes a form field; no check is made here.
		nvps.add(new BasicNameValuePair("id", strAppID));
		// The timestamp uses the device clock and default locale at the moment of sending.
		nvps.add(new BasicNameValuePair("timestamp", String.format(TIMESTAMP_FORMAT, new Date())));
		nvps.add(new BasicNameValuePair("system", SendMessageToServerHandler.getSystemInfoString()));
		nvps.add(new BasicNameValuePair("message", strMessage));
		nvps.add(new BasicNameValuePair("version", this.strAppVersion));

		try {
			// Form fields are URL-encoded as UTF-8 so non-ASCII stack traces survive.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			// Execute HTTP Post Request
			httpClient.execute(httpPost);
		} catch (Exception e2) {
			Log.d("Debug", "Sending Uncaught Exception failed");
		}

	}
	
	/**
	 * Format a Throwable's stack trace
	 * @param ex
	 * @return
	 */
	public static String formatStackTrace(Throwable ex) {
		// Unlike Log.getStackTraceString, this prints the trace directly through a PrintWriter.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		return stacktrace;
	}

	/**
	 * Return String with some informations about the system.
	 * @return
	 */
	public static String getSystemInfoString() {
		// Fields are joined by semicolons in a fixed order: OS version, VM version, release,
		// model, locale; a missing property prints as "null".
		String returnValue;
		returnValue = System.getProperty("os.version") + ";";           // OS version
		returnValue += System.getProperty("java.vm.version") + ";";     // JVM version
		returnValue += Build.VERSION.RELEASE + ";";                     // android version
		returnValue += Build.MODEL + ";";                               // device model
		returnValue += Locale.getDefault().toString();                  // locale

		return returnValue;
	}

}
