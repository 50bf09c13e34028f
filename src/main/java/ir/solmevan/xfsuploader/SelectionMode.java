/*
 * Integer constants for two selection modes, create and open.
 */
package ir.solmevan.xfsuploader;

public class SelectionMode {
	public static final int MODE_CREATE=0;
	public static final int MODE_OPEN=1;
}
