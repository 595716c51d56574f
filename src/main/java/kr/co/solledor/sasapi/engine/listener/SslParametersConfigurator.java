/*
 * Configures each HTTPS connection with the SSL context's default parameters, narrowing their
 * protocols to those a freshly created engine has enabled.
 */
package kr.co.solledor.sasapi.engine.listener;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

final class SslParametersConfigurator extends HttpsConfigurator {

	SslParametersConfigurator(SSLContext sslContext) {
		super(sslContext);
	}

	@Override
	public final void configure(final HttpsParameters parameters) {
		try {
			final SSLContext context = getSSLContext();
			// A new engine is created on every call only to read its enabled protocols.
			final SSLEngine engine = context.createSSLEngine();
			final SSLParameters sslParameters = context.getDefaultSSLParameters();

			/* restrict the protocols to those the engine has enabled */
			sslParameters.setProtocols(engine.getEnabledProtocols());
			parameters.setSSLParameters(sslParameters);
			parameters.setProtocols(engine.getEnabledProtocols());
		} catch (Exception e) {
			// A failure is only printed, and the connection keeps whatever parameters it had.
			e.printStackTrace();
		}
	}
}
