/*
 * Binds a Where element as a list of filter fields and renders them as a query-parameter string of
 * name[value] entries joined by semicolons.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents the where element based on the DTD.
 */
public class HPWhere {

    @XmlElement(name = "Field")
    private List<HPFavoriteFilterField> fields;

    /**
     * @return the fields
     */
    public List<HPFavoriteFilterField> getFields() {
        if (fields == null) {
            fields = new ArrayList<HPFavoriteFilterField>();
        }
        return fields;
    }

    /**
     * @return the fields as name[value] pairs separated by ';'
     */
    private String getWhereFields() {

        StringBuffer whereFields = new StringBuffer();

        // A null list gives an empty string, not null, so callers can append the result without a
        // check. An empty list also gives "". For example, fields status=Open and owner=me give
        // status[Open];owner[me], and a null value appears as the text null.
        if (fields == null) {
            return "";
        }

        Iterator<HPFavoriteFilterField> it = fields.iterator();
        while (it.hasNext()) {
            HPFavoriteFilterField currentField = it.next();
            whereFields.append(currentField.getName());
            whereFields.append("[");
            whereFields.append(currentField.getValue());
            whereFields.append("]");
            if (it.hasNext()) {
                whereFields.append(";");
            }
        }

        return whereFields.toString();
    }

    /**
     * Public entry point that only delegates to the private builder, so both always return the
     * same string.
     */
    public String getQueryParamString() {
        return getWhereFields();
    }

}
