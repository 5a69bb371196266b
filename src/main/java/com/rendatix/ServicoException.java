/*
 * Thrown by Servicos when the server answers with a status other than 200.
 */
package com.rendatix;

public class ServicoException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServicoException(final String mensagem) {
		super(mensagem);
	}
}
