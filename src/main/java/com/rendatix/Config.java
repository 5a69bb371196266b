/*
 * Holds one entry of the update list, bound from JSON by JSON-B through its getters and setters:
 * the remote source, the local target, the command to run with its working folder, the launcher
 * and download flags, the sum from the server and the one computed locally. During a run,
 * GerenciaExecutaveis stores the started Process here so it can later wait for it or destroy it.
 */
package com.rendatix;

import javax.json.bind.annotation.JsonbTransient;

/**
 * Uma entrada da lista de atualizacao
 */
public class Config {
	private String titulo;
	private String fonte;
	private String destino;
	private String comando;
	private String ambiente;
	private boolean download;
	private boolean lancador;
	private String sum;
	private String sumLocal;
	/**
	 * Kept out of JSON, so a Process handle is never written to a list or read from one.
	 */
	@JsonbTransient
	private Process processo;

	public String getTitulo() { return titulo; }
	public void setTitulo(final String titulo) { this.titulo = titulo; }
	public String getFonte() { return fonte; }
	public void setFonte(final String fonte) { this.fonte = fonte; }
	public String getDestino() { return destino; }
	public void setDestino(final String destino) { this.destino = destino; }
	public String getComando() { return comando; }
	public void setComando(final String comando) { this.comando = comando; }
	public String getAmbiente() { return ambiente; }
	public void setAmbiente(final String ambiente) { this.ambiente = ambiente; }
	public boolean isDownload() { return download; }
	public void setDownload(final boolean download) { this.download = download; }
	public boolean isLancador() { return lancador; }
	public void setLancador(final boolean lancador) { this.lancador = lancador; }
	public String getSum() { return sum; }
	public void setSum(final String sum) { this.sum = sum; }
	public String getSumLocal() { return sumLocal; }
	public void setSumLocal(final String sumLocal) { this.sumLocal = sumLocal; }
	public Process getProcesso() { return processo; }
	public void setProcesso(final Process processo) { this.processo = processo; }
}
