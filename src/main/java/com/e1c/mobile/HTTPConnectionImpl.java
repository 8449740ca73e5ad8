/*
 * Performs one HTTP or HTTPS request for a native caller identified by the handle mControl, and
 * reports status, headers, body bytes and errors back through native callbacks. The caller creates
 * it with a URL and method, may add headers, a body from bytes or a file, and a timeout, then
 * calls sendRequest. sendRequest sends, follows 301/302 responses by opening a new connection and
 * replaying the body, and then streams the response to NativeWriteResult. Exceptions from
 * sendRequest and from construction are turned into a message for NativeError rather than thrown.
 * One static buffer is shared by all instances and is locked while request and response data are
 * copied.
 */
package com.e1c.mobile;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class HTTPConnectionImpl
{
    /**
     * Applies to every HttpURLConnection created in the process afterwards, not just this class's.
     */
    static 
    {
        HttpURLConnection.setFollowRedirects(true);
    };

    /**
     * If the URL is malformed or opening fails, the exception goes to onError and mUrlConnection
     * stays null, which makes setBody, setBodyFromFile and sendRequest do nothing.
     */
    public HTTPConnectionImpl(long aControl, String aURL, String aMethod)
    {
        mControl = aControl;

        try
        {
            mMethod = aMethod;
            init(aURL);
        }
        catch (Exception e)
        {
            onError(e);
        }
    }

    public static HTTPConnectionImpl create(long aControl, String aURL, String aMethod)
    {
        return new HTTPConnectionImpl(aControl, aURL, aMethod);
    }

    /**
     * Opens a connection object without connecting yet. redirect also calls it to replace a
     * disconnected connection, so the settings here apply to every hop.
     */
    public void init(String aURL) throws IOException
    {
        mUrlConnection = (HttpURLConnection) new URL(aURL).openConnection();
        mUrlConnection.setDefaultUseCaches(false);
        mUrlConnection.setUseCaches(false);
        mUrlConnection.setInstanceFollowRedirects(true);
        mUrlConnection.setDoInput(true);
    }

    /**
     * Falls back from the localized message to the plain message to toString, so a text is passed
     * even when the exception carries no message.
     */
    void onError(Exception e)
    {
        String msg;
        Utils.error(this + ".onError( " + e + " )");
        msg = e.getLocalizedMessage();
        if (msg == null)
        {
            msg = e.getMessage();
        }
        if (msg == null)
        {
            msg = e.toString();
        }
        onError(msg);
    }

    /**
     * Names and values sit interleaved in one list, names at even indexes and values at odd ones,
     * and sendRequest reads them in pairs. A repeated name is kept and sent as a separate
     * property.
     */
    public void addRequestHeader(String aName, String aValue)
    {
        mRequestHeaders.add(aName);
        mRequestHeaders.add(aValue);
    }

    /**
     * A body under 1024 bytes leaves the connection in its default mode, where it buffers the
     * body; 1024 bytes or more is declared up front so the body streams. From KitKat the long
     * overload is called by reflection, and a failure there leaves the default mode.
     */
    void setFixedLength(long length)
    {
        Method method;

        if (length >= 1024)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    method = HttpURLConnection.class.getMethod("setFixedLengthStreamingMode", long.class);
                    method.invoke(mUrlConnection, length);
                }
                catch (Throwable thr)
                {
                }
            }
            else
            {
                mUrlConnection.setFixedLengthStreamingMode((int)length);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    // apply fixed-length mode to the internal HTTPS engine as well
                    if (mUrlConnection instanceof HttpsURLConnection)
                    {
                        try
                        {
                            // The private field name and the native setter depend on that
                            // platform's HTTPS implementation; any failure here is only printed
                            // and the request goes on.
                            Field mHttpEngineField = mUrlConnection.getClass().getDeclaredField("httpsEngine");

                            mHttpEngineField.setAccessible(true);

                            NativeEngineSetFixedMode(mHttpEngineField, mUrlConnection, mHttpEngineField.getType(), (int)length);
                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The array is wrapped, not copied, and read later in sendRequest. ByteArrayInputStream
     * supports reset, which redirect relies on to send the body again.
     */
    public void setBody(byte[] aData)
    {
        if ((mUrlConnection != null) && (aData != null))
        {
            mInputStream = new ByteArrayInputStream(aData);
            mUrlConnection.setDoOutput(true);
            setFixedLength(aData.length);
        }
    }

    /**
     * A missing or unreadable file is skipped silently and the request goes without a body; only a
     * FileNotFoundException raised while opening is reported.
     */
    public void setBodyFromFile(String aFileName)
    {
        if (mUrlConnection != null)
        {
            File file;

            file = new File(aFileName);
            if (file.exists() && file.canRead())
            {
                try
                {
                    mInputStream = new FileInputStream(file);
                    mUrlConnection.setDoOutput(true);
                    setFixedLength(file.length());
                }
                catch (FileNotFoundException e)
                {
                    onError(e);
                }
            }
        }
    }

    /**
     * Milliseconds for both connect and read; zero or a negative value selects TIMEOUT.
     */
    public void setTimeout(int aTimeout)
    {
        mTimeout = aTimeout;
    }

    /**
     * The next loop pass in sendRequest applies the method, timeouts, headers and TLS setup again,
     * because the new connection starts without them. For a 2000-byte body, reset makes
     * available() return 2000 again, which becomes the new fixed length.
     */
    void redirect(String newLocation) throws IOException
    {
        stopConnection();

        init(newLocation);
        if (mInputStream != null)
        {
            mUrlConnection.setDoOutput(true);
            mInputStream.reset();
            setFixedLength(mInputStream.available());
        }
    }

    /**
     * cert, when given, is loaded as a client key store of the platform's default KeyStore type
     * with certPass, and its keys are offered during the TLS handshake.
     */
    public void sendRequest(byte[] cert, String certPass, boolean checkServer)
    {
        if (mUrlConnection != null)
        {
            try
            {
                // Counts redirects across loop passes; each pass works on the connection opened by
                // the previous redirect.
                int redirectCount = 0;
                // do send data loop
                for (;;)
                {
                    boolean doRedirect = false;

                    // set connection parameters
                    mUrlConnection.setRequestMethod(mMethod);

                    mUrlConnection.setConnectTimeout(mTimeout > 0 ? mTimeout : TIMEOUT);
                    mUrlConnection.setReadTimeout(mTimeout > 0 ? mTimeout : TIMEOUT);

                    // add request headers
                    if (mRequestHeaders.size() > 0)
                    {
                        // Headers are added again on every pass because each redirect opens a new
                        // connection.
                        for (int idx = 0; idx < mRequestHeaders.size(); idx += 2)
                        {
                            mUrlConnection.addRequestProperty(mRequestHeaders.get(idx), mRequestHeaders.get(idx + 1));
                        }
                    }

                    // https options
                    if (mUrlConnection instanceof HttpsURLConnection)
                    {
                        KeyStore client = null;

                        // Add custom certificate
                        if (cert != null)
                        {
                            client = KeyStore.getInstance(KeyStore.getDefaultType());
                            InputStream in = new ByteArrayInputStream(cert);
                            client.load(in, certPass != null ? certPass.toCharArray() : null);
                        }

                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        // A store loaded without a password is unlocked with an empty one; with no
                        // store, null is passed for both arguments.
                        kmf.init(client, client != null ? (certPass != null ? certPass : "").toCharArray() : null);
                        // Set the custom SSLSocketFactory
                        // Create an SSLContext from a TrustManagerFactory
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        // A null KeyStore makes the factory use the system's default trusted
                        // certificates for checking the server.
                        tmf.init((KeyStore)null);

                        TrustManager[] trustManagers = tmf.getTrustManagers();

                        // Create an SSL context that uses the created trust managers
                        SSLContext sslc = SSLContext.getInstance("TLS");
                        sslc.init(kmf.getKeyManagers(), trustManagers, null);

                        ((HttpsURLConnection)mUrlConnection).setSSLSocketFactory(sslc.getSocketFactory());
                    }

                    // getDoOutput is true only after a body setter or redirect set it, so a
                    // request without a body skips the upload.
                    if ((mInputStream != null) && mUrlConnection.getDoOutput())
                    {
                        OutputStream osOut = null;
                        int readCount;

                        try
                        {
                            osOut = mUrlConnection.getOutputStream();
                            // The static buffer is shared by all instances, so copies from
                            // requests on different threads take turns.
                            synchronized (sBuffer)
                            {
                                while ((readCount = mInputStream.read(sBuffer)) != -1)
                                {
                                    osOut.write(sBuffer, 0, readCount);
                                }
                            }
                            osOut.flush();
                        }
                        finally
                        {
                            if (osOut != null)
                            {
                                try
                                {
                                    osOut.close();
                                }
                                catch (IOException e)
                                {
                                    // do nothing
                                }
                            }
                        }
                    }

                    // Reading the code completes the request if writing the body had not already
                    // done so. Only a 301 or 302 that the connection did not follow itself reaches
                    // the check below.
                    int responseCode = mUrlConnection.getResponseCode();
                    if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP))
                    {
                        // it`s redirect
                        // do mUrlConnection.getHeaderField("Location")
                        String newLocation = mUrlConnection.getHeaderField("Location");
                        // With MAX_REDIRECT_COUNT 5, the pre-increment lets counts 1 to 4 through;
                        // on the fifth redirect response it reaches 5, the test fails and that
                        // response is reported. A 301 or 302 without a Location is also reported
                        // as final.
                        if ((newLocation != null) && (newLocation.length() > 0) && (++redirectCount < MAX_REDIRECT_COUNT))
                        {
                            // a relative location is resolved against the current URL
                            redirect(new URL(mUrlConnection.getURL(), newLocation).toString());
                            doRedirect = true;
                        }
                    }

                    // At most MAX_REDIRECT_COUNT - 1 redirects are followed. When the limit is
                    // reached, the last redirect response is reported as the result.
                    if (doRedirect)
                    {
                        continue;
                    }

                    responseCode = mUrlConnection.getResponseCode();
                    onStatus(responseCode);

                    // add response headers
                    Map<String, List<String>> headers = mUrlConnection.getHeaderFields();
                    // Each value of a multi-valued header is passed separately as "Name: value".
                    // The map may hold the status line under a null key, which then arrives as a
                    // string starting with "null: ".
                    if (headers.size() > 0)
                    {
                        for (String headerKey : headers.keySet())
                        {
                            List<String> headerValues = headers.get(headerKey);

                            for (String headerValue : headerValues)
                            {
                                addResponseHeader(headerKey + ": " + headerValue);
                            }
                        }
                    }

                    // do read loop
                    InputStream inpStream = null;
                    try
                    {
                        try
                        {
                            inpStream = mUrlConnection.getInputStream();
                        }
                        catch (IOException e)
                        {
                            // For codes outside 2xx, the error body is read instead. For 2xx, the
                            // IOException propagates to onError. getErrorStream returns null when
                            // there is no body, and then nothing is read.
                            if ((responseCode >= 200) && (responseCode < 300))
                            {
                                throw e;
                            }
                            else
                            {
                                inpStream = mUrlConnection.getErrorStream();
                            }
                        }
                        synchronized (sBuffer)
                        {
                            int readCount;

                            // Reading stops at end of stream, or as soon as NativeWriteResult
                            // returns false, with the rest of the body left unread.
                            while ((inpStream != null) && ((readCount = inpStream.read(sBuffer)) != -1) && NativeWriteResult(mControl, sBuffer, readCount))
                            {
                            }
                        }
                    }
                    finally
                    {
                        if (inpStream != null)
                        {
                            try
                            {
                                inpStream.close();
                            }
                            catch (IOException e)
                            {
                                // do nothing
                            }
                        }
                    }
                    // A pass that was not redirected ends the loop.
                    break;
                }
            }
            catch (Exception e)
            {
                // Failures in key store loading, TLS setup or I/O end the request here and reach
                // the native side as an error message. One raised while reading the body comes
                // after the status and headers already sent.
                onError(e);
            }
            finally
            {
                // The connection and the body stream are released whether or not the request
                // succeeded. mUrlConnection is then null, so a later sendRequest call does
                // nothing.
                stopConnection();
                if (mInputStream != null)
                {
                    try
                    {
                        mInputStream.close();
                    }
                    catch (IOException e)
                    {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * Each callback passes mControl unchanged, so the native side receives the handle it supplied
     * at construction.
     */
    void onStatus(int aStatusCode)
    {
        NativeResultStatus(mControl, aStatusCode);
    }

    void onError(String aError)
    {
        NativeError(mControl, aError);
    }

    void addResponseHeader(String aHeader)
    {
        NativeAddResponseHeader(mControl, aHeader);
    }

    /**
     * The null check makes a second call harmless, as happens when redirect or a failed pass has
     * already stopped the connection.
     */
    void stopConnection()
    {
        if (mUrlConnection != null)
        {
            mUrlConnection.disconnect();
            mUrlConnection = null;
        }
    }

    // Fields
    HttpURLConnection mUrlConnection;
    /**
     * Handle supplied by the native caller and passed back with every native call that takes one.
     */
    long mControl;
    /**
     * Body source set by setBody or setBodyFromFile; redirect rewinds it with reset to send it
     * again.
     */
    InputStream mInputStream;
    String mMethod;
    List<String> mRequestHeaders = new ArrayList<String>(10);

    int mTimeout;

    /**
     * Five minutes in milliseconds, used when mTimeout is not positive.
     */
    final static int TIMEOUT = 5 * 60 * 1000;
    final static int MAX_REDIRECT_COUNT = 5;

    // NDK functions
    public static native boolean NativeWriteResult(long aControl, byte[] aBuffer, int aCount);
    public static native void NativeEngineSetFixedMode(Field field, HttpURLConnection mUrlConnection,
                                                       Class<?> type, int length);
    public static native void NativeAddResponseHeader(long aControl, String aHeader);
    public static native void NativeResultStatus(long aControl, int aStatus);
    public static native void NativeError(long aControl, String aError);

    /**
     * Shared by all instances and touched only inside synchronized (sBuffer); each read or write
     * moves at most 10000 bytes.
     */
    static byte[] sBuffer = new byte[10000];
}
