/*
 * Gives WINDOWS when os.name starts with Windows, and LINUX for any other name or a missing one.
 */
package com.rendatix;

public final class TipoSistema {
	private TipoSistema() {
	}

	/**
	 * Sistema operacional da maquina em execucao
	 */
	public static Sistema sistema() {
		return System.getProperty("os.name", "").startsWith("Windows") ? Sistema.WINDOWS : Sistema.LINUX;
	}
}
