/*
 * Runs the built jar as a user would, from a tips folder under a temporary home, against the local
 * HTTPS server. The server gets the jar, a script and an unchanged file, and -servidor stamps
 * their sums; old or equal local copies are placed next to them. The test then checks that the jar
 * and the script are replaced, the script ran with its placeholders expanded, the unchanged file
 * was not rewritten, and the launcher entry was started with the original options.
 */
package com.rendatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * target/Tips.jar como o usuario o roda, a partir de ~/tips, contra o substituto do servidor
 */
class LancadorIT {
	@Test
	void atualizaOsModulosEOLancadorERodaOPrograma(@TempDir final Path home) throws Exception {
		final Path servidor = Apoio.servidor().resolve("tips_files");
		final Path tips = Files.createDirectories(home.resolve("tips"));
		final Path jar = Path.of("target", "Tips.jar").toAbsolutePath();
		Files.copy(jar, servidor.resolve("Tips.jar"));
		Files.writeString(servidor.resolve("escreve.sh"), "echo \"$@\" > saida.txt");
		Files.writeString(servidor.resolve("igual.txt"), "igual");
		Files.writeString(tips.resolve("Tips.jar"), "velho");
		Files.writeString(tips.resolve("escreve.sh"), "velho");
		Files.writeString(tips.resolve("igual.txt"), "igual");
		// Wrapper script that records its arguments and then execs java, so the test can see what
		// the new launcher received.
		final Path java = Files.writeString(tips.resolve("java.sh"), "#!/bin/sh\necho \"$@\" > argumentos.txt\nexec java \"$@\"");
		java.toFile().setExecutable(true);
		final FileTime antes = FileTime.fromMillis(0L);
		// The modification time is set to the epoch as a marker; downloading the file again would
		// change it.
		Files.setLastModifiedTime(tips.resolve("igual.txt"), antes);
		Files.writeString(servidor.resolve("linux.json"), "[" + entrada("Tips.jar", "\"lancador\":true,\"comando\":\"" + java + "\"")
				+ "," + entrada("escreve.sh", "\"comando\":\"sh %h/tips/escreve.sh %h %u %l %r\",\"ambiente\":\"%h/tips\"")
				+ "," + entrada("igual.txt", "\"lancador\":false") + "]");
		Main.main(new String[] {"-servidor", "-pastaServidor", servidor.getParent().toString()});

		// -noProxy is given to the old launcher, and the last assertion expects it at the end of
		// the new launcher's arguments.
		final ProcessBuilder builder = new ProcessBuilder("java", "-jar", jar.toString(), "-noProxy").directory(tips.toFile()).redirectErrorStream(true);
		builder.environment().put("JAVA_TOOL_OPTIONS", Apoio.opcoes() + " -Duser.home=" + home);
		final Process lancador = builder.start();
		// A saida so fecha quando o lancador novo e os programas terminaram
		assertTimeoutPreemptively(Duration.ofMinutes(2), () -> lancador.getInputStream().transferTo(System.out));
		assertEquals(0, lancador.waitFor());
		assertEquals(-1L, Files.mismatch(jar, tips.resolve("Tips.jar")));
		// The placeholders must give the home path, a 36-character hex-and-dash value and two
		// numbers, in that order.
		assertTrue(Files.readString(tips.resolve("saida.txt")).matches(home + " [0-9a-f-]{36} \\d+ \\d+\n"));
		assertEquals(antes, Files.getLastModifiedTime(tips.resolve("igual.txt")));
		// O lancador novo recebe as opcoes do antigo
		assertTrue(Files.readString(tips.resolve("argumentos.txt")).endsWith(" -noProxy\n"));
	}

	private static String entrada(final String nome, final String resto) {
		// %1$s repeats the name in both source and target, and %%h leaves a literal %h for the
		// launcher to expand.
		return String.format("{\"titulo\":\"%s\",\"fonte\":\"https://tips.example/tips_files/%1$s\","
				+ "\"destino\":\"%%h/tips/%1$s\",\"download\":true,%s}", nome, resto);
	}
}
