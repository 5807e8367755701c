// Stands in for the host server: calls one method of a target with script arguments.
package coldfusion.runtime;

public interface MethodInvoker<T> {
    Object invoke(Object target, Object[] args) throws Throwable;
}
