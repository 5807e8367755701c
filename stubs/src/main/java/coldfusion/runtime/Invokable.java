// Stands in for the host server: an object whose methods scripts call by name.
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

public interface Invokable {
    Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
