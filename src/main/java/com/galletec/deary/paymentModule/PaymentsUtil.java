/*
 * Builds Google Pay payments clients bound to an activity.
 */
package com.galletec.deary.paymentModule;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

/* Google Pay helpers. */
public class PaymentsUtil {

    /* The payments client, in Google Pay's test environment. */
    public static PaymentsClient createPaymentsClient(Activity activity) {
        // Only the environment is set here, and it is fixed rather than passed in, so the other
        // wallet options keep the builder's defaults.
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build();
        // The client is tied to the activity it is given.
        return Wallet.getPaymentsClient(activity, walletOptions);
    }
}
