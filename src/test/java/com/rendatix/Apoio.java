/*
 * Starts, once per JVM, an HTTPS server process that tests use in place of the update server. It
 * creates a self-signed key store if none exists, points this JVM's trust store at it, and
 * launches the server script on a new temporary folder that has a tips_files subfolder. Tests
 * write files under that folder, and the child process reaches the server by host name through the
 * hosts file given in JAVA_TOOL_OPTIONS.
 */
package com.rendatix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Certificado de tips.example (keytool) e substituto do servidor na porta 443, um por JVM: antes de todo Servicos.
 */
final class Apoio {
	private static final String SENHA = "tipsteste";
	private static final Path CERTIFICADO = Path.of("target", "tips.p12").toAbsolutePath();
	private static Path pasta;

	private Apoio() {
	}

	/**
	 * The method is synchronized and checks for null, so repeated calls return the same folder
	 * without starting a second server.
	 */
	static synchronized Path servidor() throws IOException, InterruptedException {
		if (pasta == null) {
			if (!Files.exists(CERTIFICADO)) {
				new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
						"-alias", "tips", "-keyalg", "RSA", "-dname", "CN=tips.example", "-validity", "30",
						"-ext", "san=dns:tips.example,dns:localhost", "-keystore", CERTIFICADO.toString(), "-storepass", SENHA)
						.inheritIO().start().waitFor();
			}
			System.setProperty("javax.net.ssl.trustStore", CERTIFICADO.toString());
			System.setProperty("javax.net.ssl.trustStorePassword", SENHA);
			// createTempDirectory gives the root; resolving tips_files creates the subfolder, and
			// getParent returns the root again.
			pasta = Files.createDirectories(Files.createTempDirectory("servidor").resolve("tips_files")).getParent();
			final ProcessBuilder builder = new ProcessBuilder("java", "stubs/ServidorTips.java", pasta.toString()).inheritIO();
			builder.environment().put("JAVA_TOOL_OPTIONS", opcoes());
			final Process substituto = builder.start();
			Runtime.getRuntime().addShutdownHook(new Thread(substituto::destroy));
			// Polls port 443 up to 100 times, 200 ms apart (about 20 s in all); if nothing
			// answers, the loop simply ends and later requests fail.
			for (int i = 0; i < 100; i++) {
				try (Socket socket = new Socket("localhost", 443)) {
					break;
				} catch (IOException e) {
					Thread.sleep(200L);
				}
			}
		}
		return pasta;
	}

	/** JAVA_TOOL_OPTIONS do substituto e do lancador */
	static String opcoes() {
		// %2$s and %3$s reuse the key store path and its password, so one file serves as both key
		// store and trust store.
		return String.format("-Djdk.net.hosts.file=%s -Djavax.net.ssl.keyStore=%s -Djavax.net.ssl.trustStore=%2$s"
				+ " -Djavax.net.ssl.keyStorePassword=%3$s -Djavax.net.ssl.trustStorePassword=%3$s",
				Path.of("stubs", "hosts").toAbsolutePath(), CERTIFICADO, SENHA);
	}

	static List<String> conversa(final int porta, final String comando) throws IOException {
		try (Socket socket = new Socket("localhost", porta);
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			out.println(comando);
			// Reads until the other side closes the connection, which Comandos does after each
			// command.
			return in.lines().collect(Collectors.toList());
		}
	}
}
