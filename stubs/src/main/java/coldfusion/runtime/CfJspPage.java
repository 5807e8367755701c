// Stands in for the host server: the compiled page's base class, here only its dispatch error.
package coldfusion.runtime;

public abstract class CfJspPage {
    public static class UnsupportedBaseTypeException extends RuntimeException {
        public UnsupportedBaseTypeException(String method, Object target) {
            super("Method " + method + " with these arguments is not supported by " + target.getClass().getSimpleName());
        }
    }
}
