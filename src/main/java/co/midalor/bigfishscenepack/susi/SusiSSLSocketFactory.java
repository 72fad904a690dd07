/*
 * Adapts a given SSLContext to the Apache HttpClient socket factory. The parent is built with a
 * null key store and is used here for its host name verifier. Both createSocket methods take their
 * sockets from mContext. The layered one also checks the host name against the socket's
 * certificate before returning it, and throws if they do not match.
 */
package co.midalor.bigfishscenepack.susi;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** HTTPS sockets of the account server client, made by the given TLS context. */
public class SusiSSLSocketFactory extends SSLSocketFactory {
    private final SSLContext mContext;

    public SusiSSLSocketFactory(SSLContext context) throws GeneralSecurityException {
        super((KeyStore) null);
        mContext = context;
    }

    @Override
    public Socket createSocket() throws IOException {
        return mContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) mContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
