// Stands in for the host server: the method name to invoker map of an Invokable.
package coldfusion.runtime;

import java.util.HashMap;

public class InvokeMethodInvocationMap<T> extends HashMap<String, MethodInvoker<T>> {
}
