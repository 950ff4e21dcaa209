/*
 * AsyncTask base for every queued server action and the counterpart of PMHandler. PMHandler
 * instantiates a subclass, whose constructor sets URL and ACTION, and then executes it.
 * doInBackground checks connectivity, runs performAction and always calls
 * PMHandler.actionComplete, so the next queued action starts. connect and procConnect post the
 * query part of URL with the device UUID and leave the reply text in Response. failedToConnect is
 * a static flag shared by all tasks.
 */
package com.zaltevio.TMT.util.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TMTActivity;
import com.zaltevio.TMT.util.general.TextSub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class PostMessage2 extends AsyncTask<String, String, Boolean>
{
	/**
	 * Read when the task object is created, so it is the host activity current at dequeue time.
	 */
	public TMTActivity hostActivity = ApplicationFramework.hostActivity;
	
	public static String urlBase = "https://transit-server.example";
	static boolean failedToConnect = false;
	/**
	 * Action codes accepted by PMHandler.runAction, which maps each one to a subclass and a queue
	 * priority.
	 */
	public final static int ACTION_SESSION = 0;
	public final static int ACTION_PRICEGET = 1;
	public final static int ACTION_PURCHASE = 2;
	public final static int ACTION_TOPUP = 3;
	public final static int ACTION_REGISTRATION = 4;
	public final static int ACTION_BALANCE = 5;
	public final static int ACTION_FEEDBACK = 6;
	public final static int ACTION_CHANGEPIN = 7;
	public final static int ACTION_CHECKTICKET = 8;
	public final static int ACTION_STATUSUPDATE = 9;
	public final static int ACTION_SELFCLIP = 10;
	String ErrorMessage, Response, URL;
	URLConnection conn;
	HttpURLConnection http;
	DataOutputStream dosr;
	/**
	 * Set by each subclass constructor, and -1 until then. procConnect compares it with
	 * ACTION_SESSION.
	 */
	int ACTION = -1;
	public String mess = "";
	public String PurchaseResult = "";
	public String postData = "";
	boolean lowPriority = false;

	@Override
	protected Boolean doInBackground(String... urls)
	{
		ConnectivityManager cm = (ConnectivityManager) hostActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		Boolean b;
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			try
			{
				// Every branch below calls actionComplete. Without that call currentMessage stays
				// set, and the queue would only move when a later setNewAction found the task more
				// than 10 s old.
				performAction();
			}
			catch (Exception localException1)
			{
				this.ErrorMessage = "2";
				localException1.printStackTrace();
				PMHandler.actionComplete(true);
				// Failures inside performAction still return true; only the no-network branch
				// returns false.
				return true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				LoadingDooDad.hide("Sorry, the connection timed out.");
				PMHandler.actionComplete(true);
				return true;
			}
			
			b = true;
			PMHandler.actionComplete(true);
		}
		else
		{
			// No notice is shown for ACTION_STATUSUPDATE; every other action shows one for 6666
			// ms.
			if (this.ACTION != PostMessage2.ACTION_STATUSUPDATE)
			{
				LoadingDooDad.show("No Data Connection Found", "Some features require mobile internet / wifi.");
				LoadingDooDad.hide(6666L);
			}

			b = false;
			PMHandler.actionComplete(false);
		}
		return b;
	}

	/**
	 * Each action overrides this, and it runs on the background thread.
	 */
	public void performAction() throws Throwable
	{
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{

	}

	public void connect(String url)
	{
		// The UUID is appended to the query, so URL must already contain '?' for it to reach the
		// POST body.
		url += "&UUID=" + hostActivity.UUID;
		failedToConnect = false;

		try
		{
			this.Response = procConnect(url);
		}
		catch (Exception e)
		{
			failedToConnect = true;
			e.printStackTrace();
		}

		// An "Internal Error" reply shows a server error notice and counts as a failure. The
		// redirect check below still runs on the same reply.
		if (Response.contains("Internal Error"))
		{
			LoadingDooDad.show("Server - Internal Error", "Sorry, a server error has occured whilst attempting to obtain a session.");
			LoadingDooDad.hide(6666L);
			failedToConnect = true;
		}
		
		// Both capitalisations count, and either one marks the request as failed.
		if (Response.contains("redirect") || Response.contains("Redirect"))
		{
			LoadingDooDad.hide("Redirect Response!", 5000L);
			LoadingDooDad.changeMessage("Do you need to login to wifi?");
			failedToConnect = true;
		}
		else
		{
			if (Response.equals(""))
				failedToConnect = true;
		}
	}

	/*
	 * Ends current connection
	 */
	private final void killConnection()
	{
		try
		{
			if (http != null)
				http.disconnect();

			if (http != null)
			{
				dosr.flush();
				dosr.close();
			}

			this.finalize();
		}
		catch (Exception e)
		{

		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private String procConnect(String url) throws Exception
	{
		DataInputStream is = null;

		dosr = null;

		StringBuffer SDataBuf = new StringBuffer();

		String baseURL = TextSub.getPieceElement(url, '?', 1);

		// Example: for base?@=a&UUID=u, piece 1 "base" is the address opened, and piece 2
		// "@=a&UUID=u" is written as the POST body.
		URL u = new URL(TextSub.getPieceElement(baseURL, '?', 1));
		this.conn = u.openConnection();
		this.http = ((HttpURLConnection) this.conn);
		this.http.setDoInput(true);
		this.http.setDoOutput(true);
		this.http.setUseCaches(false);

		// use POST method
		this.http.setRequestMethod("POST");

		String PostrequestParams = TextSub.getPieceElement(url, '?', 2);

		byte[] request_body = PostrequestParams.getBytes();
		// Set the Post parameters

		this.http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded,charset=UTF-8");
		this.http.setRequestProperty("Accept", "application/octet-stream,text/xml,text/plain,UTF-8,*/*");
		this.http.connect();
		// Send Post
		this.dosr = new DataOutputStream(this.http.getOutputStream());
		for (int i = 0; i < request_body.length; i++)
		{
			this.dosr.write(request_body[i]);
		}

		this.dosr.flush();
		this.dosr.close();

		if ((this.ACTION == ACTION_SESSION) || (hostActivity.gettingSession))
		{
			hostActivity.gettingSession = true;
		}
		String Response = null;
		try
		{
			// getResponseCode sends the request. On an HTTP error getInputStream throws, so the
			// error stream is read and bodies such as "Internal Error" still reach connect.
			this.http.getResponseCode();
			// retrieve response
			is = new DataInputStream(this.http.getInputStream());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			is = new DataInputStream(this.http.getErrorStream());
		}

		int len = this.http.getContentLength();
		// With a known length the body is read in one piece. Otherwise it is read byte by byte
		// until -1, each byte becomes one char, and a read error keeps the partial text.
		if (len > 0)
		{
			byte[] data = new byte[len];
			is.readFully(data);
			Response = new String(data);
		}
		else
		{
			try
			{
				while (true)
				{
					int ch = is.read();
					if (ch == -1)
					{
						break;
					}
					if ((this.ACTION == ACTION_SESSION) || (hostActivity.gettingSession))
					{
						hostActivity.gettingSession = true;
					}
					SDataBuf.append((char) ch);
				}

			}
			catch (Exception localException2)
			{

			}
			Response = SDataBuf.toString();
		}

		return Response;
	}

	@Override
	protected void onCancelled()
	{
		// Reached after PMHandler cancels the task, either after 10 s or when a session is forced;
		// it closes the HTTP connection and the output stream.
		killConnection();
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);
	}
}
