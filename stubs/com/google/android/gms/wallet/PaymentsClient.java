// Stand-in for Google Pay's PaymentsClient: it takes no payment.
package com.google.android.gms.wallet;

public class PaymentsClient {
    PaymentsClient() {
    }
}
