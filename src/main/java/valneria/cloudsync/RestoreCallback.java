/*
 * Called on the main thread after a cloud restore succeeds.
 */
package valneria.cloudsync;

public interface RestoreCallback {
	public void onRestored();
}
