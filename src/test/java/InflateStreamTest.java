/*
 * Checks InflateStream and Session against data built here: raw deflate output from
 * java.util.zip.Deflater, plain byte streams holding seven-bit encoded numbers, and index data
 * laid out as Session.start reads it. Helpers make seeded text, deflate it, inflate it in chunks
 * of a chosen size, and install an index in place of the jar resource, which the after-hook
 * removes. The last test drives two streams through one session.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Test;

public class InflateStreamTest {

	/**
	 * Seeded with n, so the same length always gives the same text.
	 */
	static byte[] text(int n) {
		StringBuilder b = new StringBuilder();
		Random random = new Random(n);
		while (b.length() < n) {
			b.append("word").append(random.nextInt(200)).append(random.nextBoolean() ? ' ' : '\n');
		}
		return b.substring(0, n).getBytes();
	}

	/**
	 * Raw deflate with no zlib header; the array is large enough for one deflate call to take all
	 * output.
	 */
	static byte[] deflate(byte[] data, int level) {
		Deflater deflater = new Deflater(level, true);
		deflater.setInput(data);
		deflater.finish();
		byte[] out = new byte[data.length * 2 + 64];
		return Arrays.copyOf(out, deflater.deflate(out));
	}

	static byte[] inflate(byte[] data, int step) {
		InflateStream in = new InflateStream(1);
		in.allocateWindow(0);
		in.setInput(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[step];
		for (int n; (n = in.read(b, 0, step)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	// index data in the format that Session.start reads
	static byte[] index(String[] names, byte[][] entries) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		for (String name : names) {
			new DataOutputStream(header).writeUTF(name);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(header.size());
		header.writeTo(out);
		out.writeShort(entries.length);
		// Offsets count from the end of the entry's own six-byte row: entries of 3, 5 and 4 bytes
		// get 2*6+0 = 12, 1*6+3 = 9 and 0*6+8 = 8.
		for (int i = 0, before = 0; i < entries.length; before += entries[i++].length) {
			out.writeInt((entries.length - 1 - i) * 6 + before);
			out.writeShort(entries[i].length);
		}
		for (byte[] entry : entries) {
			out.write(entry);
		}
		return bytes.toByteArray();
	}

	static Session start(String[] names, byte[][] entries) throws IOException {
		// indexData then returns this array instead of reading the jar.
		Session.index = index(names, entries);
		Session session = new Session(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		session.start();
		return session;
	}

	@After
	public void shippedIndex() {
		Session.index = null;
	}

	@Test
	public void inflatesStoredFixedAndDynamicBlocks() throws IOException {
		byte[] small = "a small text, a small text".getBytes();
		byte[] large = text(20000);
		// two symbols with one-bit codes, so that the last input byte holds several of them
		byte[] ab = new byte[451];
		Random random = new Random(1);
		for (int i = 0; i < ab.length; i++) {
			ab[i] = (byte) (random.nextInt(4) == 0 ? 'b' : 'a');
		}
		// Level 0 gives a stored block, the short text at level 9 a fixed one, and the longer ones
		// dynamic blocks, hence the expected types 0, 1, 2, 2.
		byte[][] blocks = {deflate(large, 0), deflate(small, 9), deflate(large, 9), deflate(ab, 9)};
		byte[][] plain = {large, small, large, ab};
		for (int i = 0; i < 4; i++) {
			// the first block's type sits in bits 1 and 2
			assertEquals(Math.min(i, 2), blocks[i][0] >> 1 & 3);
			assertArrayEquals(plain[i], inflate(blocks[i], 5));
			assertArrayEquals(plain[i], inflate(blocks[i], 32768));
		}
		// one byte at a time, then the end
		InflateStream in = new InflateStream(1);
		in.allocateWindow(0);
		in.setInput(blocks[1], 0, blocks[1].length);
		for (byte b : small) {
			assertEquals(b, in.read());
		}
		assertEquals(-1, in.read());
	}

	@Test
	public void corruptInflateInputThrows() {
		// a dynamic block whose first code length is the repeat code 16
		InflateStream first = new InflateStream(1);
		first.allocateWindow(0);
		first.setInput(new byte[] {0x05, 0x00, 0x02, 0x24}, 0, 4);
		// Both must fail on the first read with IOException, not return bytes or -1.
		assertThrows(IOException.class, () -> first.read());
		// a fixed block whose first symbol is length symbol 286
		InflateStream length = new InflateStream(1);
		length.allocateWindow(0);
		length.setInput(new byte[] {0x1B, 0x03}, 0, 2);
		assertThrows(IOException.class, () -> length.read());
	}

	@Test
	public void readsVariableLengthValues() throws IOException {
		byte[] data = {(byte) 0x81, 0x05, 0x7F, (byte) 0x82, 0x01, 0x41, (byte) 0x81, (byte) 0x80, 0x00, 1, 0, 7, 8};
		// the base stream hands out its last two bytes in two reads
		InflateStream in = new InflateStream(new SequenceInputStream(new ByteArrayInputStream(data, 0, 12), new ByteArrayInputStream(data, 12, 1)), 0);
		// The values match big-endian seven-bit groups with the high bit marking more to come:
		// 0x81 0x05 is 1*128+5 = 133, 0x82 0x01 is 257, and 0x81 0x80 0x00 is 128*128 = 16384.
		assertEquals(133, in.readInt());
		assertEquals(127, in.readShort());
		assertEquals(257, in.readUnsignedShort());
		assertEquals('A', in.readChar());
		assertEquals(16384, in.readInt());
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		byte[] rest = new byte[2];
		// The 7 comes from the first base stream and the 8 from the second, so readFully must keep
		// reading across them.
		in.readFully(rest);
		assertArrayEquals(new byte[] {7, 8}, rest);
		assertThrows(EOFException.class, () -> in.readInt());
	}

	@Test
	public void buffersAStreamAndEndsEveryTime() throws IOException {
		byte[] data = text(3000);
		InflateStream in = new InflateStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(in.read());
		// skip must report all 10 bytes, which the expected output then takes straight from data.
		assertEquals(10, in.skip(10));
		out.write(data, 1, 10);
		byte[] b = new byte[700];
		for (int n; (n = in.read(b, 0, b.length)) > 0;) {
			out.write(b, 0, n);
		}
		assertArrayEquals(data, out.toByteArray());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(b, 0, 5));
		assertEquals(0, in.skipBytes(3));
		assertEquals(-1, in.read());
	}

	@Test
	public void readsOneEntryOfTheIndex() throws IOException {
		start(new String[] {"a", "b", "c"}, new byte[][] {{1, 2, 3}, {10, 11, 12, 13, 14}, {20, 21, 22, 23}});
		for (int index : new int[] {1, 0x8001}) {
			InflateStream entry = InflateStream.open(index);
			byte[] b = new byte[10];
			assertEquals(5, entry.read(b, 0, 10));
			assertArrayEquals(new byte[] {10, 11, 12, 13, 14}, Arrays.copyOf(b, 5));
			assertEquals(-1, entry.read(b, 0, 10));
		}
		InflateStream entry = InflateStream.open(1);
		assertEquals(3, entry.skipEntry(3));
		assertEquals(13, entry.readEntryByte());
		// Short and int reads give -1 with one byte left, yet the 14 is read afterwards, so they
		// leave it in place.
		assertEquals(-1, entry.readEntryShort());
		assertEquals(-1, entry.readInt());
		assertEquals(14, entry.read());
		assertEquals(-1, entry.read());
		assertEquals(-1, entry.readEntryByte());
	}

	@Test
	public void readsWhatTheSessionDelivers() throws IOException {
		byte[] first = text(5000);
		byte[] second = "the second entry".getBytes();
		Session session = start(new String[] {"first", "second"}, new byte[][] {deflate(first, 9), deflate(second, 9)});
		Object[] cache = new Object[100];
		Hashtable attrs = new Hashtable();
		cache[9] = attrs;
		cache[53] = "before";
		InflateStream in = new InflateStream(cache, new int[50], 0);
		InflateStream other = new InflateStream(new Object[100], new int[50], 1);
		// takeAttrs hands out what slot 9 of the cache holds and empties that slot.
		assertSame(attrs, in.takeAttrs(false));
		assertNull(cache[9]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(in.read());
		assertTrue(in.isReady());
		assertSame(session, in.getSessionInfo());
		// other reads the second entry through the same session while in is mid-entry, and its
		// next byte is 'h', so each stream keeps its own inflater pair.
		assertEquals('t', other.read());
		byte[] b = new byte[300];
		for (int n; (n = in.read(b, 0, b.length)) > 0;) {
			out.write(b, 0, n);
			assertTrue(in.hasPending());
		}
		assertArrayEquals(first, out.toByteArray());
		assertTrue(in.isDone());
		assertEquals(-1, in.read());
		assertEquals('h', other.read());
		other.close();
		assertTrue(other.isCleared());
		// in.hasPending turns false only once other is closed, so it looks beyond in itself.
		assertFalse(in.hasPending());

		// openUrl reopens in on a named entry and clears done; after the four calls slot 53 holds
		// the last url asked for and its starting value sits in slot 90.
		assertTrue(in.openUrl("second"));
		assertFalse(in.isDone());
		assertEquals(second.length, in.read(b, 0, b.length));
		assertArrayEquals(second, Arrays.copyOf(b, second.length));
		assertTrue(in.openUrl("first"));
		assertTrue(in.openUrl("none"));
		assertFalse(in.openUrl("second"));
		assertEquals("before", cache[90]);
		assertEquals("none", cache[53]);
		// After openUrl returned false, read throws IOException and in stays pending until
		// setClosed makes read return -1.
		assertThrows(IOException.class, () -> in.read());
		assertTrue(in.hasPending());
		in.setClosed();
		assertEquals(-1, in.read());
		in.close();
		assertTrue(in.isCleared());
		assertFalse(session.hasPending());
	}
}
