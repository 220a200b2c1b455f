/*
 * Loads a packed index of named entries from the jar once, parses it into the session that becomes
 * current, and serves inflated entry bytes to InflateStream objects. Streams sit in a list headed
 * by streams, and each gets an inflater and entry-reader pair in readers on its first request.
 * process loads that pair into the inflater and input fields and lets pump feed the inflater in
 * 512-byte pieces until it yields bytes or the entry ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A browsing session: it reads the index data, and delivers its entries, inflated, to the
 * streams that read through it.
 */
public class Session {

	public static Session defaultSession;
	public static int startId;
	// the index data; loaded from the jar on first use
	static byte[] index;
	private static Session current;

	public int[] values;
	public Session owner;
	public boolean ready;
	// entry names, and per entry its offset and length
	public String[] names;
	public int[] table;
	// the streams of this session, linked through next
	public InflateStream streams;
	// per stream its inflater and the entry reader that feeds it
	public Hashtable readers = new Hashtable();
	/**
	 * Set by process on each call and read by pump, so pump relies on process having loaded them
	 * first.
	 */
	public InflateStream inflater;
	public InflateStream input;
	public byte[] buffer = new byte[512];

	public Session(int id, int a, int b, int c, int d, int e, int f, int g, int h, int i, int j,
			int k, int l, int m, int n) {
		values = new int[] {id, a, b, c, d, e, f, g, h, i, j, k, l, m, n};
		owner = this;
	}

	/**
	 * Needs defaultSession set: the other eleven values are copied from it, and it becomes owner.
	 */
	public Session(int id, int a, int b, int c) {
		values = (int[]) defaultSession.values.clone();
		values[0] = id;
		values[1] = a;
		values[2] = b;
		values[3] = c;
		owner = defaultSession;
	}

	public static Session current() {
		return current;
	}

	/**
	 * The bytes are cached in the static index, so later calls, or a test that sets index first,
	 * never touch the jar.
	 */
	public static byte[] indexData() throws IOException {
		if (index == null) {
			InputStream in = Session.class.getResourceAsStream("/index.dat");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;) {
				out.write(chunk, 0, n);
			}
			in.close();
			index = out.toByteArray();
		}
		return index;
	}

	/**
	 * Layout: a short header length, a header of writeUTF names, a short entry count, then per
	 * entry an int offset and an unsigned short length. The header is skipped to read the table
	 * and then reread from offset 2, so the table's count decides how many names are read. current
	 * and ready change only when parsing succeeds.
	 */
	public void start() {
		try {
			byte[] data = indexData();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int headerLen = in.readShort();
			skip(in, headerLen);
			table = new int[in.readShort() * 2];
			for (int i = 0; i < table.length;) {
				table[i++] = in.readInt();
				table[i++] = in.readUnsignedShort();
			}
			names = new String[table.length / 2];
			in = new DataInputStream(new ByteArrayInputStream(data, 2, headerLen));
			for (int i = 0; i < names.length; i++) {
				names[i] = in.readUTF();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
		current = this;
		ready = true;
	}

	/**
	 * Entry e uses table[2e] for its offset and table[2e + 1] for its length, so entry 1 uses
	 * slots 2 and 3.
	 */
	public int entryOffset(int entry) {
		return table[entry * 2];
	}

	public int entryLength(int entry) {
		return table[entry * 2 + 1];
	}

	public static void skip(InputStream in, int n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				// skip may stop short anywhere; only read tells the end
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
	 * Exact-match linear search, first match winning; needs a started current session.
	 */
	public static int resolve(String url, Object x) {
		String[] names = current.names;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(url)) {
				return i;
			}
		}
		return -1;
	}

	// answers the stream's pending request with the next inflated bytes of its entry
	public synchronized void process(InflateStream stream) throws IOException {
		if (stream.codeLens == null) {
			return;
		}
		// Only the low 15 bits pick the entry, so 0x8001 is checked as entry 1; anything at or
		// past names.length fails.
		if ((stream.copyLen & 0x7FFF) >= names.length) {
			// not found, as HTTP says it
			stream.setError(404);
			return;
		}
		InflateStream[] reader = (InflateStream[]) readers.get(stream);
		// Made once per stream and then reused, so the inflater keeps its state between requests;
		// wake and release remove the pair.
		if (reader == null) {
			reader = new InflateStream[] {new InflateStream(0), InflateStream.open(stream.copyLen)};
			reader[0].bind(this, 0);
			reader[0].allocateWindow(0);
			readers.put(stream, reader);
		}
		inflater = reader[0];
		input = reader[1];
		int n;
		// 0 comes when the input ran out between blocks, or after the final block (state 7)
		while ((n = inflater.read(stream.codeLens, stream.inputPos, stream.blockFlag)) == 0
				&& inflater.end != 7 && pump(false)) {
		}
		if (n > 0) {
			stream.addOffset(n);
			stream.complete(n);
		} else {
			stream.markDone();
			stream.complete(-1);
		}
	}

	// hands the inflater the next bytes of its entry; false, or EOFException when wait, at the end
	public boolean pump(boolean wait) throws IOException {
		int n = input.read(buffer, 0, buffer.length);
		if (n < 0) {
			if (wait) {
				throw new EOFException();
			}
			return false;
		}
		inflater.setInput(buffer, 0, n);
		return true;
	}

	public static void wake(InflateStream stream) {
		Session session = current;
		// Only an unbound stream is relinked: unlinked from any old place, bound, pushed at the
		// head, and its old pair dropped so its next request inflates its entry anew. Waiters are
		// notified in every case.
		if (stream.host == null && session != null) {
			// a stream that openUrl unbound may still stand in the list
			if (session.streams != null) {
				session.streams = session.streams.removeChild(stream);
			}
			stream.bind(session, 0);
			stream.next = session.streams;
			session.streams = stream;
			session.readers.remove(stream);
		}
		synchronized (stream) {
			stream.notifyAll();
		}
	}

	/**
	 * A ms of 0 waits until notified; an interrupt just ends the wait early.
	 */
	public static void waitOn(InflateStream stream, int ms) {
		synchronized (stream) {
			// checked here, so that a complete or wake before the wait is not missed
			if (stream.codeLens != null && !stream.hasError) {
				try {
					stream.wait(ms);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public boolean hasPending() {
		for (InflateStream s = streams; s != null; s = s.next) {
			if (!s.isDone()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Falls back to the current session when the stream has no host; keep skips the clear after
	 * unbinding.
	 */
	public static void release(InflateStream stream, boolean keep) {
		Session session = stream.host != null ? stream.host : current;
		if (session != null && session.streams != null) {
			session.streams = session.streams.removeChild(stream);
			session.readers.remove(stream);
		}
		stream.unbind();
		if (!keep) {
			stream.clear();
		}
	}
}
