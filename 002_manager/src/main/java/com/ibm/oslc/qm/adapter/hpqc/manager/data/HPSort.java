/*
 * Binds a Sort element as a list of filter fields and turns them into an order-by string of
 * name[direction] entries joined by semicolons inside braces.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents the sort element of the filter based on the DTD.
 */
@XmlType(name = "Sort")
@XmlAccessorType(XmlAccessType.NONE)
public class HPSort {

    @XmlElement(name = "Field")
    private List<HPFavoriteFilterField> fields;

    public List<HPFavoriteFilterField> getFields() {
        if (fields == null) {
            fields = new ArrayList<HPFavoriteFilterField>();
        }
        return fields;
    }

    /**
     * Returns null, not "{}", when there are no sort fields. The words Ascending and Descending,
     * in any case, become ASC and DESC; any other direction is appended unchanged, and a null
     * direction appears as the text null. For example, fields name with Ascending and id with
     * descending give {name[ASC];id[DESC]}.
     */
    public String getOrderBy() {
        if ((fields == null) || (fields.isEmpty())) {
            return null;
        }

        StringBuffer orderBy = new StringBuffer();
        orderBy.append("{");
        Iterator<HPFavoriteFilterField> it = fields.iterator();
        while (it.hasNext()) {
            HPFavoriteFilterField currentField = it.next();
            orderBy.append(currentField.getName());
            orderBy.append("[");
            String direction = currentField.getDirection();
            if ("Ascending".equalsIgnoreCase(direction)) {
                direction = "ASC";
            }

            if ("Descending".equalsIgnoreCase(direction)) {
                direction = "DESC";
            }
            orderBy.append(direction);
            orderBy.append("]");

            // Adds the separator only between entries, so there is never a trailing semicolon.
            if (it.hasNext()) {
                orderBy.append(";");
            }

        }
        orderBy.append("}");
        return orderBy.toString();

    }

}
