/*
 * Tests Servicos against the local HTTPS server. A 404 must leave an existing target file
 * unchanged. A list must also be readable through an HTTP proxy that demands Basic credentials and
 * tunnels the HTTPS request with CONNECT.
 */
package com.rendatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicosTest {
	private static final String LISTA = "https://localhost/tips_files/servicos.json";

	@BeforeAll
	static void servidor() throws Exception {
		final Path pasta = Apoio.servidor().resolve("tips_files");
		Files.writeString(pasta.resolve("servicos.json"), "[{\"titulo\":\"m\"}]");
	}

	@Test
	void arquivoAusenteNaoTocaODestino(@TempDir final Path destino) throws Exception {
		Files.writeString(destino.resolve("m.txt"), "antigo");
		final Servicos servicos = new Servicos(true, null, 0, null, null, "localhost");
		assertThrows(ServicoException.class, () -> servicos.artefato("https://localhost/tips_files/nada", destino.resolve("m.txt")));
		assertEquals("antigo", Files.readString(destino.resolve("m.txt")));
	}

	@Test
	void passaPeloProxyComBasic(@TempDir final Path pasta) throws Exception {
		final Path log = pasta.resolve("tinyproxy.log");
		// The proxy is set up with Basic credentials and connection logging, so its log records
		// the CONNECT it tunnelled.
		Files.writeString(pasta.resolve("tinyproxy.conf"), "Port 8899\nListen 127.0.0.1\nBasicAuth tips senha\nLogLevel Connect\nLogFile \"" + log + "\"\n");
		final Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", pasta.resolve("tinyproxy.conf").toString()).inheritIO().start();
		try {
			// A fixed wait that gives the proxy process time to start listening.
			Thread.sleep(1000L);
			assertEquals("m", new Servicos(false, "localhost", 8899, "tips", "senha", "localhost").artefatos(LISTA)[0].getTitulo());
			assertTrue(Files.readString(log).contains("CONNECT localhost:443"));
		} finally {
			proxy.destroy();
		}
	}
}
