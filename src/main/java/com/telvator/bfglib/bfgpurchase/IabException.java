/*
 * Checked exception that carries an IabResult; the int-and-message constructors build one, and
 * every constructor ends in the last one, which uses the result's message as the exception
 * message.
 */
package com.telvator.bfglib.bfgpurchase;

public class IabException extends Exception {
    private static final long serialVersionUID = -7238205509940581401L;
    private IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabResult getResult() { return mResult; }
}
