/*
 * Holds a list of Long ids, by reference, in one Serializable object.
 */
package es.fenralio.schoolmates.utils;

import java.io.Serializable;
import java.util.ArrayList;

public final class IdListHolder implements Serializable {
    public ArrayList<Long> ids;

    public IdListHolder(ArrayList<Long> ids) {
        this.ids = ids;
    }
}
