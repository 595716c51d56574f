/*
 * A checked exception that carries a string error code next to an optional message and a wrapped
 * cause. Both the code and the message default to "". getMessage returns the stored message field,
 * not the one held by Throwable.
 */
package kr.co.solledor.sasapi.common;

public class SASException extends Exception
{
    private String code = "";
    private String message = "";
    /**
     * Kept in its own field and never passed to super, so getCause() returns null unless it is set
     * separately.
     */
    private Throwable nestedException = null;
    
    /**
     * Sets only the code; getMessage returns "".
     */
    public SASException(final String code) {
        this.code = code;
    }
    
    public SASException(final Throwable nestedException) {
        // nestedException must be non-null; if its message is null, getMessage returns null.
        super(nestedException.getMessage());
        this.message = nestedException.getMessage();
        this.nestedException = nestedException;
    }
    
    public SASException(final String code, final String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
    
    public SASException(final String code, final Throwable nestedException) {
        super(nestedException.getMessage());
        this.code = code;
        this.message = nestedException.getMessage();
        this.nestedException = nestedException;
    }
    
    public SASException(final String code, final String message, final Throwable nestedException) {
        super(message);
        this.code = code;
        this.message = message;
        this.nestedException = nestedException;
    }
    
    public String getCode() {
        return this.code;
    }
    
    @Override
    public String getMessage() {
        return this.message;
    }
    
    public Throwable getNestedException() {
        return this.nestedException;
    }
}
