// Stand-in for the update server tips.example and its monitor, which can't be had here; not the real servers.
// Serves FOLDER over HTTPS as -servidor lays it out (tips_files/ with the lists and modules), 404 for a missing file,
// and answers /porta?uuid=... with a port that is free on this machine at that moment.
// Run: java stubs/ServidorTips.java FOLDER [PORT], default port 443, with the key store in
// javax.net.ssl.keyStore / javax.net.ssl.keyStorePassword (see README).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.net.ssl.SSLContext;

public class ServidorTips {
	public static void main(final String[] args) throws Exception {
		final Path pasta = Path.of(args[0]);
		final int porta = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		final HttpsServer servidor = HttpsServer.create(new InetSocketAddress(porta), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		servidor.createContext("/", troca -> {
			final String caminho = troca.getRequestURI().getPath();
			final Path arquivo = pasta.resolve(caminho.substring(1));
			byte[] corpo = new byte[0];
			int codigo = 404;
			if (caminho.equals("/porta")) {
				try (ServerSocket livre = new ServerSocket(0)) {
					corpo = String.valueOf(livre.getLocalPort()).getBytes();
				}
				codigo = 200;
			} else if (Files.isRegularFile(arquivo)) {
				corpo = Files.readAllBytes(arquivo);
				codigo = 200;
			}
			System.out.println(codigo + " " + troca.getRequestURI());
			troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		servidor.start();
	}
}
