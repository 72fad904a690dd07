// Stand-in for the Facebook Android SDK 4.x's FacebookRequestError (a sign-in service's SDK, not rebuilt).
package com.facebook;

public final class FacebookRequestError {
    public enum Category { LOGIN_RECOVERABLE, OTHER, TRANSIENT }

    private final Category category;
    private final String errorMessage;

    FacebookRequestError(Category category, String errorMessage) {
        this.category = category;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return new FacebookException(errorMessage);
    }
}
