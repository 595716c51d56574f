/*
 * Wraps another SSLSocketFactory and passes every socket it creates through tlsOnly before
 * returning it. tlsOnly keeps enabled only the supported protocols whose names start with "TLS".
 * The cipher-suite queries go straight to the wrapped factory unchanged.
 */
package kr.co.solledor.sasapi.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a factory and enables, on each socket it makes, every TLS protocol the socket supports
 * and nothing else (no SSLv3, no SSLv2Hello).
 */
public class TLSOnlySocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	public TLSOnlySocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	private static Socket tlsOnly(Socket socket) {
		// The cast requires the wrapped factory to return SSLSocket instances, including from the
		// unconnected createSocket().
		SSLSocket ssl = (SSLSocket) socket;
		List<String> protocols = new ArrayList<String>();
		for (String p : ssl.getSupportedProtocols()) {
			// A socket supporting SSLv3, TLSv1, TLSv1.2 and SSLv2Hello ends up with only TLSv1 and
			// TLSv1.2 enabled.
			if (p.startsWith("TLS"))
				protocols.add(p);
		}
		ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));

		return ssl;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return tlsOnly(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s; autoClose is passed through and decides whether
		// closing the TLS socket also closes s.
		return tlsOnly(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return tlsOnly(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return tlsOnly(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return tlsOnly(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return tlsOnly(delegate.createSocket(address, port, localAddress, localPort));
	}
}
