package co.midalor.sdk.core;

import java.util.Map;

public interface RaveContact {
    /** The contact's ids by source key, e.g. "Facebook", "Google+". */
    Map<String, String> getExternalIds();
    RaveUser getUser();
}
