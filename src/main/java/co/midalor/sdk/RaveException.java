package co.midalor.sdk;

import android.text.TextUtils;

/**
 * An error of the login SDK. The code is the server's or the SDK's error number (3: no network,
 * 700: invalid argument), 0 when none applies.
 */
public class RaveException extends Exception {
    private int errorCode;
    private String[] messages;

    public RaveException(String message) {
        this(0, new String[] { message });
    }

    public RaveException(Throwable cause) {
        super(cause);
        messages = new String[] { cause.getMessage() };
    }

    public RaveException(int errorCode, String[] messages) {
        super(TextUtils.join(" ", messages));
        this.errorCode = errorCode;
        this.messages = messages;
    }

    public static RaveException exception(int type, String message) {
        return new RaveException(type, new String[] { message });
    }

    public static RaveException exception(String message) {
        return new RaveException(message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String[] getMessages() {
        return messages;
    }
}
