/*
 * Checks NativeFileInputStream on a ten-byte file opened through NativeCore.openFile. It covers
 * single-byte, whole-array and offset reads, skip, available and a rejected out-of-range slice. A
 * second close must not close the native handle again. After close, each read method must throw
 * IOException with STREAM_CLOSED_ERROR.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFileInputStreamTest {
	@Test
	public void readsTheFileNativeHoldsOpenUntilClosed() throws IOException {
		NativeCore.reset();
		File file = File.createTempFile("native", ".bin");
		Files.write(file.toPath(), "0123456789".getBytes());
		NativeFileInputStream in = new NativeFileInputStream(NativeCore.openFile(file));

		assertEquals('0', in.read());
		byte[] three = new byte[3];
		assertEquals(3, in.read(three));
		assertEquals("123", new String(three));
		byte[] b = new byte[4];
		assertEquals(2, in.read(b, 1, 2));
		assertEquals("45", new String(b, 1, 2));
		assertEquals(2, in.skip(2));
		// After 1 + 3 + 2 bytes read and 2 skipped, 8 of the 10 are consumed, so 2 remain.
		assertEquals(2, in.available());
		try {
			// Offset 3 plus length 2 runs past the end of the four-byte buffer.
			in.read(b, 3, 2);
			fail("read past the buffer");
		} catch (IndexOutOfBoundsException expected) {
		}

		in.close();
		in.close();
		assertEquals(1, NativeCore.calls("NativeClose").size());
		for (ThrowingRead read : new ThrowingRead[] {in::read, () -> in.read(b), () -> in.read(b, 0, 1),
				() -> (int) in.skip(1), in::available}) {
			try {
				read.run();
				fail("read after close");
			} catch (IOException e) {
				assertEquals(NativeFileInputStream.STREAM_CLOSED_ERROR, e.getMessage());
			}
		}
	}

	interface ThrowingRead {
		int run() throws IOException;
	}
}
