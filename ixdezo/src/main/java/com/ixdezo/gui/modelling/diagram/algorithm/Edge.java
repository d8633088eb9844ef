/*
 * Segment of a routing graph between two Vertex objects, used to hold the pieces of connection
 * paths. The constructor links the edge into the source's edge list, into the target's list too
 * when it is undirected, and into the graph's edge list when a graph is given. Geometry queries
 * (hit testing, orientation, length, center) read the two vertex points, and split inserts a new
 * vertex between the source and this edge. Length, hasCost and isFixedCost carry path cost;
 * getLength reports 0 when hasCost is false.
 */
package com.ixdezo.gui.modelling.diagram.algorithm;

import com.ixdezo.gui.modelling.diagram.Joint;

import java.io.Serializable;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class Edge implements Serializable {
    private Vertex source;
    private Vertex target;
    private boolean directional;
    private Object data;
    private int length;
    private boolean hasCost;
    private boolean isFixedCost;
    private boolean isManuallyPositioned;

    /**
     * Transient, so it is null after deserialization; split then creates a vertex and an edge that
     * are not registered in any graph.
     */
    private transient Graph graph;
    
    /**
     * Remembers the orientation last seen while the endpoints differed, so a zero-length edge
     * keeps reporting that orientation.
     */
    public transient boolean wasVertical = false;
    
    public Edge(Graph graph, Vertex source, Vertex target) {
        this(graph, source, target, false, 0, null);
    }
    
    public Edge(Graph graph, Vertex source, Vertex target, boolean directional) {
        this(graph, source, target, directional, 0, null);
    }
    
    /**
     * hasCost starts out true. The contains checks stop the edge from being listed twice in a
     * vertex's list; because Edge does not override equals, they compare identity.
     */
    public Edge(Graph graph, Vertex source, Vertex target, boolean directional, int length, Object data) {
        this.graph = graph;
        this.source = source;
        this.target = target;
        this.directional = directional;
        this.length = length;
        this.hasCost = true;
        this.data = data;
        if (!source.getEdges().contains(this)) {
            source.getEdges().add(this);
        }
        if (!directional) {
            if (!target.getEdges().contains(this)) {
                target.getEdges().add(this);
            }
        }
        if (graph != null) {
            graph.getEdges().add(this);
        }
    }
    
    /**
     * True when either endpoint carries a Joint.
     */
    public final boolean isAttachedToJoint() {
        if (source.getJoint() == null && target.getJoint() == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Tests the segment's bounding box grown by tolerance on every side. For example, source
     * (10,20), target (10,80) and tolerance 3 give x 7, y 17, width 6, height 66; SWT's contains
     * excludes the far edges, so x 7..12 and y 17..82 count as hits.
     */
    public final boolean isHit(Point pt, int tolerance) {
        int minX = Math.min(source.getPoint().x, target.getPoint().x);
        int minY = Math.min(source.getPoint().y, target.getPoint().y);
        int maxX = Math.max(source.getPoint().x, target.getPoint().x);
        int maxY = Math.max(source.getPoint().y, target.getPoint().y);
        Rectangle cellBounds = new Rectangle(minX - tolerance, minY - tolerance, maxX - minX + tolerance * 2, maxY - minY + tolerance * 2);
        
        return cellBounds.contains(pt);
    }
    
    /**
     * When the endpoints coincide, orientation cannot be measured, so the cached flag is returned;
     * otherwise a shared x means vertical and the cache is refreshed.
     */
    public final boolean isVertical() {
        if (source.getPoint().equals(target.getPoint())) {
            return wasVertical;
        } else {
            wasVertical = source.getPoint().x == target.getPoint().x;
            return wasVertical;
        }
    }
    
    public final boolean isHorizontal() {
        if (source.getPoint().equals(target.getPoint())) {
            return !wasVertical;
        } else {
            // Records "y differs" as vertical, so for an axis-aligned edge this agrees with
            // isVertical, and both methods update the same cache.
            wasVertical = source.getPoint().y != target.getPoint().y;
            return !wasVertical;
        }
    }
    
    /**
     * Only axis-aligned edges can contain a point, and both ends count. For example, (0,5)-(10,5)
     * contains (10,5) but not (11,5); a diagonal edge contains nothing.
     */
    public final boolean containsPoint(Point pt) {
        boolean onHorizontal = source.getPoint().y == target.getPoint().y && pt.x >= Math.min(source.getPoint().x, target.getPoint().x) && pt.x <= Math.max(source.getPoint().x, target.getPoint().x);
        boolean onVertical = !onHorizontal && source.getPoint().x == target.getPoint().x && pt.y >= Math.min(source.getPoint().y, target.getPoint().y) && pt.y <= Math.max(source.getPoint().y, target.getPoint().y);
        
        if (onHorizontal || onVertical) {
            return true;
        } else {
            return false;
        }
    }
    
    //
    //Vertex(source) ---e1(this)---> Vertex(target) 
    //
    // e1 is split between source and target
    //
    // source.removeEdge(e1)
    // v2 = new Vertex, e0 = new Edge(source, v2) with the given length
    // v2.addEdge(e1)
    // e1.setSource(v2);
    //
    // if e1 undirected
    // v2.addEdge(e0)
    // 
    // returns e0
    public Edge split(int length) {
        // Detaching from the source first means the constructor below appends the new edge to the
        // source's list in this edge's place. The new edge runs source to newVertex and takes the
        // given length, while this edge keeps its own length and runs newVertex to target.
        // newVertex gets no point. For an undirected edge, the constructor has already put newEdge
        // first in newVertex's list, so that list ends up [newEdge, this]; for a directed edge it
        // is [this]. The target's list is not touched.
        source.getEdges().remove(this);
        Vertex newVertex = new Vertex(graph);
        Edge newEdge = new Edge(graph, source, newVertex, directional, length, data);
        newVertex.getEdges().add(this);
        setSource(newVertex);
        if (this.isNonDirectional() && !newVertex.getEdges().contains(newEdge)) {
            newVertex.getEdges().add(newEdge);
        }
        
        return newEdge;
    }

    public boolean isDigraph() {
        return directional;
    }

    public boolean isNonDirectional() {
        return !directional;
    }

    public Vertex getSource() {
        return source;
    }

    public void setSource(Vertex source) {
        this.source = source;
    }

    public Vertex getTarget() {
        return target;
    }

    public void setTarget(Vertex target) {
        this.target = target;
    }

    public boolean isDirectional() {
        return directional;
    }

    public void setDirectional(boolean directional) {
        this.directional = directional;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Uncosted edges count as 0 whatever length was stored.
     */
    public int getLength() {
        return hasCost() ? length : 0;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean hasCost() {
        return hasCost;
    }

    public void setHasCost(boolean hasCost) {
        this.hasCost = hasCost;
    }

    public boolean isFixedCost() {
        return isFixedCost;
    }

    public void setFixedCost(boolean isFixedCost) {
        this.isFixedCost = isFixedCost;
    }

    public boolean isManuallyPositioned() {
        return isManuallyPositioned;
    }

    public void setManuallyPositioned(boolean isManuallyPositioned) {
        this.isManuallyPositioned = isManuallyPositioned;
    }
    
    /**
     * Compares joints by identity and checks the source first; returns null when neither end holds
     * the joint.
     */
    public Vertex getJointVertex(Joint joint) {
        Vertex res = null;
        
        if (source.getJoint() == joint) {
            res = source;
        } else if (target.getJoint() == joint) {
            res = target;
        }
        
        return res;
    }
    
    /**
     * Returns the end opposite the one holding the joint, or null if neither holds it.
     */
    public Vertex getNonJointVertex(Joint joint) {
        Vertex res = null;
        
        if (source.getJoint() == joint) {
            res = target;
        } else if (target.getJoint() == joint) {
            res = source;
        }
        
        return res;
    }
    
    /**
     * Returns the larger of the x and y spans, which is the true length for an axis-aligned edge;
     * for example, (0,0)-(30,40) gives 40.
     */
    public int getGeometricLength() {
       int minX = Math.min(source.getPoint().x, target.getPoint().x);
       int minY = Math.min(source.getPoint().y, target.getPoint().y);
       int maxX = Math.max(source.getPoint().x, target.getPoint().x);
       int maxY = Math.max(source.getPoint().y, target.getPoint().y);
       
       return Math.max(maxX - minX, maxY - minY); 
    }
    
    /**
     * Integer division rounds the midpoint down, for example (10,5)-(15,5) gives (12,5). For the
     * vertical case x is maxX, which is the shared x. Calling isHorizontal also refreshes the
     * cached orientation.
     */
    public Point getCenterPoint() {
        int minX = Math.min(source.getPoint().x, target.getPoint().x);
        int minY = Math.min(source.getPoint().y, target.getPoint().y);
        int maxX = Math.max(source.getPoint().x, target.getPoint().x);
        int maxY = Math.max(source.getPoint().y, target.getPoint().y);
        
        return isHorizontal() /* same y */?
                   new Point(minX + (maxX - minX) / 2, maxY) :
                   new Point(maxX, minY + (maxY - minY) / 2); /* same x */
    }

}
