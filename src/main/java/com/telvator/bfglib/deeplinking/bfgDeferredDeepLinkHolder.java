/*
 * Carries one deferred deep-link result: the link text, an error message, a provider id and a
 * launch timestamp in milliseconds. Every field is mutable through its setter, and equality and
 * hashing cover all four fields, with either string allowed to be null.
 */
package com.telvator.bfglib.deeplinking;

public class bfgDeferredDeepLinkHolder {
    private String mDeferredDeepLink;
    private String mErrorMessage;
    private int mProviderId;
    private long mLaunchTimeInMillis;

    public bfgDeferredDeepLinkHolder(String deferredDeepLink, String errorMessage, int providerId, long launchTimeInMillis){
        this.mDeferredDeepLink = deferredDeepLink;
        this.mErrorMessage = errorMessage;
        this.mProviderId = providerId;
        this.mLaunchTimeInMillis = launchTimeInMillis;
    }

    public String getDeferredDeepLink(){
        return mDeferredDeepLink;
    }

    public String getErrorMessage(){
        return mErrorMessage;
    }

    public long getLaunchTimeInMillis() {
        return mLaunchTimeInMillis;
    }

    public int getProviderId(){
        return mProviderId;
    }

    public void setDeferredDeepLink(String deferredDeepLink){
        mDeferredDeepLink = deferredDeepLink;
    }

    public void setErrorMessage(String errorMessage){
        mErrorMessage = errorMessage;
    }

    public void setLaunchTimeInMillis(long launchTimeInMillis) {
        this.mLaunchTimeInMillis = launchTimeInMillis;
    }

    public void setProviderId(int providerId){
        mProviderId = providerId;
    }

    /**
     * Two holders are equal only when they are the same class and all four fields match; strings
     * are compared by content, and two null strings count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        bfgDeferredDeepLinkHolder that = (bfgDeferredDeepLinkHolder) o;

        if (mProviderId != that.mProviderId) return false;
        if (mLaunchTimeInMillis != that.mLaunchTimeInMillis) return false;
        if (mDeferredDeepLink != null ? !mDeferredDeepLink.equals(that.mDeferredDeepLink) : that.mDeferredDeepLink != null)
            return false;
        return !(mErrorMessage != null ? !mErrorMessage.equals(that.mErrorMessage) : that.mErrorMessage != null);

    }

    @Override
    public int hashCode() {
        // Folds the fields in with the usual multiply-by-31 pattern, using 0 for a null string, so
        // it agrees with equals.
        int result = mDeferredDeepLink != null ? mDeferredDeepLink.hashCode() : 0;
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        // Folds the 64-bit time into 32 bits by XORing the high half into the low half. For
        // example, 4294967298 (2^32 + 2) gives high 1 XOR low 2 = 3.
        result = 31 * result + (int) (mLaunchTimeInMillis ^ (mLaunchTimeInMillis >>> 32));
        return result;
    }
}
