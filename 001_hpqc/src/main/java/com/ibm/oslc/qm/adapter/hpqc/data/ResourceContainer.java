/*
 * An OSLC resource-container shape with a title, short identifier, description, image, admin and
 * member homepages, an activity stream, member and admin groups, and a set of other containers it
 * uses. It overrides CommonResource's title, identifier and description accessors so that this
 * class's own fields back them and they are published under the container shape's property
 * definitions. The used containers are held in a HashSet: setUses replaces its contents, addUse
 * adds one URI, and getUses returns a fresh array copy.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace (ResourceContainerConstants.LC_NAMESPACE)
@OslcResourceShape (title = "Resource Container Shape", describes = ResourceContainerConstants.TYPE_RESOURCE_CONTAINER)
public final class ResourceContainer extends CommonResource
{

    private URI                adminHomepage;
    private URI                memberHomepage;
    private URI                activityStream;
	
    private String             title;
    private String             description;
    // Backs both getIdentifier and setIdentifier.
    private String             shortId;
    private URI                image;
    private Group              members;
    private Group              admins;
    // A HashSet stores each URI once and keeps no insertion order, so the order of the array from
    // getUses can vary.
    private Set <URI> uses = new HashSet <URI> ();

    public ResourceContainer ()
    {
        super ();
    }

    public ResourceContainer (URI about) throws URISyntaxException
    {
        super (about);
    }

    // Returns this class's title field, which setTitle writes, so the value is kept separately
    // from any title stored by CommonResource.
    @Override
    @OslcDescription ("Title of the container.")
    @OslcPropertyDefinition (ResourceContainerConstants.TYPE_TITLE)
    @OslcTitle ("Title")
    public String getTitle ()
    {
        return title;
    }

    // The published identifier comes from shortId.
    @Override
    @OslcDescription ("Short identifier of the container.")
    @OslcPropertyDefinition (ResourceContainerConstants.TYPE_IDENTIFIER)
    @OslcTitle ("Identifier")
    public String getIdentifier ()
    {
        return shortId;
    }

    @Override
    @OslcDescription ("Description of the container.")
    @OslcPropertyDefinition (ResourceContainerConstants.TYPE_DESCRIPTION)
    @OslcTitle ("Description")
    public String getDescription ()
    {
        return description;
    }

    @OslcName("image")
    @OslcDescription ("An image that represents the container.")
    @OslcPropertyDefinition (ResourceContainerConstants.TYPE_IMAGE)
    @OslcTitle ("Image")
    public URI getImage ()
    {
        return image;
    }


    // Builds a new array on each call, so changing the array leaves the set unchanged. For
    // example, addUse(a), addUse(a), addUse(b) gives an array of length 2.
    @OslcName("uses")
    @OslcDescription ("A Resource Container who's resources are used by this Resource Container.")
    @OslcPropertyDefinition (ResourceContainerConstants.TYPE_USES)
    @OslcRange (ResourceContainerConstants.TYPE_RESOURCE_CONTAINER)
    @OslcTitle ("Uses")
    public URI[] getUses ()
    {
        return uses.toArray (new URI [uses.size ()]);
    }

    @Override
    public void setTitle (String title)
    {
        this.title = title;
    }

    @Override
    public void setIdentifier (String shortId)
    {
        this.shortId = shortId;
    }


    // Declared ExactlyOne, but it stays null until setMembers is called, and the same holds for
    // admins.
    @OslcDescription ("The list of members users in a container.")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition (ResourceContainerConstants.LC_NAMESPACE + "members")
    @OslcTitle ("Members")
    public Group getMembers ()
    {
        return members;
    }

    public void setMembers (Group members)
    {
        this.members = members;
    }

    @OslcDescription ("The list of administrative users in a container.")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition (ResourceContainerConstants.LC_NAMESPACE + "admins")
    @OslcTitle ("Administrators")
    public Group getAdmins ()
    {
        return admins;
    }

    public void setAdmins (Group admins)
    {
        this.admins = admins;
    }

    @OslcDescription ("Administion Homepage.")
    @OslcPropertyDefinition (ResourceContainerConstants.LC_NAMESPACE + "adminHomepage")
    @OslcTitle ("Admin Homepage")
    public URI getAdminHomepage ()
    {
        return adminHomepage;
    }

    public void setAdminHomepage (URI adminHomepage)
    {
        this.adminHomepage = adminHomepage;
    }
    
    @OslcDescription ("Member Homepage.")
    @OslcPropertyDefinition (ResourceContainerConstants.LC_NAMESPACE + "memberHomepage")
    @OslcTitle ("Member Homepage")
    public URI getMemberHomepage ()
    {
        return memberHomepage;
    }
    
    public void setMemberHomepage (URI memberHomepage)
    {
        this.memberHomepage = memberHomepage;
    }
    
    // Published under the WUI namespace, whereas the two homepages use the LC namespace.
    @OslcDescription ("Activity Stream")
    @OslcPropertyDefinition (ResourceContainerConstants.WUI_NAMESPACE + "activityStream")
    @OslcTitle ("Activity Stream")
    public URI getActivityStream ()
    {
        return activityStream;
    }

    public void setActivityStream (URI activityStream)
    {
        this.activityStream = activityStream;
    }

    public void setImage (URI image)
    {
        this.image = image;
    }

    @Override
    public void setDescription (String description)
    {
        this.description = description;
    }

    public void setUses (URI[] uses)
    {
        // Clearing first makes the call a replacement, not a merge. Passing null leaves the set
        // empty.
        this.uses.clear();
        if (uses != null)  this.uses.addAll (Arrays.asList (uses));
    }
    
    public void addUse (URI use)
    {
        // Adds to the existing set. A URI that is already present is kept only once.
        this.uses.add (use);
    }
}
