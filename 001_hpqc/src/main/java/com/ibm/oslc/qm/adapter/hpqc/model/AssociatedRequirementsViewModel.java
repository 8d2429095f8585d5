/*
 * Project-context page model carrying the project associations to show; the list is stored and
 * returned as given and is null until setAssociations is called.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;

import java.util.List;

public class AssociatedRequirementsViewModel extends ProjectContextViewModel
{
    private List<ProjectAssociation> associations;

    public List<ProjectAssociation> getAssociations()
    {
        return associations;
    }

    public void setAssociations(List<ProjectAssociation> associations)
    {
        this.associations = associations;
    }
}
