package com.evnotor.pdf4java.core.collections;

import java.util.AbstractList;
import java.util.ArrayList;

/// A list whose changes all go through overridable hooks (insertItem, setItem, removeItem,
/// clearItems), so subclasses can keep their items in step with their owner.
///
public class Collection<T> extends AbstractList<T>
{
    private final ArrayList<T> items = new ArrayList<>();

    @Override
    public int size()
    {
        return items.size();
    }

    @Override
    public T get(int index)
    {
        return items.get(index);
    }

    /// Replaces the item at index through setItem.
    ///
    /// @return The item replaced.
    @Override
    public T set(int index, T item)
    {
        T old = items.get(index);
        setItem(index, item);
        return old;
    }

    /// Inserts an item at index through insertItem.
    ///
    @Override
    public void add(int index, T item)
    {
        insertItem(index, item);
    }

    /// Removes the item at index through removeItem.
    ///
    /// @return The item removed.
    @Override
    public T remove(int index)
    {
        T old = items.get(index);
        removeItem(index);
        return old;
    }

    /// Removes the item at index through removeItem.
    ///
    public void removeAt(int index)
    {
        removeItem(index);
    }

    /// Removes all items through clearItems.
    ///
    @Override
    public void clear()
    {
        clearItems();
    }

    protected void insertItem(int index, T item)
    {
        items.add(index, item);
        modCount++;
    }

    /// Replaces the item at index.
    ///
    /// @return The new item.
    protected T setItem(int index, T item)
    {
        items.set(index, item);
        return item;
    }

    protected void removeItem(int index)
    {
        items.remove(index);
        modCount++;
    }

    protected void clearItems()
    {
        items.clear();
        modCount++;
    }
}
