/*
 * Runs a TLS client connection so that each blocking network step happens on another thread while
 * the caller waits for it to finish. Connect runs the handshake and host-name check in an
 * AsyncTask and waits for its result. ReadBytes and SendBytes each start a short-lived thread that
 * does one read or write through the shared Message and then wakes the caller with notify.
 * Disconnect closes everything on another thread and joins it. The socket, both streams and the
 * single Message object are shared by these threads, and Connect must succeed before reads or
 * writes have streams to use.
 */
package com.e1c.mobile;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SimpleSSLSocket {

    /**
     * Carries the buffer and byte count between a caller and its worker thread; after the worker
     * runs, size holds the bytes transferred, or -1 on failure or end of stream.
     */
    private class Message {
        public byte[] byteData;
        public int size;
    }

    private class ConnectThread extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground (Void... nop) {
            TrustManager [] tm;
            SSLContext context = null;

            try {
                // Initialising with a null KeyStore loads the platform's default trusted
                // certificates, so the server chain is checked against them.
                TrustManagerFactory factory = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm());
                factory.init ((KeyStore) null);

                tm = factory.getTrustManagers();

                context = SSLContext.getInstance ("SSL");
                // No key managers are given, so no client certificate is offered; the null random
                // source falls back to the default one.
                context.init (null, tm, null);

                // A plain TCP connection is opened first and then layered with TLS; the final true
                // means closing the SSL socket also closes this socket.
                Socket socket = new Socket (mHost, mPort);
                mSSLsocket = (SSLSocket)context.getSocketFactory().createSocket (socket, mHost, mPort, true);

                mSSLsocket.startHandshake();
                // The handshake checks the certificate chain but not the host name, so the default
                // HTTPS verifier compares mHost with the session's certificate.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify (mHost, mSSLsocket.getSession())) {
                    mSSLsocket.close();
                    mSSLsocket = null;
                    throw new SSLPeerUnverifiedException ("Host name does not match the server certificate: " + mHost);
                }
                // The streams are set only after both checks pass, so Connect detects failure by
                // finding them still null.
                mOstream = mSSLsocket.getOutputStream();
                mIstream = mSSLsocket.getInputStream();
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
                // a failed handshake leaves no half-open socket behind
                if (mSSLsocket != null) {
                    try {
                        mSSLsocket.close();
                    } catch (IOException ignored) {
                    }
                    mSSLsocket = null;
                }
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class DisconnectThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                if (mSSLsocket != null) {
                    mOstream.close();
                    mIstream.close();
                    mSSLsocket.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            mOstream = null;
            mIstream = null;
            mSSLsocket = null;
        }
    }

    private class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                int len;
                len = mIstream.read (message.byteData, 0, message.size);
                if (len == -1) {
                    message.size = -1;
                } else {
                    message.size = len;
                }
            }
            catch (IOException e) {
                message.size = -1;
            } finally {
                // The notify is in finally so the caller wakes whether the read succeeded or
                // threw; the caller holds this lock from before start until wait, so the notify
                // cannot come before the wait.
                synchronized (message) {
                    message.notify();
                }
            }
        }
    }

    private class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                mOstream.write(message.byteData, 0, message.size);
            } catch (IOException e) {
                message.size = -1;
            } finally {
                synchronized (message) {
                    message.notify();
                }
            }
        }
    }

    /**
     * Blocks until the connect task finishes; for example, a host-name mismatch leaves both
     * streams null, so the result is false.
     */
    public boolean Connect (String host, int port) {
        ConnectThread connectThread;

        mHost = host;
        mPort = port;

        connectThread = new ConnectThread();
        connectThread.execute();

        try {
            // Checked exceptions are caught inside the task, so ExecutionException here comes only
            // from an unchecked one.
            connectThread.get();
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        }

        return (mOstream != null) && (mIstream != null);
    }

    public void Disconnect() {
        DisconnectThread disconnectThread = new DisconnectThread();
        disconnectThread.start();
        // wait, so that a following Connect's fields are not cleared by this thread
        try {
            disconnectThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Allocates a fresh buffer of size bytes, does one read, and copies what arrived into bytes,
     * which must hold at least size; for example, asking for 1024 when 300 bytes arrive fills
     * bytes[0..299] and returns 300.
     */
    public int ReadBytes (byte [] bytes, int size) {
        message.size = size;
        message.byteData = new byte[message.size];

        synchronized (message) {
            ReadThread readThread = new ReadThread();
            readThread.start();
            try {
                message.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        if (message.size != -1) {
            for (int i = 0; i < message.size; i++) {
                bytes[i] = message.byteData[i];
            }
        }

        return message.size;
    }

    public int SendBytes (byte [] bytes, int size) {
        message.size = size;
        // The worker writes from its own copy; size must not exceed bytes.length.
        message.byteData = bytes.clone();

        synchronized (message) {
            WriteThread writeThread = new WriteThread();
            writeThread.start();
            try {
                message.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        // Returns the requested size when the write completes, since OutputStream.write sends all
        // the bytes or throws, and -1 on IOException.
        return message.size;
    }

    /**
     * Reports only that a connection was set up and not yet cleared, not whether the peer is still
     * reachable.
     */
    public boolean isReadable() {
        return mIstream != null;
    }

    public boolean isWritable() {
        return mOstream != null;
    }

    private String mHost;
    private int mPort;

    private SSLSocket mSSLsocket;
    private OutputStream mOstream;
    private InputStream mIstream;

    private Message message;

    public SimpleSSLSocket() {
        message = new Message();
        mSSLsocket = null;
        mOstream = null;
        mIstream = null;
    }
}
