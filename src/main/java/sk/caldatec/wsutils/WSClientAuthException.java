/*
 * Checked exception that carries only a message and declares no other state.
 */
package sk.caldatec.wsutils;

public class WSClientAuthException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public WSClientAuthException(String message) {
		super(message);
	}
}
