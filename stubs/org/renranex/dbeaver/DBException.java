package org.renranex.dbeaver;

/**
 * Plain stand-in of the host's checked exception.
 */
public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }
}
