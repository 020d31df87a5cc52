/*
 * Unchecked exception with a fixed message saying in-app billing is unsupported.
 */
package app.billing;

public class BillingNotSupportedException extends UnsupportedOperationException
{
	 public BillingNotSupportedException()
	 {
		 super("In-App Billing is not supported for this application");
	 }
}
