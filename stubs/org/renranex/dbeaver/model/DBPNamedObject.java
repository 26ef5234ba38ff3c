package org.renranex.dbeaver.model;

/**
 * Plain stand-in of the host's named object, also each object of a connection's database.
 */
public interface DBPNamedObject {

    String getName();
}
