// Billing stand-in for the engine's InAppManager (com.fennex.modules): no store is reached here,
// so the purchase query always answers unpaid (no purchase) and changes nothing.
package com.fennex.modules;

import android.util.Log;

public class InAppManager {
    public static void queueQueryPurchases() {
        Log.i("InAppManager", "Purchase query: no purchase (billing stand-in)");
    }
}
