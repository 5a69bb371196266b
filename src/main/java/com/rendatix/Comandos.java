/*
 * Runs a loopback command server for one instance. processa opens a listening socket on a free
 * loopback port and asks the monitor, through Servicos, which remote port belongs to this
 * instance's random UUID. run then accepts one connection at a time and reads a single line: LISTA
 * is answered with the installer version and one title-tab-local-sum line per Config, and SAIR
 * stops the loop. processa must run before run, because run uses serverSocket; until setConfigs is
 * called, LISTA answers only the version line.
 */
package com.rendatix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Canal de comandos que o monitor alcanca pelo forward: LISTA e SAIR, um por conexao
 */
public class Comandos implements Runnable {
	private static final Logger logger = Logger.getLogger("com.rendatix.Comandos");

	private final Servicos servicos;
	private final Parametros parametros;
	/**
	 * Random per instance, so each run asks the monitor for its own port; it exists even when
	 * processa fails.
	 */
	private final String uuid = UUID.randomUUID().toString();
	private ServerSocket serverSocket;
	private int portaLocal;
	private int portaRemota;
	private Config[] configs = new Config[0];

	public Comandos(final Servicos servicos, final Parametros parametros) {
		this.servicos = servicos;
		this.parametros = parametros;
	}

	/**
	 * Abre a porta local e obtem do monitor a porta remota
	 */
	public boolean processa() {
		logger.fine("Comandos processa()");
		try {
			// Port 0 lets the system pick a free port, and binding to the loopback address means
			// only local connections, such as those arriving through the SSH reverse forward, can
			// reach it.
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			portaLocal = serverSocket.getLocalPort();
			// Any I/O, interrupt or non-200 failure makes the method return false, and portaRemota
			// then keeps its default of 0.
			portaRemota = servicos.portaRemota(uuid);
			logger.fine(String.format("portaLocal=%d portaRemota=%d", portaLocal, portaRemota));
			return true;
		} catch (IOException | InterruptedException | ServicoException e) {
			logger.log(Level.FINE, "ERRO em Comandos processa", e);
			return false;
		}
	}

	@Override
	public void run() {
		boolean continua = true;
		while (continua) {
			try (Socket socket = serverSocket.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				// Only the first line of each connection is read; an unknown command or an empty
				// connection (null) just closes the socket and the loop waits for the next client.
				final String comando = in.readLine();
				logger.fine(String.format("comando=%s", comando));
				if ("SAIR".equals(comando)) {
					// SAIR only ends the loop; the server socket is closed right after, so later
					// connections are refused.
					continua = false;
				} else if ("LISTA".equals(comando)) {
					out.println(parametros.getVersaoInstalador());
					for (final Config config : configs) {
						out.println(config.getTitulo() + "\t" + config.getSumLocal());
					}
				}
			} catch (IOException e) {
				logger.log(Level.FINE, "ERRO em Comandos run", e);
				// Any I/O error, including one from accept, ends the loop just as SAIR does.
				continua = false;
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) { /* nada */}
	}

	public void setConfigs(final Config[] configs) { this.configs = configs; }
	public String getUuid() { return uuid; }
	public int getPortaLocal() { return portaLocal; }
	public int getPortaRemota() { return portaRemota; }
}
