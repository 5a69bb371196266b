/*
 * Starts the command of each list entry and waits for all of them, after optionally opening an SSH
 * session that reverse-forwards the monitor's remote port to the local Comandos port.
 * rodaExecutaveis stores each started process in its Config. mataExecutaveis later reads those
 * processes and the shared static session to tear everything down, so it must get the same array
 * and run afterwards. Because the session is a single static field, there is one forward per JVM
 * at a time.
 */
package com.rendatix;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

/**
 * Roda os executaveis da lista, faz o forward do canal de comandos e encerra o que sobrar
 */
public final class GerenciaExecutaveis {
	private static final Logger logger = Logger.getLogger("com.rendatix.GerenciaExecutaveis");

	/**
	 * Shared by both methods; it is assigned before connect, so it is non-null even when the
	 * connection fails.
	 */
	private static Session session;

	private GerenciaExecutaveis() {
	}

	public static Config[] rodaExecutaveis(final Config[] configs, final JLabel lblName, final JFrame frame,
			final Comandos comandos, final Servicos servicos, final String hostForward, final int portaHostForward,
			final boolean semComandos, final String pemHostForward, final String senhaPem, final boolean noProxy,
			final String httpProxyHost, final int httpProxyPort, final String proxyUser, final String proxyPassword) {
		// The forward uses the ports set by Comandos.processa, which must already have run; a JSch
		// failure is only logged, and the executables still run.
		if (!semComandos && (hostForward != null) && (comandos != null)) {
			try {
				final JSch jsch = new JSch();
				jsch.addIdentity(pemHostForward, senhaPem);
				session = jsch.getSession(System.getProperty("user.name"), hostForward, portaHostForward);
				session.setConfig("StrictHostKeyChecking", "no");
				if (!noProxy && (httpProxyHost != null)) {
					final ProxyHTTP proxy = new ProxyHTTP(httpProxyHost, httpProxyPort);
					proxy.setUserPasswd(proxyUser, proxyPassword);
					session.setProxy(proxy);
				}
				session.connect();
				// Connections made to the remote port on the SSH host are carried to the loopback
				// port of Comandos.
				session.setPortForwardingR(comandos.getPortaRemota(), "localhost", comandos.getPortaLocal());
				logger.fine(String.format("forward %s:%d -> %d", hostForward, comandos.getPortaRemota(), comandos.getPortaLocal()));
			} catch (JSchException e) {
				logger.log(Level.FINE, "ERRO no forward", e);
			}
		}
		for (final Config config : configs) {
			// Launcher entries and entries with a null or empty command are not started here.
			if ((config.getComando() != null) && !config.getComando().isEmpty() && !config.isLancador()) {
				lblName.setText("Executando: " + config.getTitulo());
				// The command is split on single spaces, so an argument cannot contain a space;
				// for example, 'sh escreve.sh a b' gives four arguments. The child shares this
				// JVM's standard streams.
				final ProcessBuilder builder = new ProcessBuilder(config.getComando().split(" ")).inheritIO();
				if ((config.getAmbiente() != null) && !config.getAmbiente().isEmpty()) {
					builder.directory(new File(config.getAmbiente()));
				}
				try {
					config.setProcesso(builder.start());
				} catch (IOException e) {
					logger.log(Level.FINE, "ERRO ao executar " + config.getTitulo(), e);
					JOptionPane.showMessageDialog(frame, "AVISO: Não foi possível executar " + config.getTitulo());
				}
			}
		}
		// Waiting starts only after every command has been started, so the programs run side by
		// side; an interrupt only moves on to the next entry.
		for (final Config config : configs) {
			if (config.getProcesso() != null) {
				try {
					config.getProcesso().waitFor();
				} catch (InterruptedException e) {
					logger.log(Level.FINE, "ERRO esperando " + config.getTitulo(), e);
				}
			}
		}
		return configs;
	}

	/**
	 * Encerra o que restou dos executaveis e de seus filhos e fecha a sessao SSH
	 */
	public static Config[] mataExecutaveis(final Config[] configs, final JLabel lblName, final Servicos servicos,
			final boolean semComandos) {
		for (final Config config : configs) {
			if (config.getProcesso() != null) {
				config.getProcesso().descendants().forEach(ProcessHandle::destroy);
				config.getProcesso().destroy();
			}
		}
		if (session != null) {
			session.disconnect();
		}
		return configs;
	}
}
