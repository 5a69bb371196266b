/*
 * Checks that -servidor rewrites both lists named by -listaLinux and -listaWindows. An entry whose
 * file exists must get that file's MD5 as its sum, and an entry with a missing file must get a
 * fixed placeholder.
 */
package com.rendatix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.json.bind.JsonbBuilder;

import org.junit.jupiter.api.Test;

class MainServidorTest {
	@Test
	void carimbaOMd5DosModulosNasDuasListas() throws Exception {
		final Path pasta = Apoio.servidor();
		Files.writeString(pasta.resolve("tips_files/modulo.txt"), "modulo");
		final String entradas = "[{\"fonte\":\"https://tips.example/tips_files/modulo.txt\"},"
				+ "{\"fonte\":\"https://tips.example/tips_files/falta.txt\"}]";
		Files.writeString(pasta.resolve("tips_files/l.json"), entradas);
		Files.writeString(pasta.resolve("tips_files/w.json"), entradas);
		Main.main(new String[] {"-servidor", "-pastaServidor", pasta.toString(), "-listaLinux", "l.json", "-listaWindows", "w.json"});
		final StringBuilder md5 = new StringBuilder();
		// The expected sum joins Integer.toHexString of each digest byte taken as an int, the
		// exact form the lists must carry.
		for (final byte b : MessageDigest.getInstance("MD5").digest("modulo".getBytes())) {
			md5.append(Integer.toHexString(b));
		}
		for (final String lista : new String[] {"l.json", "w.json"}) {
			final Config[] configs = JsonbBuilder.create().fromJson(Files.readString(pasta.resolve("tips_files").resolve(lista)), Config[].class);
			assertEquals(md5.toString(), configs[0].getSum());
			assertEquals("XXXXXX", configs[1].getSum());
		}
	}
}
