/*
 * Builds an in-memory tree of requirement folders (RequirementCollection) and their requirements
 * from items added one at a time. folderMap indexes each folder by identifier, and
 * add(RequirementCollection) uses it to link a folder to its parent, so parents must be added
 * before their children. add(Requirement) attaches a requirement to the folder named by its
 * parentId and throws IllegalArgumentException if that folder is not registered. In every folder,
 * both subfolders and requirements are kept sorted by title, then by identifier text.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class RequirementFolderTree
{
    public class RequirementFolder
    {
        private RequirementCollection    collection;

        private RequirementFolder parent;

        /**
         * Both titles must be non-null, because compareTo is called on them. Identifiers are
         * compared as text, so a folder with id 12 sorts before a folder with id 7 when their
         * titles match, since "1" is less than "7". Two folders with equal title and equal
         * identifier count as one, and the TreeSet silently drops the second.
         */
        private SortedSet <RequirementFolder> children = new TreeSet <RequirementFolder> (new Comparator <RequirementFolder> ()
        {
            public int compare (final RequirementFolder left,
                                final RequirementFolder right)
            {
                int result = left.getCollection ().getTitle ().compareTo (right.getCollection ().getTitle ());
                if (result == 0)
                    result = String.valueOf (left.getCollection ().getIdentifier ()).compareTo (String.valueOf (right.getCollection ().getIdentifier ()));
                return result;
            }
        });

        /**
         * Uses the same ordering as for folders. A requirement whose title and identifier text
         * equal one already present is not added.
         */
        private SortedSet <Requirement>  requirements = new TreeSet <Requirement> (new Comparator <Requirement> ()
        {
            public int compare (final Requirement  left,
                                final Requirement  right)
            {
                int result = left.getTitle ().compareTo (right.getTitle ());
                if (result == 0)
                    result = String.valueOf (left.getIdentifier ()).compareTo (String.valueOf (right.getIdentifier ()));
                return result;
            }
        });

        public RequirementCollection getCollection ()
        {
            return collection;
        }

        public void setCollection (final RequirementCollection collection)
        {
            this.collection = collection;
        }

        public RequirementFolder getParent ()
        {
            return parent;
        }

        public void setParent (final RequirementFolder parent)
        {
            this.parent = parent;
        }

        public SortedSet <RequirementFolder> getChildren ()
        {
            return children;
        }

        /**
         * Replaces the whole set, so the ordering of the supplied set applies from then on.
         */
        public void setChildren (final SortedSet <RequirementFolder> children)
        {
            this.children = children;
        }

        /**
         * There is no setter. Callers add through the live set that this getter returns.
         */
        public SortedSet <Requirement> getRequirements ()
        {
            return requirements;
        }
    }

    /**
     * Starts as a placeholder built from the constructor's id. An added collection whose parentId
     * is "-1" replaces it.
     */
    private RequirementFolder          root;

    /**
     * Maps an identifier to its folder, for the placeholder root and for each added collection. A
     * second put with the same id overwrites the map entry but leaves links already made in the
     * tree.
     */
    private Map <String, RequirementFolder> folderMap = new HashMap <String, RequirementFolder> ();

    public RequirementFolderTree (final String id)
    {
        root = new RequirementFolder ();

        try
        {
            // The RequirementCollection constructor declares URISyntaxException, which is rethrown
            // below as an unchecked RuntimeException.
            RequirementCollection collection = new RequirementCollection();
            collection.setIdentifier (id);

            root.setCollection (collection);
            // Registering the placeholder under the id lets collections whose parentId equals that
            // id attach beneath it.
            folderMap.put (id, root);
        }
        catch (URISyntaxException exception)
        {
            throw new RuntimeException (exception);
        }
    }

    public RequirementFolder getRoot ()
    {
        return root;
    }

    public void add (final RequirementCollection collection)
    {
        RequirementFolder folder = new RequirementFolder ();
        folder.setCollection (collection);

        // The folder is registered before it is linked, so later collections can name it as their
        // parent.
        folderMap.put (collection.getIdentifier (), folder);

        // A parentId of "-1" marks a top folder, which becomes root. The placeholder stays in
        // folderMap and keeps any children already attached to it.
        if ("-1".equals (collection.getParentId ()))
            root = folder;
        else
        {
            // The parent must have been added earlier, because it is looked up only in folderMap.
            RequirementFolder parent = folderMap.get (collection.getParentId ());
            parent.getChildren ().add (folder);
            folder.setParent (parent);
        }
    }

    public void add (final Requirement requirement)
    {
        RequirementFolder parentFolder = folderMap.get (requirement.getParentId ());
        if (parentFolder == null)
        {
            // Fills the localized pattern with "identifier: title" for the requirement and with
            // the parentId that was not found.
            String message = MessageFormat.format (Messages.getString ("RequirementFolderTree.ParentFolderNotInTree"),
                                                   requirement.getIdentifier () + ": " + requirement.getTitle (),
                                                   requirement.getParentId ());

            throw new IllegalArgumentException (message);
        }

        // A requirement equal to one already present by title and identifier text is not added
        // again.
        parentFolder.getRequirements ().add (requirement);
    }
}
