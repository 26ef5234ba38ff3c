package org.renranex.dbeaver;

/**
 * Plain stand-in of the host's log: writes to standard error.
 */
public final class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + ": " + message);
        error.printStackTrace();
    }
}
