package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

/** Stand-in for the host server's type whose methods script pages call by name. */
public interface Invokable {

    Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
