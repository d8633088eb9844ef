package com.ixdezo.gui.proptable;

import java.util.Collection;

/**
 * Told by the content model about changes of its input and elements.
 *
 * @param <T> the element type
 */
public interface IModelNotificationListener<T> {

    public void refresh();

    public void notifysetInput(Collection<T> input);

    public void notifyUpdate(T element, Object oldValue, Object newValue);

    public void notifyUpdateFailure(T element, String reason);

    public void notifyRemove(Collection<T> elements);

    public void notifyAdd(Collection<T> elements);
}
