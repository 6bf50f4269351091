/*
 * Keeps the document's page list and its page tree (the catalog's Pages dictionary, whose nodes
 * hold Kids and Count entries) in step as pages are loaded, inserted, replaced, moved and removed.
 * Each change first updates the inherited list; the tree helpers then use neighbouring list
 * entries to find where the page dictionary belongs in Kids, and walk up the Parent chain
 * adjusting Count. Inserting a page also merges its form fields and optional content groups with
 * those the document already holds. convertListToTree regroups a flat Kids array into nested Pages
 * nodes.
 */
package com.evnotor.pdf4java;

import com.evnotor.pdf4java.actions.PDFGoToAction;
import com.evnotor.pdf4java.core.collections.Collection;
import com.evnotor.pdf4java.core.cos.PDFCosArray;
import com.evnotor.pdf4java.core.cos.PDFCosDictionary;
import com.evnotor.pdf4java.core.cos.PDFCosDictionaryContainer;
import com.evnotor.pdf4java.core.cos.PDFCosNames;
import com.evnotor.pdf4java.core.cos.PDFCosNumber;
import com.evnotor.pdf4java.destinations.PDFPageDirectDestination;
import com.evnotor.pdf4java.document.PDFOutlineItemCollection;
import com.evnotor.pdf4java.document.PDFPageSize;
import com.evnotor.pdf4java.forms.PDFField;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentGroup;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentProperties;
import com.evnotor.pdf4java.graphics.optionalcontent.PDFOptionalContentSet;

import java.util.Arrays;

/**
 * The collection of pages in a fixed-layout document.
 */
public class PDFPageCollection extends Collection<PDFPage> {
    /**
     * Owner given to every page added or loaded; cleared on pages that leave the collection.
     */
    private final PDFFixedDocument fixedDocument;
    /**
     * Root Pages node of the page tree. Pages with no Parent fall back to it, and tree walks end
     * at it.
     */
    private final PDFCosDictionaryContainer pagesContainer;

    /**
     * Initialize a new instance of the PDFPageCollection class.
     * @param fixedDocument - the fixed document
     * @param forMerge - the boolean determines if the pages should be analyzed
     * @param actions - the boolean determines if actions should be took into account
     * @param fields - the boolean determines if fields should be loaded into the page
     */
    PDFPageCollection(PDFFixedDocument fixedDocument, boolean forMerge, boolean actions, boolean fields) {
        this.fixedDocument = fixedDocument;

        pagesContainer = fixedDocument.getPDFFile().getDocumentCatalog().getAsCosContainer(PDFCosNames.Pages, null);
        int pageCount = (int)pagesContainer.getAsNumber(PDFCosNames.Count, 0.0);

        // A Pages node without Kids is given an empty array and a zero Count. insertItem reads
        // Kids without a null check and needs this.
        if (pagesContainer.getAsCosArray(PDFCosNames.Kids, null) == null) {
            PDFCosArray kids = new PDFCosArray();
            pagesContainer.put(PDFCosNames.Kids, kids);
            pagesContainer.put(PDFCosNames.Count, new PDFCosNumber(0.0));
        }

        // The loaded page dictionaries decide the count; without a low-level file there are no
        // pages to load.
        if (fixedDocument.getPDFFile().getCosFile() != null)
            pageCount = fixedDocument.getPDFFile().getCosFile().getPageDictionaries().size();
        else
            pageCount = 0;

        for (int i = 0; i < pageCount; i++) {
            // A merge load passes 3 and a normal load passes 0 as the page's second argument.
            PDFPage page = new PDFPage(
                fixedDocument.getPDFFile().getCosFile().getPageDictionaries().get(i),
                forMerge ? 3 : 0,
                actions,
                fields);
            page.setDocument(fixedDocument);
            // Pages that were only loaded start unmodified, so loading alone does not mark them as
            // changed.
            page.getContentStreamContainer().setModified(false);
            // Calls the base insert directly. The override would reject the page, because its
            // document is already set, and it would also add the dictionary to Kids again.
            super.insertItem(i, page);
        }
    }

    /**
     * Insert the specified page into the collection at the specified position.
     * @param index - the position to insert the page into the collection
     * @param value - the page to insert into the collection
     */
    @Override
    protected void insertItem(int index, PDFPage value) throws IllegalStateException {
        // A page can belong to only one document; setItem enforces the same rule.
        if (value.getDocument() != null) throw new IllegalStateException("Page already belongs to a document.");

        PDFCosArray kids = pagesContainer.getAsCosArray(PDFCosNames.Kids, null);
        // Nothing happens if the page dictionary is already among the root's Kids.
        if (kids.indexOf(value.getContentStreamContainer()) == -1) {
            // The list is updated first so that insertCosPage can read the neighbours at index - 1
            // or index + 1 in their final positions.
            super.insertItem(index, value);

            // With an empty tree there is no neighbour to copy a Parent from, so the page goes
            // straight under the root. Count becomes the new Kids length, here 1.
            if (kids.length() == 0) {
                kids.insert(index, value.getContentStreamContainer());
                value.getContentStreamContainer().put(PDFCosNames.Parent, pagesContainer);
                pagesContainer.put(PDFCosNames.Count, new PDFCosNumber(kids.length()));
            } else
                insertCosPage(index, value.getCosPage());

            value.setDocument(fixedDocument);

            for (int i = 0; i < value.getFields().size(); i++) {
                // The lookup comes before registerField so that it finds a field of the same name
                // that the document held beforehand. If one exists, the page's entry at i is
                // swapped for it, and both pages then share one field object.
                PDFField field = fixedDocument.getForm().getFields().get(value.getFields().get(i).getName());
                fixedDocument.getForm().getFields().registerField(value.getFields().get(i));

                if (field != null) {
                    value.getFields().removeFieldFromCollection(value.getFields().get(i));
                    value.getFields().insertFieldInCollection(i, field);
                }
            }

            if (!value.getOptionalContentGroups().isEmpty()) {
                // Optional content properties are created only when the first page that uses
                // groups arrives.
                if (fixedDocument.getOptionalContentProperties() == null)
                    fixedDocument.setOptionalContentProperties(new PDFOptionalContentProperties());

                for (int i = 0; i < value.getOptionalContentGroups().size(); i++) {
                    // A set contributes each of its member groups, but the page's own entry is the
                    // set, so no slot is passed for replacement (null, -1).
                    if (value.getOptionalContentGroups().get(i) instanceof PDFOptionalContentSet) {
                        PDFOptionalContentSet optionalContentSet = (PDFOptionalContentSet)value.getOptionalContentGroups().get(i);
                        for (int j = 0; j < optionalContentSet.getOptionalContentGroups().size(); j++)
                            registerOptionalContentGroup((PDFOptionalContentGroup)optionalContentSet.getOptionalContentGroups().get(j), null, -1);
                    } else
                        registerOptionalContentGroup((PDFOptionalContentGroup)value.getOptionalContentGroups().get(i), value, i);
                }
            }
        }
    }

    /**
     * Registers a group with the document unless a group with the same underlying COS object is
     * already there. In that case, if a page and slot are given, the page's entry at i is replaced
     * by the registered instance so that only one object exists per group.
     */
    private void registerOptionalContentGroup(PDFOptionalContentGroup optionalContentGroup, PDFPage value, int i) {
        PDFOptionalContentGroup ocgAlreadyRegistered =
            fixedDocument
                .getOptionalContentProperties()
                .getOcgs()
                .findByCosOC(optionalContentGroup.getCosOC());

        if (ocgAlreadyRegistered == null)
            fixedDocument.getOptionalContentProperties().getOcgs().add(optionalContentGroup);
        else {
            if (value != null) {
                // The page's group list is locked against changes, so it is unlocked only around
                // the single set call.
                value.getOptionalContentGroups().setAllowChanges(true);
                value.getOptionalContentGroups().set(i, ocgAlreadyRegistered);
                value.getOptionalContentGroups().setAllowChanges(false);
            }
        }
    }

    /**
     * Replace the page at the specified position with a new page.
     * @param index - the position to insert the page into the collection
     * @param value - the page to insert into the collection
     */
    @Override
    protected PDFPage setItem(int index, PDFPage value) throws IllegalStateException {
        if (value.getDocument() != null) throw new IllegalStateException("Page already belongs to a document.");

        // The old page is read before the base replacement, while it is still at index.
        PDFPage oldPage = get(index);
        super.setItem(index, value);

        // The new page takes the old page's place in the Kids of its parent node, so the counts
        // stay as they are.
        PDFCosDictionary parent = oldPage.getCosPage().getAsCosDictionary(PDFCosNames.Parent, null);
        // A page without a Parent is treated as a direct child of the root.
        if (parent == null)
            parent = pagesContainer;
        PDFCosArray kids = parent.getAsCosArray(PDFCosNames.Kids, null);
        // The new dictionary takes the old one's slot in that Kids array. No Count changes,
        // because one page replaces one page.
        kids.set(kids.indexOf(oldPage.getCosPage()), value.getContentStreamContainer());
        value.getContentStreamContainer().put(PDFCosNames.Parent, parent);
        oldPage.setDocument(null);

        value.setDocument(fixedDocument);

        return value;
    }

    /**
     * Removes the page at the specified position of the collection.
     * @param index - the position to remove the page form collection
     */
    @Override
    protected void removeItem(int index) throws IllegalStateException {
        // A page without a canvas is rejected with the saved-page error.
        if (get(index).getCanvas() == null)
            throw new IllegalStateException("Page cannot be removed because it has been saved.");

        get(index).getFields().clear();
        get(index).setDocument(null);

        // The page is captured before the base removal so that it can still be detached from the
        // tree and the outline afterwards.
        PDFPage page = get(index);
        super.removeItem(index);

        detachPageFromTree(page);

        clearOutlineDestinations(fixedDocument.getOutline(), page);
    }

    /**
     * Removes all pages from the collection.
     */
    @Override
    protected void clearItems() {
        // Pages are freed from the document before the list is emptied. The tree is reset by
        // emptying only the root's Kids and setting its Count to 0.
        for (int i = 0; i < size(); i++)
            get(i).setDocument(null);
        super.clearItems();

        pagesContainer.getAsCosArray(PDFCosNames.Kids, null).clear();
        pagesContainer.put(PDFCosNames.Count, new PDFCosNumber(0.0));
    }

    /*
     * Gets the index of given page in the collection
     */
    public int indexOfCosPage(PDFCosDictionary value) {
        // Compares by reference, not by dictionary contents; returns -1 when no page has that
        // dictionary.
        for (int i = 0; i < size(); i++)
            if (get(i).getContentStreamContainer() == value)
                return i;

        return -1;
    }

    /**
     * Adds a blank page with the default page size to the collection.
     */
    public PDFPage add() {
        // LETTER is the default size.
        return add(PDFPageSize.LETTER);
    }

    /*
     * Adds a blank page to the collection.
     */
    public PDFPage add(PDFPageSize pageSize) {
        PDFPage newPage = new PDFPage(pageSize);
        // Goes through insertItem, so the new page also enters the page tree and is registered
        // with the document.
        add(newPage);

        return newPage;
    }

    /**
     * Moves a page after or before another page.
     * @param page - the page to move
     * @param index - the position to move the page to
     */
    public void movePage(PDFPage page, int index) {
        int currentIndex = indexOf(page);
        if (currentIndex == -1)
            throw new IllegalArgumentException("The specified page does not exist in the collection.");
        // index may equal size(), which moves the page to the end.
        if (index < 0 || index >= size() + 1)
            throw new IllegalArgumentException("The specified index is out of bounds.");
        if (currentIndex == index) return;

        // Update the index to account for the item being removed
        if (index > currentIndex) index--;
        if (currentIndex == index) return;

        // Base calls are used so that the ownership check and the field and group registration of
        // the overrides are skipped for a page that stays in the document.
        super.removeItem(currentIndex);
        super.insertItem(index, page);

        // The tree is changed only after the list has its new order, because insertCosPage finds
        // the new neighbour from the list.
        detachPageFromTree(page);
        insertCosPage(index, page.getContentStreamContainer());
    }

    /*
     * Insert a page into document by moving the page dictionary into it
     */
    private void insertCosPage(int index, PDFCosDictionary container) {
        PDFPage page = null;
        PDFCosDictionary parent;
        int direction = 1;

        // Normally the page goes right after the previous page, at kidIndex + 1. At index 0 it
        // uses the following page; when that page is first in its Kids, the new dictionary goes at
        // 0, before it.
        if (index > 0) {
            page = get(index - 1);
        } else {
            page = get(index + 1);
            direction = -1;
        }

        parent = page.getCosPage().getAsCosDictionary(PDFCosNames.Parent, null);

        if (parent != null) {
            PDFCosArray kids =
                parent.getAsCosArray(PDFCosNames.Kids, null);

            if (kids != null) {
                int kidIndex = kids.indexOf(page.getCosPage());
                kidIndex = (kidIndex == 0 && direction == -1) ? 0 : kidIndex + direction;
                kids.insert(kidIndex, container);
                container.put(PDFCosNames.Parent, parent);
            }

            // Every ancestor up to the root holds one more page. A Count that is not a number is
            // left as it is.
            while (parent != null) {
                PDFCosNumber count = parent.get(PDFCosNames.Count) instanceof PDFCosNumber ?
                    (PDFCosNumber)parent.get(PDFCosNames.Count) : null;
                if (count != null)
                    parent.put(PDFCosNames.Count, new PDFCosNumber(count.getValue() + 1));

                parent = parent.getAsCosDictionary(PDFCosNames.Parent, null);
            }
        }
    }

    /*
     * Removes a page from document by detach its parent page tree node reference to it
     */
    private void detachPageFromTree(PDFPage page) {
        PDFCosDictionary currentPDFPageTreeNode = page.getCosPage();
        PDFCosDictionary parent = currentPDFPageTreeNode.getAsCosDictionary(PDFCosNames.Parent, null);

        while (parent != null) {
            PDFCosDictionary newCurrentPagesNode = null;
            PDFCosNumber count = parent.get(PDFCosNames.Count) instanceof PDFCosNumber ?
                (PDFCosNumber)parent.get(PDFCosNames.Count) : null;
            if (count != null) {
                double newCount = count.getValue() - 1;
                parent.put(PDFCosNames.Count, new PDFCosNumber(newCount));
                // An emptied node is removed from its own parent in the next step
                if (newCount == 0) newCurrentPagesNode = parent;
            }

            PDFCosArray kids = parent.getAsCosArray(PDFCosNames.Kids, null);
            if (kids != null && currentPDFPageTreeNode != null) {
                kids.remove(currentPDFPageTreeNode);
                currentPDFPageTreeNode.put(PDFCosNames.Parent, null);
            }

            // When nothing was emptied, this is null, so higher levels only lose 1 from their
            // Count.
            currentPDFPageTreeNode = newCurrentPagesNode;
            parent = parent.getAsCosDictionary(PDFCosNames.Parent, null);
        }
    }

    /*
     * Removes the reference to an specific page
     */
    private void clearOutlineDestinations(PDFOutlineItemCollection items, PDFPage page) {
        for (int i = 0; i < items.size(); i++) {
            PDFPageDirectDestination destination;
            PDFGoToAction action = items.get(i).getAction() instanceof PDFGoToAction ?
                (PDFGoToAction)items.get(i).getAction() : null;
            if (action != null)
                destination = action.getDestination() instanceof PDFPageDirectDestination ?
                    (PDFPageDirectDestination)action.getDestination() : null;
            else
                destination = items.get(i).getDestination() instanceof PDFPageDirectDestination ?
                    (PDFPageDirectDestination)items.get(i).getDestination() : null;
            if (destination != null && destination.getPage() == page)
                destination.setPage(null);
        }
    }

    /**
     * Converts the flat list of page references into a page tree.
     */
    public void convertListToTree() {
        PDFCosArray kidsList = pagesContainer.getAsCosArray(PDFCosNames.Kids, null);
        int maxPagesPerNode = 100;

        // Only the root's Kids are regrouped. Its Count is left as it is, since the number of
        // pages does not change.
        if (kidsList.length() > maxPagesPerNode)
            buildBalancedNodes(kidsList, pagesContainer);
        else
            buildFlatNodes(kidsList, pagesContainer);
    }

    /**
     * Splits the entries into exactly 10 child Pages nodes: the first 9 take totalLeaves / 10 each
     * and the last also takes the remainder. For 257 entries that is 25 each and 32 in the last. A
     * child with more than 100 entries is split again; otherwise it is grouped by buildFlatNodes.
     * Counts come from the planned split, so entries that are not dictionaries are dropped without
     * lowering Count.
     */
    private void buildBalancedNodes(PDFCosArray kidsList, PDFCosDictionary parent) {
        PDFCosArray newNodes = new PDFCosArray();
        int maxChildrenPerNode = 10;
        int totalLeaves = kidsList.length();

        int pagesPerNode = totalLeaves / maxChildrenPerNode;
        int remainder = totalLeaves % maxChildrenPerNode;

        int[] pagesInNode = new int[maxChildrenPerNode];
        Arrays.fill(pagesInNode, pagesPerNode);
        pagesInNode[maxChildrenPerNode - 1] = pagesPerNode + remainder;

        int currentNode = 0;
        for (int pagesInThisNode : pagesInNode) {
            PDFCosDictionaryContainer newNode = new PDFCosDictionaryContainer();
            newNode.put(PDFCosNames.Type, PDFCosNames.Pages);
            newNode.put(PDFCosNames.Count, new PDFCosNumber(pagesInThisNode));
            PDFCosArray newKidsList = new PDFCosArray();
            newNode.put(PDFCosNames.Kids, newKidsList);
            newNode.put(PDFCosNames.Parent, parent);

            for (int j = currentNode; j < currentNode + pagesInThisNode; j++) {
                PDFCosDictionary page = kidsList.getAsCosDictionary(j, null);
                if (page != null) {
                    newKidsList.add(page);
                    page.put(PDFCosNames.Parent, newNode);
                }
            }

            newNodes.add(newNode);

            // Regrouping a child changes its Kids but not its Count, which stays the number of
            // pages below it.
            if (newKidsList.length() > 100)
                buildBalancedNodes(newKidsList, newNode);
            else
                buildFlatNodes(newKidsList, newNode);

            currentNode += pagesInThisNode;
        }

        // The original entries are replaced by the new nodes, whose Parent is already set to the
        // given parent.
        kidsList.clear();
        kidsList.addRange(newNodes);
    }

    /**
     * Groups the entries into Pages nodes of up to 10, in order. 23 entries become nodes of 10, 10
     * and 3. An empty Kids array produces no nodes and stays empty.
     */
    private void buildFlatNodes(PDFCosArray kidsList, PDFCosDictionary parent) {
        PDFCosArray newNodes = new PDFCosArray();
        int maxPagesPerNode = 10;
        int pagesLeftToPlace = kidsList.length();
        int currentNode = 0;

        while (pagesLeftToPlace > 0) {
            int pagesInThisNode = Math.min(pagesLeftToPlace, maxPagesPerNode);
            PDFCosDictionaryContainer newNode = new PDFCosDictionaryContainer();
            newNode.put(PDFCosNames.Type, PDFCosNames.Pages);
            newNode.put(PDFCosNames.Count, new PDFCosNumber(pagesInThisNode));
            PDFCosArray newKidsList = new PDFCosArray();
            newNode.put(PDFCosNames.Kids, newKidsList);
            newNode.put(PDFCosNames.Parent, parent);

            for (int j = currentNode; j < currentNode + pagesInThisNode; j++) {
                PDFCosDictionary page = kidsList.getAsCosDictionary(j, null);
                if (page != null) {
                    newKidsList.add(page);
                    page.put(PDFCosNames.Parent, newNode);
                }
            }

            newNodes.add(newNode);
            pagesLeftToPlace -= pagesInThisNode;
            currentNode += pagesInThisNode;
        }

        kidsList.clear();
        kidsList.addRange(newNodes);
    }
}
