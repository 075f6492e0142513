package coldfusion.runtime;

import java.util.HashMap;

/** Stand-in for the host server's table of method names to their invokers. */
public class InvokeMethodInvocationMap<T> extends HashMap<String, MethodInvoker<T>> {
}
