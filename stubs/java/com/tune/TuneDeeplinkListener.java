// Stand-in for the Tune SDK's TuneDeeplinkListener (not served by a registry).
package com.tune;

public interface TuneDeeplinkListener {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
