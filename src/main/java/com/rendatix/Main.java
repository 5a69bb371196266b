/*
 * Keeps program modules up to date and runs them, in one of two modes chosen in main. In server
 * mode, versiona reads each operating system's JSON list of Config entries from the server folder,
 * stores the MD5 of every referenced file as the entry's sum, and rewrites the list. In client
 * mode, a pending launcher swap is finished first. processa then shows a small Swing window and
 * downloads the list through Servicos. It fills in placeholders, compares local MD5 sums with the
 * server sums, and replaces the launcher or changed modules. Finally it starts the Comandos
 * thread, runs and stops the executables through GerenciaExecutaveis, and exits.
 */
package com.rendatix;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class Main {
	private static final Logger logger = Logger.getLogger("com.rendatix.Main");
	
	private static final String LINUX_JSON = "https://tips.example/tips_files/";
	private static final String WINDOWS_JSON = "https://tips.example/tips_files/";
	
	/**
	 * Built once in the constructor from the proxy and monitor parameters, then shared with
	 * Comandos and GerenciaExecutaveis so every download and command uses the same settings.
	 */
	private final Servicos servicos;
	private JFrame frame;
	private JLabel lblName;
	private Parametros parametros;
	private String home;
	/**
	 * Both paths sit under user.home/tips: pathNovo is where a new launcher is downloaded, and
	 * pathAtual is the jar that complementaAtualizaLancador overwrites with it.
	 */
	private Path pathNovo;
	private Path pathAtual;

	private final String NOVO_LANCADOR = "NovoLancador.jar";
	private final String LANCADOR = "Tips.jar";
	
	public Main(final Parametros parametros) {
		this.parametros = parametros;
		home = System.getProperty("user.home", "/");
		pathNovo =Path.of(home, "tips", NOVO_LANCADOR);
		pathAtual = Path.of(home, "tips", LANCADOR);
		servicos = new Servicos(parametros.isNoProxy(),
				parametros.getHttpProxyHost(),
				parametros.getHttpProxyPort(),
				parametros.getProxyUser(),
				parametros.getProxyPassword(),
				parametros.getHostMonitor());
	}
	
	/**
	 * Server mode only. A list that cannot be read makes getConfig return empty, and a fonte that
	 * is not a valid URL makes the whole system be skipped, so in either case nothing is written
	 * for it.
	 */
	private void versiona() {
		for (Sistema sistema: Sistema.values()) {
			final Optional<Config[]> listaRetorno = getConfig(sistema);
			if (listaRetorno.isPresent()) {
				Config[] configs = listaRetorno.get();
				try {
					// The sums are set on the same objects, so the returned array is the one that
					// was read.
					configs = calculaSumServidor(configs);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					continue;
				}
				final Jsonb jsonb = JsonbBuilder.create();
				final String json = jsonb.toJson(configs);
				Path caminho = null;
				
				switch (sistema) {
					case LINUX:
						// This is the same path getConfig(Sistema) reads, so the list file is
						// overwritten in place with the updated sums.
						caminho = Path.of(parametros.getPastaServidor(), "tips_files", parametros.getListaLinux());
						break;
					case WINDOWS:
						caminho = Path.of(parametros.getPastaServidor(), "tips_files", parametros.getListaWindows());
						break;
					default:
						break;
				}
				try {
					Files.writeString(caminho, json);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Processo onde vai ser verificado se deve atualizar o sistema e se deve rodar algum executavel 
	 */
	private void processa() {
		// Steps must run in this order: check the working folder, get the list, expand %h, compute
		// local sums, update the launcher, update modules, start Comandos, expand %u/%l/%r, run
		// executables, stop them, then exit.
		logger.fine("processa()");
		frame = new JFrame();
		frame.setBounds(100, 100, 500, 240);
		// The user cannot close the window, so the process ends only through the System.exit calls
		// or the halt in atualizaLancador.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		frame.setTitle("TIPS - " + parametros.getVersaoInstalador());

		lblName = new JLabel();
		lblName.setBounds(10, 31, 470, 14);
		frame.getContentPane().add(lblName);
		frame.setVisible(false);
		// Unless isIde is set, the program stops with a warning when the working folder is not
		// user.home/tips; started from /home/user, it exits when home is /home/user.
		final String pastaInicial = Paths.get("").toAbsolutePath().toString();
		final String home = System.getProperty("user.home", "/");
		final String pastaDefinida = Path.of(home, "tips").toAbsolutePath().toString();

		if(!(parametros.isIde() || pastaInicial.equals(pastaDefinida))) {
			JOptionPane.showMessageDialog(frame, "AVISO: Programa deve ser iniciado a partir da pasta " + pastaDefinida);
			System.exit(0);
		}
		
		frame.setVisible(true);
		// An empty result means the download failed or the system is neither LINUX nor WINDOWS;
		// every update and run step is then skipped.
		final Optional<Config[]> listaRetorno = getConfig();
		if (listaRetorno.isPresent()) {
			logger.fine("processa: Tem lista retorno");
			Config[] configs = listaRetorno.get();
			logger.fine("processa: Obtem lista retorno");
			// %h must be expanded before calculaSumLocal, because that method builds a Path from
			// each destino.
			configs = normalizaVariaveis1(configs);
			logger.fine("processa: normalizaVariaveis1");
			configs = calculaSumLocal(configs);
			logger.fine("processa: calculaSumLocal");
			if (!parametros.isIde()) {
				final Optional<Config> atualiza = verificaLancador(configs);
				logger.fine("processa: VerificaLancador");
				// Se atualizou o lançador não rodo mais nada aqui
				if (atualiza.isPresent()) {
					logger.fine("processa: Deve atualizar lancador");
					lblName.setText("Atualizando lançador....");
					try {
						// On success atualizaLancador halts the JVM, so the code after this call
						// runs only when the launcher update throws.
						atualizaLancador(atualiza.get());
						logger.fine("processa: Atualizou lancador");
					} catch (InterruptedException | ServicoException | IOException e) {
						logger.fine("processa: Erro na atualizacao do lancador");
						e.printStackTrace();
						JOptionPane.showMessageDialog(frame, "AVISO: Não foi possível atualizar o lançador. O processo seguirá normalmente sem a atualização");
					}
				}
			}
			// Processo para verificar quais os executáveis precisão ser atualizados
			try {
				// Modules are still checked when the launcher update failed; an exception for one
				// module ends the loop, so later modules are not updated.
				atualizaModulos(configs);
				logger.fine("processa: atualizaModulos");
			} catch (InterruptedException | ServicoException | IOException e) {
				logger.log(Level.FINE, "processa:Erro na atualização de modulos", e);
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "AVISO: Problemas na atualização dos módulos. O processo seguirá normalmente sem a atualização");
			}	
			// Fim feito atualizações locais.
			
			frame.setVisible(false);

			boolean comandosOK = false;
			Thread tComandos = null;
			int portaLocal = 0;
			Comandos comandos = null;
			// With isSemComandos, comandos stays null and the %u, %l and %r placeholders are left
			// in the configs unchanged.
			if (!parametros.isSemComandos()) {
				comandos = new Comandos(servicos, parametros);
				logger.fine("processa: Comandos new");
				comandosOK = comandos.processa();
				logger.fine("processa: Comandos processa");
				// Normaliza variaveis
				configs = normalizaVariaveis2(configs, comandos);
				logger.fine("processa: Comandos normaliza2");
				
				comandos.setConfigs(configs);
				
				if (comandosOK) {
					portaLocal = comandos.getPortaLocal();
					logger.fine("processa: Comandos porta local");
					// The thread is started only when comandos.processa returned true, which is
					// also the only case in which tComandos is not null.
					tComandos = iniciaTarefa(comandos);
					logger.fine("processa: Comandos inicia tarefa");
				}
			}
			logger.fine("processa: vai rodar executaveis");
			// Ativação dos executaveis
			configs = GerenciaExecutaveis.rodaExecutaveis(configs, lblName, frame, comandos, servicos,
					parametros.getHostForward(),
					parametros.getPortaHostForward(),
					parametros.isSemComandos(),
					parametros.getPemHostForward(),
					null,
					parametros.isNoProxy(),
					parametros.getHttpProxyHost(),
					parametros.getHttpProxyPort(),
					parametros.getProxyUser(),
					parametros.getProxyPassword());
			logger.fine("processa: rodaExecutaveis");
			// Runs only after rodaExecutaveis has returned, using the configs it returned.
			configs = GerenciaExecutaveis.mataExecutaveis(configs, null, servicos, parametros.isSemComandos());
			logger.fine("processa: mataExecutaveis");
			// Guarded by comandosOK because tComandos is null whenever the command thread was not
			// started.
			if (comandosOK) {
				try {
					mataSubTarefa(tComandos, portaLocal);
					logger.fine("processa: comandos mataSubTarefa");
				} catch (IOException e) {
					logger.log(Level.FINE, "ERRO comandos mataSubTarefa", e);
				}
			}
		} else {
			logger.fine("processa: Não tem lista retorno");
		}
		// Reached on every path that does not halt, including an empty list, and ends the process
		// together with the Swing window.
		System.exit(0);
	}

	/**
	 * Asks the command thread to stop by sending the line SAIR to its local port, waits one
	 * second, and then interrupts it if it is still alive. Nothing happens when the port is 0 or
	 * the thread has already ended.
	 */
	private void mataSubTarefa(final Thread tComandos, final int portaLocal) throws IOException {
		logger.fine(String.format("portaLocal=%d", portaLocal));
		if ((portaLocal != 0) && (tComandos.isAlive())) {
			final Socket socket = new Socket("localhost", portaLocal);
			// Autoflush is on, so println sends the line before the socket is closed.
			final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("SAIR");
			out.close();
			socket.close();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) { /* nada */}
			// Se rodou e nao morreu
			if(tComandos.isAlive()) {
				tComandos.interrupt();
			}
		}
	}

	private Thread iniciaTarefa(final Comandos comandos) {
		logger.fine("iniciaTarefa()");
		final Thread tComandos = new Thread(comandos);
		tComandos.start();
		return tComandos;
	}

	/**
	 * Reads from the local server folder. A read or parse failure yields an empty Optional; a
	 * system not handled here yields an Optional holding an empty array.
	 */
	private Optional<Config[]> getConfig(final Sistema sistema) {
		logger.fine(String.format("sistema=%s", sistema.toString()));
		Optional<Config[]> listaRetorno = Optional.empty();
		Config[] configs = new Config[0];
		try {
			switch (sistema) {
			case LINUX:
				configs = artefatos(Path.of(parametros.getPastaServidor(), "tips_files", parametros.getListaLinux()));
				logger.fine(String.format("LINUX: artefatos %s", parametros.getListaLinux()));
				break;
			case WINDOWS:
				configs = artefatos(Path.of(parametros.getPastaServidor(), "tips_files", parametros.getListaWindows()));
				logger.fine(String.format("WINDOWS: artefatos %s", parametros.getListaWindows()));
				break;
			default:
				break;
			}
		} catch (IOException e) {
			logger.log(Level.FINE, "ERRo em getConfig", e);
			e.printStackTrace();
			return listaRetorno;
		}		
		listaRetorno = Optional.of(configs);
		return listaRetorno;
	}
	private Config[] artefatos(final Path lista) throws IOException {
		Config[] configs = new Config[0];
		// The whole file is read into memory and turned into a String with the platform default
		// charset before JSON parsing.
		final byte[] b = Files.readAllBytes(lista);
		final Jsonb jsonb = JsonbBuilder.create();
		configs = jsonb.fromJson(new String(b), Config[].class);
		return configs;
	}


	/**
	 * Obtem a lista de configuracoes da URL
	 * 
	 * @return lista de configuracoes
	 */
	private Optional<Config[]> getConfig() {
		// The list name for the current system is appended to the base address. A failure shows a
		// warning and returns empty; an unhandled system returns empty without a message.
		logger.fine("getConfig()");
		lblName.setText("Obtendo lista de atualização...");
		Optional<Config[]> listaRetorno = Optional.empty();
		Config[] configs = new Config[0];
		try {
			switch (TipoSistema.sistema()) {
				case LINUX:
					configs = servicos.artefatos( LINUX_JSON+ parametros.getListaLinux());
					logger.fine(String.format("LINUX: artefatos %s", parametros.getListaLinux()));
					break;
				case WINDOWS:
					configs = servicos.artefatos(WINDOWS_JSON+ parametros.getListaWindows());
					logger.fine(String.format("WINDOWS: artefatos %s", parametros.getListaWindows()));
					break;
				default:
					return listaRetorno;
			}

		} catch (InterruptedException | IOException | ServicoException e) {
			logger.log(Level.FINE, "ERRo em getConfig", e);
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "AVISO: Não conseguiu obter lista de atualização. Programa seguirá sem verificação de atualização!");
			return listaRetorno;
		}		
		listaRetorno = Optional.of(configs);
		return listaRetorno;
	}

	private Config[] normalizaVariaveis1(final Config[] configs) {
		/*home com separador '/'*/
		final String home = System.getProperty("user.home", "/").replace('\\', '/');
		// Each entry is changed in place; null or empty fields are left as they are.
		for (final Config config : configs) {

			// Nome do destino
			if ((config.getDestino() != null) && (!config.getDestino().isEmpty())) {
				final String tmp = config.getDestino().replaceAll("\\%h", home);
				config.setDestino(tmp);
			}
			// Nome do comando
			if ((config.getComando() != null) && (!config.getComando().isEmpty())) {
				final String tmp = config.getComando().replaceAll("\\%h", home);
				config.setComando(tmp);
			}

			// Caminho do ambiente
			if ((config.getAmbiente() != null) && (!config.getAmbiente().isEmpty())) {
				final String tmp = config.getAmbiente().replaceAll("\\%h", home);
				config.setAmbiente(tmp);
			}
		}
		return configs;
	}

	/**
	 * Replaces %u with the uuid, %l with the local port and %r with the remote port, in destino
	 * and comando only; ambiente is not touched. For example, "-p %l" with local port 5000 becomes
	 * "-p 5000".
	 */
	private Config[] normalizaVariaveis2(final Config[] configs, final Comandos comandos) {
		final String uuid = comandos.getUuid();	
		final int portaRemota = comandos.getPortaRemota();	
		final int portaLocal = comandos.getPortaLocal();
		
		for (final Config config : configs) {

			// Nome do destino
			if ((config.getDestino() != null) && (!config.getDestino().isEmpty())) {
				String tmp = config.getDestino().replaceAll("\\%u", uuid);
				tmp = tmp.replaceAll("\\%l", String.valueOf(portaLocal));				
				tmp = tmp.replaceAll("\\%r", String.valueOf(portaRemota));
				config.setDestino(tmp);
			}
			// Nome do comando
			if ((config.getComando() != null) && (!config.getComando().isEmpty())) {
				String tmp = config.getComando().replaceAll("\\%u", uuid);
				tmp = tmp.replaceAll("\\%l", String.valueOf(portaLocal));				
				tmp = tmp.replaceAll("\\%r", String.valueOf(portaRemota));
				config.setComando(tmp);
			}
		}
		return configs;
	}
	/**
	 * Calcula o SUM local (MD5) dos modulos baixados.
	 */
	private Config[] calculaSumLocal(final Config[] configs) {
		// Only download entries get a local sum. "XXXXXX" marks a missing file and "EEEEEE" an
		// unreadable one. Neither can equal a computed sum, which has only lowercase hex digits,
		// so either forces a download unless the server sum holds the same marker.
		lblName.setText("Verificando módulos instalados...");
		for (final Config config : configs) {
			String sumLocal;
			if (config.isDownload()) {
				final Path pathDestino = Path.of(config.getDestino());
				if (pathDestino.toFile().exists()) {
					try {
						sumLocal = calculaMD5(pathDestino);	// NOSONAR
					} catch (IOException | NoSuchAlgorithmException e) {
						sumLocal = "EEEEEE";
					}
				} else {
					sumLocal = "XXXXXX";
				}
				config.setSumLocal(sumLocal);
			}
		}
		return configs;
	}
	
	/**
	 * Calcula o SUM (MD5) dos arquivos na pasta do servidor.
	 */
	private Config[] calculaSumServidor(final Config[] configs) throws MalformedURLException {
		for (final Config config : configs) {
			String sum;
			// The path part of fonte is appended to the server folder; a fonte whose path is
			// /tips_files/a.jar with folder /srv maps to /srv/tips_files/a.jar. One invalid fonte
			// throws and stops the whole array.
			final URL url = new URL(config.getFonte());
			final Path pathServidor = Path.of(parametros.getPastaServidor(), url.getFile());
			if (pathServidor.toFile().exists()) {
				try {
					sum = calculaMD5(pathServidor);	// NOSONAR
				} catch (IOException | NoSuchAlgorithmException e) {
					sum = "EEEEEE";
				}
			} else {
				sum = "XXXXXX";
			}
			config.setSum(sum);
		}
		return configs;
	}

	/**
	 * Verifica a necessidade de atualizar o lancador
	 */
	private Optional<Config> verificaLancador(final Config[] configs) {
		// Every launcher entry whose server sum differs from its local sum is checked; if more
		// than one qualifies, the last one is returned.
		Optional<Config> retorno = Optional.empty();
		for (final Config config : configs) {
			// Se é o lancador e eh diferente que o novo lancador
			if (config.isLancador() && !config.getSum().equals(config.getSumLocal())) {
				retorno = Optional.of(config);
			}
		}
		return retorno;
	}

	private boolean complementaAtualizaLancador() {
		// The -novo flag is the one atualizaLancador passes when it starts the new jar. Without
		// it, a leftover NovoLancador.jar is deleted, and a missing file is ignored.
		if(parametros.isNovo()){
			logger.fine("*** *** *** ISNOVO");
			try {
				// The old process sleeps one second and then halts, so this wait lets it exit
				// before Tips.jar is overwritten.
				Thread.sleep(1500L);
			} catch (final InterruptedException e) { /* nada */}
			try {
				Files.copy(pathNovo, pathAtual, StandardCopyOption.REPLACE_EXISTING);
			} catch (final IOException e) {
				e.printStackTrace();
			}			
		} else {
			logger.fine("*** *** *** ATUAL");
			try {
				Files.delete(pathNovo);
			} catch (final IOException e) { /* nada */}
		}
		return true;
	}
	/**
	 * Atualiza o lancador
	 */
	private boolean atualizaLancador(final Config configAtualizador) throws IOException, ServicoException, InterruptedException {
		logger.fine("*** *** *** atualizaLancador()");
		// The launcher is downloaded to pathNovo, not to the entry's destino, because the running
		// Tips.jar is replaced only after this process has exited.
		atualizaModulo(configAtualizador, pathNovo);
		final List<String> listaComando = new ArrayList<>();
		// The new process gets the entry's comando, then -jar with the new jar, -novo, the list
		// names, the monitor host and all original arguments, so it runs with the same options.
		listaComando.add(configAtualizador.getComando());
		listaComando.add("-jar");
		listaComando.add(pathNovo.toString());
		listaComando.add("-novo");
		listaComando.add("-listaWindows");
		listaComando.add(parametros.getListaWindows());
		listaComando.add("-listaLinux");
		listaComando.add(parametros.getListaLinux());
		listaComando.add("-hostMonitor");
		listaComando.add(parametros.getHostMonitor());
		// As demais opcoes (proxy, forward...) seguem para o lancador novo
		listaComando.addAll(parametros.getArgs());
		// inheritIO shares this console with the new process. After a one-second pause, halt ends
		// this JVM at once without shutdown hooks, so the return below is never reached.
		new ProcessBuilder(listaComando).inheritIO().start();
		Thread.sleep(1_000L);
		final Runtime runtime = Runtime.getRuntime();
		logger.fine("*** *** *** termina versao desatualizada");
		runtime.halt(0);
		// A versao nova fica rodando
		return true;
	}

	private void atualizaModulos(final Config[] configs) throws InterruptedException, ServicoException, IOException {
		logger.fine("atualizaModulos()");
		lblName.setText("Atualizando módulos...");
		for (final Config config : configs) {
			// The launcher is excluded because it is handled by verificaLancador and
			// atualizaLancador.
			if (config.isDownload() && !config.isLancador() && !config.getSum().equals(config.getSumLocal())) {
				final Path destino = Path.of(config.getDestino());
				atualizaModulo(config, destino);
			}
		}
	}

	private void atualizaModulo(final Config config, final Path destino) throws IOException, ServicoException, InterruptedException {
		logger.fine(String.format("atualizando o modulo: %s", config.getTitulo()));
		lblName.setText("Atualizando módulo: " + config.getTitulo());
		final File file = destino.getParent().toFile();
		// Parent folders are created first so the download can write to a new directory; the
		// mkdirs result is not checked.
		file.mkdirs();
		servicos.artefato(config.getFonte(), destino);
		logger.fine(String.format("atualizou o modulo: %s %s", config.getTitulo(), config.getDestino()));
	}
	
	/**
	 * Calcula o MD5 do arquivo.
	 */
	private String calculaMD5(final Path destino) throws IOException, NoSuchAlgorithmException  {
		// The whole file is loaded to hash it, so memory use grows with file size.
		final byte[] b = Files.readAllBytes(destino);
		final byte[] hash = MessageDigest.getInstance("MD5").digest(b); // NOSONAR
		return converte2String(hash);
	}
	
    private String converte2String(final byte[] bs) {
        final StringBuilder tmp = new StringBuilder();
        for (final byte b : bs) {
            // Each byte is appended as Integer.toHexString of its int value, with no padding or
            // separator. The result is only compared with strings built the same way on the server
            // side.
            tmp.append(Integer.toHexString(b));
        }
        return tmp.toString();
    }


	/**
	 * Programa principal
	 */
	public static void main(final String[] args) {
		logger.fine("*** *** *** INICIO COM ARGUMENTOS:");
		for (final String arg: args) {
			logger.fine("*** *** *** *** " + arg);
		}
		// Arguments are logged at FINE before parsing.
		final Parametros parametros = new Parametros(args);
		final Main main = new Main(parametros);
		// isServidor selects server mode; otherwise a pending launcher swap is finished before
		// processa starts.
		if (parametros.isServidor()) {
			main.versiona();
		} else {
			main.complementaAtualizaLancador();
			main.processa();
		}
	}
}
