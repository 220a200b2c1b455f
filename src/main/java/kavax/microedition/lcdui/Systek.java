package kavax.microedition.lcdui;

/**
 * The system calls the browser makes, done as java.lang.System does them.
 */
public final class Systek {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}
}
