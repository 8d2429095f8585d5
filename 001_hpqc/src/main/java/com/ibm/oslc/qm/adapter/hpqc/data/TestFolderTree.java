/*
 * Builds an in-memory folder hierarchy of test plans and test cases. Folders are indexed by plan
 * identifier in a map, and each folder keeps its subfolders and test cases in sorted sets. A plan
 * is attached to the folder named by its parentId, so the parent must be added first or the call
 * throws IllegalArgumentException. A plan whose parentId is "0" becomes the new root instead. A
 * test case can be added only after its parent folder exists.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class TestFolderTree {
    /**
     * Inner, non-static class, so each folder belongs to the tree instance that created it.
     */
    public class TestFolder {
        private TestPlan plan;
        private TestFolder parent;
        private SortedSet<TestFolder> children = new TreeSet<TestFolder>(
                new Comparator<TestFolder>() {
                    @Override
                    public int compare(TestFolder left, TestFolder right) {
                        // Sorts by plan title, then by identifier. Both titles and both
                        // identifiers must be non-null, or compareTo throws NullPointerException.
                        int result = left.getPlan().getTitle().compareTo(
                                right.getPlan().getTitle());
                        // Identifiers compare as strings: for two plans both titled "Alpha" with
                        // ids "10" and "9", "10" sorts first. When title and identifier are both
                        // equal, compare returns 0 and the TreeSet keeps only the first folder.
                        return result != 0 ? result : left.getPlan().getIdentifier().compareTo(
                                right.getPlan().getIdentifier());
                    }
        });

        private SortedSet<TestCase> testCases = new TreeSet<>(
                new Comparator<TestCase>() {
                    @Override
                    public int compare(TestCase left, TestCase right) {
                        int result = left.getTitle().compareTo(right.getTitle());
                        // String.valueOf turns a null identifier into the text "null" rather than
                        // throwing. As with folders, a test case that ties on both title and
                        // identifier is dropped by the set.
                        return result != 0 ? result : String.valueOf(left.getIdentifier()).compareTo(
                                String.valueOf(right.getIdentifier()));
                    }
                }
        );
        
        public TestPlan getPlan() {
            return plan;
        }
        
        public void setPlan(TestPlan plan) {
            this.plan = plan;
        }
        
        public TestFolder getParent() {
            return parent;
        }
        
        public void setParent(TestFolder parent) {
            this.parent = parent;
        }
        
        public SortedSet<TestFolder> getChildren() {
            return children;
        }

        public SortedSet<TestCase> getTestCases() {
            return testCases;
        }
        
        /**
         * Replaces the sorted set. The new set's own ordering then applies, not the
         * title/identifier comparator built above.
         */
        public void setChildren(SortedSet<TestFolder> children) {
            this.children = children;
        }
    }
    
    private TestFolder root;
    /**
     * Maps plan identifier to folder. It is seeded with the root id, so plans whose parentId
     * equals that id attach under the initial root. A later plan with the same identifier
     * overwrites the entry.
     */
    private Map<String, TestFolder> folderMap = new HashMap<String, TestFolder>();
    
    public TestFolderTree(String rootId) {
        root = new TestFolder();
        try {
            // Wraps the checked URISyntaxException from TestPlan's constructor in a
            // RuntimeException, so callers of this constructor need no throws clause.
            TestPlan plan = new TestPlan();
            plan.setIdentifier(rootId);
            root.setPlan(plan);
            folderMap.put(rootId, root);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    public TestFolder getRoot() {
        return root;
    }

    public void add(TestPlan plan) {
        TestFolder folder = new TestFolder();
        folder.setPlan(plan);
        // Registers the folder before the parent lookup, so the entry is already in the map even
        // if the lookup below throws.
        folderMap.put(plan.getIdentifier(), folder);
        
        if ("0".equals(plan.getParentId())) {
            // A parentId of "0" replaces root with this folder. The earlier root stays in
            // folderMap under its id, so children that name it can still be attached there.
            root = folder;
        } else {
            TestFolder parentFolder = folderMap.get(plan.getParentId());
            if (parentFolder == null) {
                // The message template gets two arguments: "identifier: title" of the orphan plan,
                // and the parent id it asked for.
                String message = MessageFormat.format(Messages.getString("TestFolderTree.ParentFolderNotInTree"), (plan.getIdentifier() + ": " + plan.getTitle()), plan.getParentId()); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
            
            parentFolder.getChildren().add(folder);
            folder.setParent(parentFolder);
        }
    }

    /**
     * Test cases are not registered in folderMap, so they can never serve as a parent for plans or
     * other test cases.
     */
    public void add(TestCase testCase) {
        TestFolder parentFolder = folderMap.get(testCase.getParentId());
        if (parentFolder == null) {
            String message = MessageFormat.format(Messages.getString("TestFolderTree.ParentFolderNotInTree"), (testCase.getIdentifier() + ": " + testCase.getTitle()), testCase.getParentId()); //$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }

        // Goes into the folder's sorted set, so its position depends on the title and identifier
        // comparator, not on the order of add calls.
        parentFolder.getTestCases().add(testCase);
    }
}
