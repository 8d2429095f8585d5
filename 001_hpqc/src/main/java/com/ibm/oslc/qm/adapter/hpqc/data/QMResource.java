/*
 * Base class for the adapter's QM resources such as Mapping and Project. It extends CommonResource
 * and adds one optional property, the tdurl URI, which is published under its own property
 * definition.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;

public class QMResource extends CommonResource implements IQmConstants
{
    private URI tdurl;

    public QMResource (final URI about) throws URISyntaxException
    {
        super (about);
    }

    /**
     * Relies on CommonResource's no-argument constructor, so the about URI is left at whatever
     * that constructor sets.
     */
    public QMResource ()
    {
    }

    @OslcDescription ("HP Test Director URL")
    @OslcPropertyDefinition ("http://ibm.com/qm/hpqc/tdurl")
    @OslcTitle ("Test Director URL")
    public URI getTDURL ()
    {
        return tdurl;
    }

    public void setTDURL (final URI tdurl)
    {
        this.tdurl = tdurl;
    }
}
