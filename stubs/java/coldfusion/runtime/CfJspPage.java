package coldfusion.runtime;

/** Stand-in for the host server's compiled page base; only its dispatch exception is used. */
public abstract class CfJspPage {

    /** Thrown when a script calls a method that the target does not have in that form. */
    public static class UnsupportedBaseTypeException extends RuntimeException {

        public UnsupportedBaseTypeException(String method, Object target) {
            super("Method " + method + " is not supported by " + target.getClass().getSimpleName()
                    + " with these arguments.");
        }
    }
}
