/*
 * Node of the routing graph: a point, an optional Joint, arbitrary data and an ordered list of
 * incident edges. The constructor adds the vertex to the graph's vertex list when a graph is
 * given. minDistance and previous are public transient fields that this class never reads.
 */
package com.ixdezo.gui.modelling.diagram.algorithm;

import com.ixdezo.gui.modelling.diagram.Joint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

public class Vertex implements Serializable {
    public transient int minDistance = 0;
    public transient Vertex previous = null;
    
    /**
     * Order matters because Path.cleanup follows the edge at index 0.
     */
    private List<Edge> edges = new ArrayList<Edge>(9);
    private Point point;
    private Joint joint;
    private Object data;
    
    public  Vertex(Graph graph) {
        if (graph != null) {
            graph.getVertices().add(this);
        }
    }
    
    public Vertex(Graph graph, Point pt) {
        this(graph);
        this.point = pt;
    }
    
    public List<Edge> getEdges() {
        return edges;
    }
    
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
    
    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Joint getJoint() {
        return joint;
    }

    public void setJoint(Joint joint) {
        this.joint = joint;
    }
    
    /**
     * Collects each edge's target in list order; an undirected edge where this vertex is the
     * target yields this vertex itself.
     */
    public List<Vertex> getVertices() {
        ArrayList<Vertex> res = new ArrayList<Vertex>();
        
        for (Edge edge : edges) {
            res.add(edge.getTarget());
        }
        
        return res;
    }
    
    /**
     * Leaves exactly one edge, which then becomes the index-0 edge that Path.cleanup follows.
     */
    public void setEdge(Edge edge) {
        edges.clear();
        edges.add(edge);
    }
}
