/*
 * Checks that PlainSvrLogImpl writes a start line and "category: message" lines to its file, and
 * that the path "false" turns logging off.
 */
package com.belnovia.radius.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PlainSvrLogImplTest {

	@Test
	public void writesLinesToItsFileOrNothingWhenFalse() throws Exception {
		File f = File.createTempFile("svrlog", ".log");
		f.deleteOnExit();
		PlainSvrLogImpl log = new PlainSvrLogImpl(f.getPath());
		log.open();
		log.write("Access", "bob accepted");
		log.close();
		assertEquals(Arrays.asList("AuthServer Server Started", "Access: bob accepted"), Files.readAllLines(f.toPath()));

		PlainSvrLogImpl off = new PlainSvrLogImpl("false");
		off.open();
		off.write("ignored");
		off.close();
		// No file named "false" may appear in the working directory.
		assertFalse(new File("false").exists());
	}
}
