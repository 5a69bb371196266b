/*
 * Reads flags and name-value options from the command line. A flag is true when its exact text
 * appears anywhere. An option takes the argument right after its first occurrence, and otherwise
 * falls back to a default.
 */
package com.rendatix;

import java.util.Arrays;
import java.util.List;

/**
 * Parametros da linha de comando
 */
public class Parametros {
	private static final String VERSAO_INSTALADOR = "1.0.0";

	private final List<String> args;

	public Parametros(final String[] args) {
		this.args = Arrays.asList(args);
	}

	private String valor(final String nome, final String padrao) {
		final int i = args.indexOf(nome);
		// Example: when -httpProxyPort is the last argument, i + 1 equals size, so the default is
		// returned instead of reading past the end.
		return ((i >= 0) && (i + 1 < args.size())) ? args.get(i + 1) : padrao;
	}

	public List<String> getArgs() { return args; }
	public String getVersaoInstalador() { return VERSAO_INSTALADOR; }
	public boolean isServidor() { return args.contains("-servidor"); }
	public boolean isNovo() { return args.contains("-novo"); }
	public boolean isIde() { return args.contains("-ide"); }
	public boolean isSemComandos() { return args.contains("-semComandos"); }
	public boolean isNoProxy() { return args.contains("-noProxy"); }
	public String getPastaServidor() { return valor("-pastaServidor", "."); }
	public String getListaLinux() { return valor("-listaLinux", "linux.json"); }
	public String getListaWindows() { return valor("-listaWindows", "windows.json"); }
	public String getHostMonitor() { return valor("-hostMonitor", "tips.example"); }
	public String getHttpProxyHost() { return valor("-httpProxyHost", null); }
	/**
	 * When the option is absent, the default "0" is parsed; a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getHttpProxyPort() { return Integer.parseInt(valor("-httpProxyPort", "0")); }
	public String getProxyUser() { return valor("-proxyUser", null); }
	public String getProxyPassword() { return valor("-proxyPassword", null); }
	public String getHostForward() { return valor("-hostForward", null); }
	public int getPortaHostForward() { return Integer.parseInt(valor("-portaHostForward", "22")); }
	public String getPemHostForward() { return valor("-pemHostForward", null); }
}
