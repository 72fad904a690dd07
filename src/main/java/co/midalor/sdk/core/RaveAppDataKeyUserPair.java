/*
 * Pairs a Core User ID with an App Data Key; both are set in the constructor and only read
 * afterwards.
 */
package co.midalor.sdk.core;

public class RaveAppDataKeyUserPair {
	
    private String raveId;

	private String appDataKey;
	
	public RaveAppDataKeyUserPair(String aRaveId, String aAppDataKey) {
		this.raveId  = aRaveId;
		this.appDataKey = aAppDataKey;
	}
	
	public String getAppDataKey() {
		return appDataKey;
	}

    public String getRaveId() {
        return raveId;
    }
}
