/*
 * Runnable base for server requests. It holds the same request state as PostMessage2 but uses
 * neither AsyncTask nor PMHandler. run checks connectivity and calls the subclass's performAction.
 * connect adds the device UUID, posts the query part of the URL as a form body, stores the reply
 * text in Response and records failure in the static failedToConnect.
 */
package com.zaltevio.TMT.util.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltevio.TMT.component.LoadingDooDad;
import com.zaltevio.TMT.util.general.ApplicationFramework;
import com.zaltevio.TMT.util.general.TextSub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class PostMessage extends ApplicationFramework implements Runnable {
    public static String urlBase = "https://transit-server.example";
    /**
     * Static, so it is shared by every request. Each connect resets it, so it reflects only the
     * latest connect.
     */
    static boolean failedToConnect = false;
    /**
     * URL is the full address with its query, which procConnect splits in two; Response holds the
     * reply text after connect.
     */
    String ErrorMessage, Response, URL;
    URLConnection conn;
    HttpURLConnection http;
    DataOutputStream dosr;
    int ACTION = -1;
    public String mess = "";
    public String PurchaseResult = "";
    public String postData = "";
    boolean lowPriority = false;

    /**
     * Checks for connectivity and then performs the call to the server.
     */
    @Override
    public void run() {
        ConnectivityManager cm = (ConnectivityManager) hostActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            try {
                performAction();
            } catch (Exception localException1) {
                this.ErrorMessage = "2";

                localException1.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
                LoadingDooDad.hide("Sorry, the connection timed out.");
            }
        } else {
            // With no network nothing is sent, and the notice is hidden after 6666 ms.
            LoadingDooDad.show("No Data Connection Found", "Some features require mobile internet / wifi.");
            LoadingDooDad.hide(6666L);
        }
    }

    /**
     * Subclasses put their request and reply handling here; the base does nothing.
     */
    public void performAction() throws Throwable {
    }

    /**
     * Called to initiate a connection to the server
     *
     * @param url - the url that will be connected to
     */
    public void connect(String url) {
        // The UUID is appended to the query, so url must already contain '?' for it to reach the
        // POST body.
        url += "&UUID=" + hostActivity.UUID;
        failedToConnect = false;

        try {
            this.Response = procConnect(url);
        } catch (Exception e) {
            failedToConnect = true;
            Response = "";
            e.printStackTrace();
        }

        // A reply containing "redirect" counts as a failure, and the user is asked whether a wifi
        // login is needed.
        if (Response.contains("redirect")) {
            LoadingDooDad.hide("Redirect Response!", 5000L);
            LoadingDooDad.changeMessage("Do you need to login to wifi?");
            failedToConnect = true;
        } else {
            // An empty reply counts as a failure, and this includes the case where procConnect
            // threw.
            if (Response.equals("")) {
                failedToConnect = true;
            }
        }
    }

    /**
     * Ends the connection to the server
     */
    protected final void killConnection() {
        // Exceptions are swallowed; other Throwables are only printed.
        try {
            if (http != null) {
                http.disconnect();
            }
            if (http != null) {
                dosr.flush();
                dosr.close();
            }
            this.finalize();
        } catch (Exception e) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String procConnect(String url) throws Exception {
        DataInputStream is = null;

        dosr = null;

        StringBuffer SDataBuf = new StringBuffer();

        // Example: for base?@=a&UUID=u, piece 1 "base" is the address opened, and piece 2
        // "@=a&UUID=u" becomes the POST body rather than staying in the URL.
        String baseURL = TextSub.getPieceElement(url, '?', 1);

        URL u = new URL(TextSub.getPieceElement(baseURL, '?', 1));
        conn = u.openConnection();
        http = (HttpURLConnection) conn;
        http.setDoInput(true);
        http.setDoOutput(true);
        http.setUseCaches(false);

        // use POST method
        http.setRequestMethod("POST");

        String PostrequestParams = TextSub.getPieceElement(url, '?', 2);

        // getBytes uses the platform default charset.
        byte[] request_body = PostrequestParams.getBytes();
        // Set the Post parameters

        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded,charset=UTF-8");
        http.setRequestProperty("Accept", "application/octet-stream,text/xml,text/plain,UTF-8,*/*");
        http.connect();
        // Send Post
        dosr = new DataOutputStream(http.getOutputStream());
        for (int i = 0; i < request_body.length; i++) {
            dosr.write(request_body[i]);
        }

        dosr.flush();
        dosr.close();

        // gettingSession is only ever set to true here and in the read loop, never cleared, so
        // once set it stays set for later requests.
        if ((ACTION == PostMessage2.ACTION_SESSION) || (hostActivity.gettingSession)) {
            hostActivity.gettingSession = true;
        }
        String Response = null;
        try {
            // getResponseCode sends the request. On an HTTP error getInputStream throws, and the
            // error stream is read instead, so error bodies still reach Response.
            http.getResponseCode();
            // retrieve response
            is = new DataInputStream(http.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            is = new DataInputStream(http.getErrorStream());
        }

        // With a known length the body is read in one piece. Otherwise it is read byte by byte to
        // the end, each byte becomes one char, and a read error keeps what was read so far.
        int len = http.getContentLength();
        if (len > 0) {
            byte[] data = new byte[len];
            is.readFully(data);
            Response = new String(data);
        } else {
            try {
                while (true) {
                    int ch = is.read();
                    if (ch == -1)
                        break;
                    if ((ACTION == PostMessage2.ACTION_SESSION) || (hostActivity.gettingSession)) {
                        hostActivity.gettingSession = true;
                    }

                    SDataBuf.append((char) ch);
                }
            } catch (Exception localException2) {
            }
            Response = SDataBuf.toString();
        }

        return Response;
    }
}
