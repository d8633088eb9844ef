/*
 * Keeps registered views and listeners in plain lists; listeners are called in registration order.
 * activateView and deactivateView do not check that the view is registered.
 */
package com.ixdezo.gui.view;

import java.util.ArrayList;

public class ViewController {
    private ArrayList<IView> views;
    private ArrayList<IViewListener> listeners;

    public ViewController() {
        listeners = new ArrayList<IViewListener>();
        views = new ArrayList<IView>();
    }

    public void registerListener(IViewListener listener) {
        listeners.add(listener);
    }

    public void registerView(IView view) {
        views.add(view);
    }

    public void unregisterView(IView view) {
        // Removes only the first occurrence if a view was registered twice.
        views.remove(view);
    }

    /**
     * Stops at the first dirty view; with no views the answer is false.
     */
    public boolean isDirtyViews() {
        boolean dirty = false;
        for (IView view : views) {
            if (view.getViewDirty()) {
                dirty = true;
                break;
            }
        }
        return dirty;
    }

    public void activateView(IView view) {
        for (IViewListener listener : listeners) {
            listener.onViewActivated(view);
        }
    }

    public void deactivateView(IView view) {
        for (IViewListener listener : listeners) {
            listener.onViewDeactivated(view);
        }
    }
}
