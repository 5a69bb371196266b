/*
 * Wraps one HttpClient for three calls: reading the update list as JSON into Config objects,
 * downloading a file, and asking the monitor for a remote port by UUID. The client can optionally
 * be routed through an HTTP proxy with Basic credentials. Every call goes through obtem, which
 * turns any status other than 200 into ServicoException before the body is used.
 */
package com.rendatix;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.json.bind.JsonbBuilder;

/**
 * Acesso HTTP ao servidor de atualizacao e ao monitor, direto ou pelo proxy
 */
public class Servicos {
	private static final Logger logger = Logger.getLogger("com.rendatix.Servicos");

	static {
		// O JDK desliga o Basic no tunel (CONNECT) do proxy para https
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	private final HttpClient cliente;
	private final String hostMonitor;

	public Servicos(final boolean noProxy, final String httpProxyHost, final int httpProxyPort,
			final String proxyUser, final String proxyPassword, final String hostMonitor) {
		this.hostMonitor = hostMonitor;
		final HttpClient.Builder builder = HttpClient.newBuilder();
		// noProxy wins over a given proxy host, and without a host the client connects directly.
		if (!noProxy && (httpProxyHost != null)) {
			logger.fine(String.format("proxy %s:%d", httpProxyHost, httpProxyPort));
			builder.proxy(ProxySelector.of(new InetSocketAddress(httpProxyHost, httpProxyPort)));
			if (proxyUser != null) {
				builder.authenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// The client asks for these credentials only when the proxy challenges a
						// request.
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				});
			}
		}
		cliente = builder.build();
	}

	/**
	 * Obtem a lista de configuracoes da URL
	 */
	public Config[] artefatos(final String url) throws IOException, InterruptedException, ServicoException {
		final String json = obtem(url, HttpResponse.BodyHandlers.ofString());
		return JsonbBuilder.create().fromJson(json, Config[].class);
	}

	/**
	 * Baixa o arquivo da URL para o destino
	 */
	public void artefato(final String url, final Path destino) throws IOException, InterruptedException, ServicoException {
		// obtem throws before Files.write on a bad status, so the target keeps its previous
		// content.
		Files.write(destino, obtem(url, HttpResponse.BodyHandlers.ofByteArray()));
	}

	/**
	 * Pergunta ao monitor a porta remota do forward desta estacao
	 */
	public int portaRemota(final String uuid) throws IOException, InterruptedException, ServicoException {
		// Always HTTPS to hostMonitor, which may include a port (for example localhost:1); the
		// body is trimmed so that a trailing newline still parses.
		return Integer.parseInt(obtem("https://" + hostMonitor + "/porta?uuid=" + uuid, HttpResponse.BodyHandlers.ofString()).trim());
	}

	private <T> T obtem(final String url, final HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException, ServicoException {
		logger.fine(String.format("obtem %s", url));
		// The handler reads the whole body before the status is checked.
		final HttpResponse<T> resposta = cliente.send(HttpRequest.newBuilder(URI.create(url)).build(), handler);
		if (resposta.statusCode() != 200) {
			throw new ServicoException(String.format("HTTP %d em %s", resposta.statusCode(), url));
		}
		return resposta.body();
	}
}
