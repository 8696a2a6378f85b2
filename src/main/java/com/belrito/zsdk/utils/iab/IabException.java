package com.belrito.zsdk.utils.iab;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has
 * an associated IabResult (an error). To get the IAB error code, use {@link #getResult()}.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 199999L;//自定义序列ID
    /**
     * Never null after construction, since every constructor passes through the one that assigns
     * it.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // The result's message becomes the exception message, so r must not be null.
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB error code, which represents the reason for the failure.
     */
    public IabResult getResult() {
        return mResult;
    }
}
