/*
 * A canvas that paints a diagram canvas at a reduced scale and lets the user drag on it to scroll
 * that diagram. Painting is handed to the diagram's draw method with this control as the target.
 * Mouse down records the start point in diagram coordinates along with the diagram's scroll
 * offsets, each mouse move shifts those offsets by the distance dragged, and mouse up ends the
 * drag. Nothing is painted or dragged until setDiagramCanvas supplies a diagram.
 */
package com.ixdezo.gui.modelling;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * The mini map panel of the diagrammer.
 * Shows a copy of a {@link DiagramCanvas}; dragging on it scrolls the {@link DiagramCanvas}.
 *
 */
public class Minimap extends Canvas {
    private DiagramCanvas diagramCanvas;
    /**
     * Drag start in diagram coordinates; mouseDown sets it and mouseUp clears it, and mouseMove
     * scrolls only while it is non-null.
     */
    private Point startDrag;
    /**
     * Scroll offsets of the diagram when the drag began; each move is applied relative to these,
     * not added on top of the previous move.
     */
    private Point startOffsets;

    public Minimap(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent evt) {
                if (diagramCanvas != null) {
                    diagramCanvas.draw(evt, Minimap.this);
                }
            }
        });
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent evt) {
                // No drag while no diagram is shown (ModellingCtl clears it for script tabs).
                if (diagramCanvas == null) return;
                startDrag = new Point(evt.x, evt.y);
                // Inverting maps the minimap pixel back to diagram coordinates, so drag distances
                // are measured in diagram units.
                transformPoint(startDrag, true);
                startOffsets = diagramCanvas.getScrollOffsets();
                Point offsets = diagramCanvas.getScrollOffsets();
                Rectangle rect = diagramCanvas.getClientArea();
                rect.x += offsets.x;
                rect.y += offsets.y;
            }

            @Override
            public void mouseUp(MouseEvent evt) {
                startDrag = null;
            }
        });
        this.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent evt) {
                if (startDrag != null) {
                    Point pos = new Point(evt.x, evt.y);
                    transformPoint(pos, true);
                    Point diff = new Point(pos.x - startDrag.x, pos.y - startDrag.y);
                    // Offsets are clamped at zero: start offsets (100, 50) with a diff of (-120,
                    // 30) give (0, 80).
                    Point newOffsets = new Point(Math.max(0, startOffsets.x + diff.x), Math.max(0, startOffsets.y + diff.y));
                    diagramCanvas.setScrollOffsets(newOffsets.x, newOffsets.y);
                    // Redraw followed by update on both canvases paints at once, so the diagram
                    // and the minimap follow the drag without waiting for the event loop.
                    diagramCanvas.redraw();
                    diagramCanvas.update();
                    Minimap.this.redraw();
                    Minimap.this.update();
                }
            }
        });
    }

    /**
     * Scales pt by the diagram's fit-to-minimap factor, or by its inverse when invert is true, and
     * writes the result back into pt; with a factor of 0.25, inverting turns (40, 20) into (160,
     * 80). Requires diagramCanvas to be set.
     */
    public Point transformPoint(Point pt, boolean invert) {
        float scaleToFit = diagramCanvas.computeScaleToFit(Minimap.this);
        Transform tr = new Transform(getDisplay());
        float[] points = new float[2];
        try {
            tr.translate(0, 0);
            tr.scale(scaleToFit, scaleToFit);
            if (invert) {
                tr.invert();
            }
            points[0] = pt.x;
            points[1] = pt.y;
            tr.transform(points);
        } finally {
            // The Transform holds a native resource, so it is released even if transforming
            // throws.
            tr.dispose();
        }
        // The int cast truncates toward zero, so fractional coordinates lose their remainder.
        pt.x = (int) points[0];
        pt.y = (int) points[1];
        return pt;
    }


    public void setDiagramCanvas(DiagramCanvas diagramCanvas) {
        this.diagramCanvas = diagramCanvas;
    }

}
