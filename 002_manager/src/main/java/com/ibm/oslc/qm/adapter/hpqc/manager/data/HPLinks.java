/*
 * Holds the links of a resource and of its children, bound from a Links root with repeated link
 * and children elements. Both lists are created in the constructor, and the getters return them
 * directly, so callers add to them in place. Lookups find a link by resource URI and type, or a
 * child's links by id and type. toHTML renders the links as an escaped HTML list.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This class represents an array of links.
 */
@XmlRootElement(name = "Links")
@XmlAccessorType(XmlAccessType.NONE)
public class HPLinks {

    @XmlElement(name = "link")
    private List<HPLink> links;

    @XmlElement(name = "children")
    private List<HPChildLinks> children;

    public HPLinks() {
        links = new ArrayList<HPLink>();
        children = new ArrayList<HPChildLinks>();
    }

    public List<HPLink> getLinks() {
        return links;
    }

    /**
     * Returns the first link whose resource and type both equal the arguments, or null when none
     * matches.
     */
    public HPLink getLink(String uri, String type) {
        HPLink ret = null;
        for (HPLink link : links) {
            if (uri.equals(link.getResource()) && type.equals(link.getType())) {
                ret = link;
                break;
            }
        }
        return ret;
    }

    /**
     * Each entry is "label [type]", then a line break, then the resource. Both parts are escaped
     * so markup in link data shows as text; for example, a label a<b becomes a&lt;b.
     */
    public String toHTML() {
        StringBuffer ret = new StringBuffer();
        ret.append("<html><body><p><b>Links</b></p><ul>");
        for (HPLink link : links) {
            ret.append("<li>");
            ret.append(StringEscapeUtils.escapeHtml(link.getLabel() + " [" + link.getType() + "]"));
            ret.append("<br>");
            ret.append(StringEscapeUtils.escapeHtml(link.getResource()));
            ret.append("</li>");
        }
        ret.append("</ul></body></html>");
        return ret.toString();
    }

    /**
     * @return the children
     */
    public List<HPChildLinks> getChildren() {
        return children;
    }

    /**
     * Returns the first child entry matching both id and type, or null.
     */
    public HPChildLinks getLinksForChild(String id, String type) {
        for (HPChildLinks next : children) {
            if (id.equals(next.getId()) && type.equals(next.getType())) {
                return next;
            }
        }
        return null;
    }
}
