// Stand-in for Google Pay's PaymentData. This stand-in answers unpaid: no result holds payment data.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private PaymentData() {
    }

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }
}
