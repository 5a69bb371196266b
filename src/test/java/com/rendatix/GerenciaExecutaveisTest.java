/*
 * Exercises GerenciaExecutaveis with real processes and an in-process SSH server. One test runs a
 * command in its working folder and waits for it, one kills a shell together with its child, and
 * one forwards the command channel so that LISTA sent to the remote port reaches Comandos. The
 * commands run under sh.
 */
package com.rendatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

class GerenciaExecutaveisTest {
	@Test
	void rodaNoAmbienteEEspera(@TempDir final Path ambiente) throws Exception {
		// The script sleeps first, so the output file exists at the assertion only if
		// rodaExecutaveis waited for the process.
		Files.writeString(ambiente.resolve("escreve.sh"), "sleep 1; echo \"$@\" > saida.txt");
		final Config config = new Config();
		config.setComando("sh escreve.sh a b");
		config.setAmbiente(ambiente.toString());
		// semComandos is true and Comandos is null, so the SSH step is skipped; the null frame
		// would be used only if the start failed.
		GerenciaExecutaveis.rodaExecutaveis(new Config[] {config}, new JLabel(), null, null, null, null, 22, true, null, null, true, null, 0, null, null);
		assertEquals("a b\n", Files.readString(ambiente.resolve("saida.txt")));
	}

	@Test
	void mataOProgramaESeusFilhos() throws Exception {
		final Config config = new Config();
		config.setProcesso(new ProcessBuilder("sh", "-c", "sleep 60 & wait").start());
		// Gives the shell time to start its background sleep, so descendants can find it.
		Thread.sleep(500L);
		final List<ProcessHandle> processos = config.getProcesso().descendants().collect(Collectors.toList());
		processos.add(config.getProcesso().toHandle());
		GerenciaExecutaveis.mataExecutaveis(new Config[] {config}, null, null, true);
		for (final ProcessHandle processo : processos) {
			// get throws TimeoutException if any process is still alive after 5 s, which fails the
			// test.
			processo.onExit().get(5L, TimeUnit.SECONDS);
		}
	}

	@Test
	void encaminhaOCanalPeloSsh(@TempDir final Path pasta) throws Exception {
		Apoio.servidor();
		final SshServer sshd = SshServer.setUpDefaultServer();
		// The host key is generated on the fly, and the server accepts every public key and every
		// forward request.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		final String pem = pasta.resolve("id").toString();
		KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(pem);
		final Parametros parametros = new Parametros(new String[0]);
		final Comandos comandos = new Comandos(new Servicos(true, null, 0, null, null, "localhost"), parametros);
		assertTrue(comandos.processa());
		new Thread(comandos).start();
		try {
			// The SSH server's port replaces 22, and the empty list means only the forward is set
			// up.
			GerenciaExecutaveis.rodaExecutaveis(new Config[0], new JLabel(), null, comandos, null, "localhost", sshd.getPort(), false, pem, null, true, null, 0, null, null);
			// The remote port reaches Comandos through the tunnel, and its empty Config list
			// leaves only the version line.
			assertEquals(List.of(parametros.getVersaoInstalador()), Apoio.conversa(comandos.getPortaRemota(), "LISTA"));
		} finally {
			// Disconnects the shared SSH session, then SAIR ends the Comandos thread.
			GerenciaExecutaveis.mataExecutaveis(new Config[0], null, null, false);
			Apoio.conversa(comandos.getPortaLocal(), "SAIR");
			sshd.stop();
		}
	}
}
