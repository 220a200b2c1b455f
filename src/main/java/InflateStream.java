/*
 * Puts several input sources behind one InputStream and DataInput, chosen by the mode set in the
 * constructor; read, read(byte[],int,int) and close branch on that mode. Fields change meaning
 * with the mode: pos and end are entry bounds for index entries, buffer fill and read index for
 * the buffered wrapper, and window size and block state for the deflate decoder. A deflate stream
 * needs setWindow or allocateWindow before reading, compressed bytes through setInput, and a host
 * bound with bind so nextByte can pump more input. The asynchronous mode hands its target buffer
 * to a Session and waits for complete.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Multi-purpose input stream. The mode selects the source:
 * 3 = variable-length encoded data from a base stream,
 * 2 = data delivered asynchronously by a session,
 * 1 = raw deflate decoder,
 * -1 = buffered wrapper around a stream,
 * 0 = a bounded entry inside the index data.
 */
public final class InflateStream extends InputStream implements DataInput {
	
	public InputStream source;
	public byte[] oneByte;
	public Session host;
	public Object[] cache;
	public byte[] window;
	public int winPos;
	public int copyPos;
	public int winLimit;
	public int copyLen;
	public int streamPos;
	public DataInputStream dataStream;
	public int blockFlag;
	public int inputLimit;
	public int mode;
	public int bitBuf;
	public int bitCount;
	public static int[] lengthBase = new int[29];
	public static int[] distBase = new int[30];
	public short[] litLenTree;
	public short[] distTree;
	public byte[] codeLens;
	public boolean hasError;
	public boolean closed;
	public int inputPos;
	public InputStream baseStream;
	public InflateStream next;
	public int[] flags;
	public Hashtable attrs;
	public long startTime;
	public int pos;
	public int end;

	/**
	 * readByte, readInt, readChar and readShort pull from baseStream, the last three as 7-bit
	 * variable-length integers.
	 */
	public InflateStream(InputStream stream, int kind) {
		this.mode = 3;
		this.baseStream = stream;
	}

	public InflateStream() {
	}

	/**
	 * pos is the buffer fill count and end the read index; both start at zero, so the first read
	 * refills.
	 */
	public InflateStream(InputStream source) {
		mode = -1;
		this.source = source;
		window = new byte[1024];
	}

	/**
	 * end = 6 makes the decode loop read a block header first. A full tree of n leaves takes
	 * 2(n-1) slots: 574 for 288 literal/length symbols, 62 for 32 distance symbols.
	 */
	public InflateStream(int kind) {
		mode = 1;
		end = 6;
		litLenTree = new short[574];
		distTree = new short[62];
		codeLens = new byte[288];
	}

	/**
	 * flags[46] is the done marker shared with markDone and isDone, and the attribute table moves
	 * out of cache slot 9 into attrs.
	 */
	public InflateStream(Object[] cache, int[] flags, int count) {
		mode = 2;
		oneByte = new byte[1];
		this.cache = cache;
		this.flags = flags;
		this.copyLen = count;
		flags[46] = 0;
		attrs = (Hashtable) cache[9];
		cache[9] = null;
	}

	/**
	 * Skips the header (a short length plus that many bytes) and a second short, then (entry+1)*6
	 * table bytes plus the entry's offset; for entry 2 that is 18 + offset. The stream then reads
	 * only that entry, with pos 0 and end its length.
	 */
	public static InflateStream open(int index) throws IOException {
		InflateStream stream = new InflateStream();
		int entry = index & 0x7FFF;
		stream.dataStream = new DataInputStream(new ByteArrayInputStream(Session.indexData()));

		Session current = Session.current();
		short headerLen = stream.dataStream.readShort();
		Session.skip(stream.dataStream, headerLen);
		stream.dataStream.readShort();
		int tableLen = entry * 6 + 6;
		int offset = current.entryOffset(entry);
		stream.end = current.entryLength(entry);
		Session.skip(stream.dataStream, offset + tableLen);
		return stream;
	}

	// reads one byte from the base stream, failing at its end
	private int readRaw() throws IOException {
		int val;
		if ((val = baseStream.read()) == -1) {
			throw new EOFException();
		}
		return val;
	}

	// big-endian variable-length integer, 7 bits per byte
	private int readVarInt() throws IOException {
		int val;
		// Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133.
		int result = (val = readRaw()) & 0x7F;
		while ((val & 0x80) != 0) {
			result <<= 7;
			val = readRaw();
			result |= val & 0x7F;
		}
		return result;
	}

	public final boolean isCleared() {
		return cache == null;
	}

	public final int readEntryByte() throws IOException {
		// Entry reads return -1 instead of reading past end; pos counts the entry bytes already
		// used.
		if (pos == end) {
			return -1;
		}
		pos++;
		return dataStream.readByte();
	}

	public final int readEntryShort() throws IOException {
		if (pos + 2 > end) {
			return -1;
		}
		pos += 2;
		return dataStream.readShort();
	}

	/**
	 * For deflate mode oneByte becomes the input buffer, which nextByte uses from inputPos up to
	 * inputLimit.
	 */
	public final void setInput(byte[] input, int offset, int len) {
		this.oneByte = input;
		this.inputPos = offset;
		inputLimit = offset + len;
	}

	public final int skipEntry(int count) throws IOException {
		// Clamped to what is left of the entry, so the return value can be less than count.
		int skipped = Math.min(count, end - pos);
		Session.skip(dataStream, skipped);
		pos += skipped;
		return skipped;
	}

	/**
	 * 32 KiB is the largest back-reference distance deflate allows.
	 */
	public final void allocateWindow(int hint) {
		setWindow(new byte[32768]);
	}

	public final void setWindow(byte[] window) {
		this.window = window;
		// pos is the window size, which wraps copy positions and limits distances in decodeBlock.
		pos = window.length;
		// the deflate base tables are filled once
		if (distBase[0] == 0) {
			distBase[0] = 1;
			distBase[1] = 2;
			for (int i = 1; i < 29; i++) {
				distBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
			}
			int base = 3;
			for (int i = 0; i < 28; i++) {
				lengthBase[i] = base;
				base += i < 8 ? 1 : 1 << (i - 4 >> 2);
			}
			lengthBase[28] = 258;
		}
	}

	private int nextByte() throws IOException {
		// Loops on host.pump until input is available, so a host must be bound; streamPos counts
		// input bytes used.
		while (inputPos >= inputLimit) {
			host.pump(true);
		}

		streamPos++;
		return oneByte[inputPos++] & 0xFF;
	}

	private int readBits(int count) throws IOException {
		// Bits come least significant first: with bitBuf 0b101, readBits(2) gives 1.
		int result = 0;
		for (int i = 0; i < count; i++) {
			if (bitCount == 0) {
				bitBuf = nextByte();
				bitCount = 8;
			}

			result |= (bitBuf & 1) << i;
			bitBuf >>>= 1;
			bitCount--;
		}
		return result;
	}

	// builds a binary decoding tree; leaves are marked with the high bit
	private static void buildHuffman(byte[] lengths, int count, short[] tree) {
		int lastPair = 0, code = 0, maxBits = 16;

		for (int i = 0; i < tree.length; i++) {
			tree[i] = 0;
		}

		// Canonical codes: symbols get codes in order of length, then symbol number, and code
		// doubles for each longer length. Symbols of length 0 get no code. Entries tree[k] and
		// tree[k+1] are the 0 and 1 children; a positive entry points to the next pair.
		for (int bits = 1; bits <= maxBits; bits++) {
			for (short n = 0; n < count; n++) {
				if (lengths[n] != bits) {
					continue;
				}

				int node = 0;
				for (int p = bits - 1; p >= 0; p--) {
					if ((code & (1 << p)) != 0) {
						node++;
					}

					// At the last bit, node is already the leaf slot.
					if (p == 0) {
						break;
					}

					if (tree[node] == 0) {
						if (lastPair + 3 > tree.length) {
							throw rethrow(new IOException());
						}
						tree[node] = (short) (lastPair += 2);
					} else if (tree[node] < 0) {
						throw rethrow(new IOException());
					}
					node = tree[node];
				}

				// A code that is already taken means the lengths are over-subscribed.
				if (tree[node] != 0) {
					throw rethrow(new IOException());
				}
				tree[node] = (short) (n | 0x8000);
				code++;
			}
			code <<= 1;
		}
	}

	private int decodeSymbol(short[] tree) throws IOException {
		short node = 0;
		// Walks one bit at a time until it reaches a negative (leaf) entry; the mask strips the
		// leaf mark.
		while (node >= 0) {
			if (bitCount == 0) {
				bitBuf = nextByte();
				bitCount = 8;
			}

			node = tree[node + (bitBuf & 1)];
			bitBuf >>>= 1;
			bitCount--;
		}
		return node & 0x0FFF;
	}

	private byte[] readCodeLengths(short[] tree, int count) throws IOException {
		int i = 0;
		byte[] codeLengths = new byte[count];

		while (i < count) {
			int sym = decodeSymbol(tree);

			if (sym < 16) {
				codeLengths[i++] = (byte) sym;
				continue;
			}

			if (sym == 16 && i == 0) {
				throw new IOException();
			}

			// Symbol 16 repeats the previous length 3 to 6 times (2 bits), 17 writes 3 to 10 zeros
			// (3 bits), and 18 writes 11 to 138 zeros (7 bits).
			int run = readBits(sym == 18 ? 7 : sym - 14);
			run += 3;
			if (sym == 18) {
				run += 8;
			}

			if (run > count - i) {
				throw new IOException();
			}

			byte val = sym > 16 ? 0 : codeLengths[i - 1];
			while (run-- > 0) {
				codeLengths[i++] = val;
			}
		}

		return codeLengths;
	}

	private boolean copyRun() {
		// Copies byte by byte so overlapping copies (distance below length) repeat fresh output.
		// It stops once the output limit is reached, and what is left in copyLen goes on at the
		// next call.
		while (copyLen-- > 0) {
			window[winPos++] = window[copyPos++];
			if (copyPos == pos) {
				copyPos = 0;
			}

			if (winLimit == winPos) {
				return true;
			}
		}
		return false;
	}

	private boolean decodeBlock() throws IOException {
		// A copy cut short by the last read is finished first. Returns true when the output limit
		// is reached and false at the end-of-block symbol.
		if (copyLen > 0) {
			if (copyRun()) {
				return true;
			}
		}
		while (true) {
			int sym = decodeSymbol(litLenTree);

			if (sym == 256) {
				// end of block
				break;
			} else if (sym > 256) {

				// copy a sequence from the window.
				int lengthCode = sym - 257;
				if (lengthCode >= lengthBase.length) {
					throw new IOException();
				}
				copyLen = lengthBase[lengthCode];
				// Length codes 0 to 7 and 28 take no extra bits; symbol 266 (code 9) is base 13
				// plus one bit.
				if (lengthCode > 7 && lengthCode != 28) {
					copyLen += readBits((lengthCode >> 2) - 1);
				}

				int distSym = decodeSymbol(distTree);
				if (distSym >= distBase.length) {
					throw new IOException();
				}
				int dist = distBase[distSym];
				// Distance symbol 4 is base 5 plus one bit.
				if (distSym > 3) {
					dist += readBits((distSym >> 1) - 1);
				}
				if (dist > pos) {
					throw new IOException();
				}

				copyPos = winPos - dist;
				// Wraps behind the window start: winPos 10 and dist 20 in a 32768 window give
				// copyPos 32758.
				if (copyPos < 0) {
					copyPos = pos + copyPos;
				}

				if (copyRun()) {
					return true;
				}
			} else {
				window[winPos++] = (byte) sym;
			}

			if (winLimit == winPos) {
				return true;
			}
		}
		return false;
	}
	
	public final boolean openUrl(String url) {
		// winLimit counts the accepted URLs here, so at most three calls succeed. The first call
		// saves cache[53] in cache[90] before it is replaced, and the resolved value goes into
		// copyLen, where the constructor put count.
		if (winLimit >= 3) {
			return false;
		}
		
		winLimit++;
		copyLen = Session.resolve(url, null);
		unbind();
		if (winLimit == 1) {
			cache[90] = cache[53];
		}
		cache[53] = url;
		flags[46] = 0;
		return true;
	}

	public final void markStart() {
		startTime = System.currentTimeMillis();
	}

	public final Session getSessionInfo() {
		return host.owner;
	}

	public final int elapsedMs() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public final boolean hasPending() {
		return host.hasPending();
	}

	public final boolean readBoolean() throws IOException {
		return readRaw() != 0;
	}

	public final byte readByte() throws IOException {
		return (byte) readRaw();
	}

	public final char readChar() throws IOException {
		return (char) readVarInt();
	}

	public final void readFully(byte[] out) throws IOException {
		readFully(out, 0, out.length);
	}

	public final void readFully(byte[] result, int offset, int len) throws IOException {
		// Reads may come short; only the end of the base stream throws EOFException.
		for (int n; len > 0; offset += n, len -= n) {
			if ((n = baseStream.read(result, offset, len)) < 0) {
				throw new EOFException();
			}
		}
	}

	public final void bind(Session host, int bits) {
		this.host = host;
		this.bitCount = bits;
	}

	public final void unbind() {
		this.host = null;
	}

	public final InflateStream removeChild(InflateStream child) {
		// Returns the new head: the rest of the list when the head is removed, otherwise this. An
		// absent child leaves the list as it was.
		if (child == this) {
			InflateStream rest = this.next;
			this.next = null;
			return rest;
		} else {
			InflateStream node = this;

			while (node.next != null) {
				if (node.next == child) {
					node.next = child.next;
					child.next = null;
					break;
				}

				node = node.next;
			}

			return this;
		}
	}

	public final Hashtable takeAttrs(boolean clear) {
		Hashtable result = this.attrs;
		if (clear) {
			this.attrs = null;
		}

		return result;
	}

	public final void markDone() {
		this.flags[46] = 1;
	}

	public final void clear() {
		this.cache = null;
		this.flags = null;
	}

	public final boolean isDone() {
		return this.flags[46] != 0;
	}

	// called when the asynchronous data has arrived
	public final synchronized void complete(int result) {
		this.blockFlag = result;
		codeLens = null;
		notifyAll();
	}

	public final void setClosed() {
		this.closed = true;
		Session.wake(this);
	}

	public final void setError(int code) {
		// inputLimit holds the error code; if setClosed was also called, read reports end of
		// stream instead of throwing.
		this.hasError = true;
		this.inputLimit = code;
		Session.wake(this);
	}

	public final void addOffset(int count) {
		this.streamPos += count;
	}
	
	public final short readShort() throws IOException {
		return (short) readVarInt();
	}

	public final String readUTF() {
		return null;
	}

	public final String readLine() {
		return null;
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public final int readUnsignedByte() throws IOException {
		return readRaw();
	}

	public final int readUnsignedShort() throws IOException {
		return readVarInt();
	}

	public final boolean isReady() {
		return this.host != null && this.host.ready;
	}

	public final int skipBytes(int n) throws IOException {
		return (int) skip(n);
	}

	public final int read() throws IOException {
		if (mode == 3) {
			return this.baseStream.read();
		}

		switch (mode) {
		case 2:
			if (read(oneByte, 0, 1) < 0) {
				return -1;
			}
			return oneByte[0] & 0xFF;

		case 1:
			// Decodes one byte into the window with no output array, then returns that byte.
			if (this.read(null, 0, 1) < 1) {
				return -1;
			}
			return window[winPos - 1] & 0xFF;

		case -1:
			// Refills when the read index reaches the fill count.
			if (end == pos) {
				pos = source.read(window);
				if (pos < 0) {
					// The buffer stays empty, so each later read asks the source again.
					pos = end;
					return -1;
				}
				end = 0;
			}
			return window[end++] & 0xFF;

		default:
			int val;
			if (pos == end || (val = dataStream.read()) < 0) {
				return -1;
			}
			pos++;
			return val;

		}
	}

	@Override
	public final void close() {
		try {
			if (mode == 3) {
				baseStream.close();
				return;
			}

			switch (mode) {
			case 1:
				super.close();
				break;

			case -1:
				source.close();
				break;

			case 2:
				Session.release(this, false);
				break;

			default:
				dataStream.close();
				dataStream = null;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public final int read(byte[] out, int offset, int len) {
		try {
			if (mode == 3) {
				return super.read(out, offset, len);
			}

			switch (mode) {
			case 2:
				// The target buffer, offset and length are parked in codeLens, inputPos and
				// blockFlag for the session. Each round the host may process the request, then the
				// thread waits up to 1000 ms.
				inputPos = offset;
				blockFlag = len;
				codeLens = out;
				Session.wake(this);

				// wait until the session has delivered the data
				while (true) {
					if (hasError) {
						if (closed) {
							return -1;
						}
						throw new IOException();
					}

					Session current = host;
					if (current != null) {
						current.process(this);
					}

					if (codeLens == null) {
						if (blockFlag != 0) {
							return blockFlag;
						}
						return read(out, offset, len);
					}

					Session.waitOn(this, 1000);
				}

			case 1:
				// streamPos counts input used by this call alone. The window is circular: output
				// starts again at 0 once it is full. A read stops at the window end, so it may
				// return fewer bytes than asked.
				streamPos = 0;
				if (winPos == pos) {
					winPos = 0;
				}

				int windowAvail = pos - winPos;
				int readLen = len < windowAvail ? len : windowAvail;
				winLimit = winPos + readLen;
				int windowStart = winPos;

				break_block:
				// Bits left from the last input byte may still hold symbols.
				while (winLimit != winPos && (inputPos < inputLimit || bitCount > 0)) {
					// end holds the block state: 0 stored, 1 fixed, 2 dynamic (the raw header
					// types), then 3, 4, 5 to go on with them, 6 a header is due, 7 done. Each
					// setup case falls through into its continuing case.
					switch (end) {
					case 0:
						// stored block: length and its complement
						bitCount = 0;
						copyLen = readBits(16);
						readBits(16);
						end = 3;

					case 3:
						while (copyLen > 0) {
							copyLen--;
							window[winPos++] = (byte) nextByte();

							if (winLimit == winPos) {
								break break_block;
							}
						}
						break;

					case 1:
						// fixed Huffman codes
						for (int i = 0; i < 144; i++) {
							codeLens[i] = 8;
						}
						for (int i = 144; i < 256; i++) {
							codeLens[i] = 9;
						}
						for (int i = 256; i < 280; i++) {
							codeLens[i] = 7;
						}
						for (int i = 280; i < 288; i++) {
							codeLens[i] = 8;
						}
						buildHuffman(codeLens, 288, litLenTree);

						for (int i = 0; i < 32; i++) {
							codeLens[i] = 5;
						}
						buildHuffman(codeLens, 32, distTree);
						end = 4;

					case 4:
						if (decodeBlock()) {
							break break_block;
						}
						break;

					case 2:
						// dynamic Huffman codes
						int litLenCount = 257 + readBits(5);
						int distCount = 1 + readBits(5);
						int codeLenCount = 4 + readBits(4);

						// Maps to the deflate order 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12,
						// 3, 13, 2, 14, 1, 15: i = 5 gives 7 and i = 18 gives 15.
						for (int i = 0; i < 19; i++) {
							int codeIdx;
							if (i < 3) {
								codeIdx = i + 16;
							} else if (i == 3) {
								codeIdx = 0;
							} else if ((i & 0x1) == 1) {
								codeIdx = 7 - (i - 5 >>> 1);
							} else {
								codeIdx = 8 + (i - 4 >>> 1);
							}

							codeLens[codeIdx] = i < codeLenCount ? (byte) readBits(3) : 0;
						}

						short[] codeLenTree = new short[36];
						buildHuffman(codeLens, 19, codeLenTree);

						byte[] litLenLengths = readCodeLengths(codeLenTree, litLenCount);
						buildHuffman(litLenLengths, litLenCount, litLenTree);
						byte[] distLengths = readCodeLengths(codeLenTree, distCount);
						buildHuffman(distLengths, distCount, distTree);
						end = 5;

					case 5:
						if (decodeBlock()) {
							break break_block;
						}
						break;

					case 7:
						return 0;

					default:
						break;
					}

					// After the final block, state 7 makes every later read return 0.
					if (blockFlag == 1) {
						end = 7;
						break;
					}

					// next block header: final flag and block type
					blockFlag = readBits(1);
					end = readBits(2);
				}

				// A null output is the single-byte read, which takes the byte from the window.
				if (out != null) {
					System.arraycopy(window, windowStart, out, offset, winPos - windowStart);
				}
				return winPos - windowStart;

			case -1:
				if (out == null) {
					throw new NullPointerException();
				}

				if (offset >= 0 && len >= 0 && offset + len <= out.length) {
					if (len == 0) {
						return 0;
					}

					int total = 0;
					// With the buffer empty, read() refills it and supplies the first byte. The
					// rest is copied from what is buffered, without a second read from the source.
					if (end == pos) {
						int val;
						if ((val = read()) < 0) {
							return -1;
						}
						out[offset++] = (byte) val;
						len--;
						total++;
					}

					int avail = pos - end < len ? pos - end : len;
					if (avail > 0) {
						System.arraycopy(window, end, out, offset, avail);
						end += avail;
						total += avail;
					}
					return total;
				}

				throw new IndexOutOfBoundsException();

			default:
				// Entry mode, clamped to the bytes left in the entry.
				if (pos == end && len > 0) {
					return -1;
				}
				len = Math.min(len, end - pos);
				len = dataStream.read(out, offset, len);
				pos += len;
				return len;

			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final long readLong() throws IOException {
		// The variable-length mode has no long form and returns -1, as does an entry with fewer
		// than 8 bytes left.
		if (this.mode == 3) {
			return -1;
		} else {
			if (this.pos + 8 > this.end) {
				return -1;
			} else {
				this.pos += 8;
				return this.dataStream.readLong();
			}
		}
	}

	public final int readInt() throws IOException {
		if (this.mode == 3) {
			return this.readVarInt();
		} else {
			if (this.pos + 4 > this.end) {
				return -1;
			} else {
				this.pos += 4;
				return this.dataStream.readInt();
			}
		}
	}

	// passes checked exceptions through methods that do not declare them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
