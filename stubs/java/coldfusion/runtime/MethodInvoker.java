package coldfusion.runtime;

/** Stand-in for the host server's call of one named method on a target. */
@FunctionalInterface
public interface MethodInvoker<T> {

    Object invoke(T target, Object[] args) throws Throwable;
}
