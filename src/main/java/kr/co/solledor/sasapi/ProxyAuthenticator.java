package kr.co.solledor.sasapi;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy's authentication request with the given credentials; it answers no server, so
 * they do not leak to the sites behind the proxy.
 */
public class ProxyAuthenticator extends Authenticator {

	private final String user;
	private final String password;

	public ProxyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY)
			return null;

		return new PasswordAuthentication(user, password.toCharArray());
	}
}
