/*
 * Stand-in for the store's in-app billing helper (sk.caldatec.utils.billing). Billing is not
 * rebuilt here: the helper answers unpaid (see IabHelper).
 */
package sk.caldatec.utils.billing;

/** The outcome of a billing operation: a store response code (0 = OK) and a message. */
public class IabResult {
	private int response;
	private String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
