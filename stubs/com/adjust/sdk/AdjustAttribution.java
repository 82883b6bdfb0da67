// Stand-in for the attribution service's Android client (com.adjust.sdk). Nothing is sent anywhere:
// attribution is organic unless a test's own call sets another network; tracked events and ad revenue
// are kept in memory and logged.
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;

    public AdjustAttribution(String network) {
        this.network = network;
    }

    @Override
    public String toString() {
        return "AdjustAttribution{network=" + network + "}";
    }
}
