/*
 * Checks the command channel against the local HTTPS server. LISTA must return the version and one
 * line per Config, and SAIR must stop the thread. When the monitor cannot be reached, processa
 * must return false while a UUID still exists.
 */
package com.rendatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ComandosTest {
	private final Parametros parametros = new Parametros(new String[0]);

	@BeforeAll
	static void servidor() throws Exception {
		Apoio.servidor();
	}

	@Test
	void listaPeloCanalETerminaComSair() throws Exception {
		final Comandos comandos = new Comandos(new Servicos(true, null, 0, null, null, "localhost"), parametros);
		assertTrue(comandos.processa());
		final Config config = new Config();
		config.setTitulo("m");
		config.setSumLocal("abc");
		comandos.setConfigs(new Config[] {config});
		final Thread tarefa = new Thread(comandos);
		tarefa.start();
		// Each conversa opens its own connection, because Comandos answers one command per
		// connection.
		assertEquals(List.of(parametros.getVersaoInstalador(), "m\tabc"), Apoio.conversa(comandos.getPortaLocal(), "LISTA"));
		Apoio.conversa(comandos.getPortaLocal(), "SAIR");
		tarefa.join(5000L);
		assertFalse(tarefa.isAlive());
	}

	@Test
	void monitorForaDoArDaFalsoComUuid() {
		// The monitor host is given as localhost:1, where the request is expected to fail.
		final Comandos comandos = new Comandos(new Servicos(true, null, 0, null, null, "localhost:1"), parametros);
		assertFalse(comandos.processa());
		assertNotNull(comandos.getUuid());
	}
}
