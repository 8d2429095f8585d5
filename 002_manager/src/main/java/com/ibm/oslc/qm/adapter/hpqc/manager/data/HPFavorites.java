/*
 * JAXB binding for a Favorites root whose repeated Favorite children fill one list, read through a
 * getter that never hands back null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Favorites")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFavorites {

    @XmlElement(name = "Favorite")
    private List<HPFavorite> favorites;

    /**
     * Creates an empty list on first call when no Favorite element was read, so additions land in
     * the same field that JAXB marshals.
     */
    public List<HPFavorite> getFavorites() {
        if (favorites == null) {
            favorites = new ArrayList<HPFavorite>();
        }
        return favorites;
    }

}
