package com.obdelio.netutil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Turns the validation of HTTPS servers on and off, for the whole JVM.
 */
public final class HttpsURLConnectionUtil
{
    /**
     * The defaults in place before the first call. Null until then.
     */
    private static SSLContext defaultContext;
    private static SSLSocketFactory defaultSocketFactory;
    private static HostnameVerifier defaultHostnameVerifier;

    private HttpsURLConnectionUtil()
    {
    }

    /**
     * With false, every certificate chain and every host name is accepted, so self-signed
     * certificates work. With true, the defaults in place before the first call are put back.
     */
    public static synchronized void setValidateServer(boolean validate)
    {
        try {
            if (defaultContext == null) {
                defaultContext = SSLContext.getDefault();
                defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }

            if (validate) {
                SSLContext.setDefault(defaultContext);
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
                HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
            } else {
                TrustManager[] trustManagers = { new TrustAllManager() };
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, null);
                SSLContext.setDefault(context);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllVerifier());
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts every certificate chain.
     */
    private static final class TrustAllManager
        implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    /**
     * Accepts every host name.
     */
    private static final class AcceptAllVerifier
        implements HostnameVerifier
    {
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    }
}
