/*
 * A route for a Relation through the routing graph, kept both as an ordered edge list and an
 * ordered vertex list plus start and end vertices. Paths order themselves by a transient cost that
 * callers build up with setCost and increaseCost, so candidate routes can be sorted. cleanup
 * rebuilds both lists by following each vertex's first edge from start to end, and simplify merges
 * consecutive edges with the same orientation. Hit testing, overlap search and label placement
 * scan the edge list.
 */
package com.ixdezo.gui.modelling.diagram.algorithm;

import com.ixdezo.gui.modelling.diagram.Entity;
import com.ixdezo.gui.modelling.diagram.Relation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Point;

public class Path implements Comparable<Path>, Serializable {
    private Relation relation;
    private Vertex start;
    private Vertex end;
    private List<Edge> edges;
    private transient Point labelPoint;
    private List<Vertex> vertices;
    
    private boolean isManuallyPositioned;

    /**
     * Transient, so a deserialized path has cost 0.
     */
    private transient int cost;
    
    public Path(List<Vertex> vertices, List<Edge> edges) {
        this.vertices = vertices;
        this.edges = edges;
        this.cost = 0;
    }
    
    /**
     * Returns the first edge in list order whose tolerance box contains the point, or null if none
     * does.
     */
    public Edge getHit(Point pt, int tolerance) {
        Edge hit = null;
        
        for (Edge edge : edges) {
            if (edge.isHit(pt, tolerance)) {
                hit = edge;
                break;
            }
        }
        
        return hit;
    }

    /**
     * Throws IndexOutOfBoundsException on a path with no edges; the same applies to getEndEdge.
     */
    public Edge getStartEdge() {
        return edges.get(0);
    }
    
    public Edge getEndEdge() {
        return edges.get(edges.size() - 1);
    }
    
    /**
     * Needs start to have a Joint. When the goal is the start's entity, the scan runs from the
     * last edge backwards, otherwise from the first. It returns the first edge in that order that
     * the goal contains, or null.
     */
    public Edge getFirstOverlapping(Edge nonOverlapping, Entity goal) {
        Edge res = null;
        ArrayList<Edge> scan = new ArrayList<Edge>(edges);
        if (goal == start.getJoint().getEntity()) {
            Collections.reverse(scan);
        }
        for (Edge edge : scan) {
            if (goal.contains(edge)) {
                res = edge;
                break;
            }
        }
        
        return res;
    }
    
    /**
     * Picks the geometrically longest edge, keeping the earlier one on ties because the test is
     * strict; for lengths 20, 50, 50 the second edge wins. The label goes at that edge's center,
     * or at (0,0) when there are no edges.
     */
    public Point suggestedLabelPosition() {
        Point res = new Point(0, 0);
       
        Edge longest = null;
        for (Edge edge : edges) {
            if (longest == null) {
                longest = edge;
            } else {
                int len = edge.getGeometricLength();
                if (len > longest.getGeometricLength()) {
                    longest = edge;
                }
            }
        }
        
        if (longest != null) {
            res = longest.getCenterPoint();
        }
        return res;
    }
    
    /**
     * Relies on every vertex on the route holding its outgoing edge at index 0, which
     * Vertex.setEdge sets up. The walk throws if a vertex has no edges and stops early if a target
     * is null; end is appended only when reached.
     */
    public void cleanup() {
        List<Edge> newEdges = new ArrayList<Edge>(); 
        List<Vertex> newVertices = new ArrayList<Vertex>();
        
        Vertex current = start;

        int debugCount = 0;
        while (current != null) {
            // The counter lets at most 1001 steps through, which cuts off a cycle that never
            // reaches end.
            if (debugCount++ > 1000) {
                throw new RuntimeException("DEBUG: Invalid path length");
            }
            
            newVertices.add(current);
            newEdges.add(current.getEdges().get(0));
            current = current.getEdges().get(0).getTarget();
            
            if (current == end) {
                // add the last vertex
                newVertices.add(current);
                break;
            }
        }
        
        // Refills the existing lists instead of replacing them, so anyone holding those list
        // objects sees the rebuilt route.
        edges.clear();
        edges.addAll(newEdges);
        vertices.clear();
        vertices.addAll(newVertices);
    }
    
    /**
     * Each vertex's edge list is first cut down to this path's edges. Then, for each pair of
     * neighbours that are both horizontal or both vertical, the earlier edge is stretched to the
     * later edge's target, the joining vertex is dropped and the later edge is marked dead. For
     * example, A (0,0)-(10,0), B (10,0)-(20,0), C (20,0)-(20,5): A becomes (0,0)-(20,0), (10,0) is
     * dropped and B dies; C then becomes the new previous edge. Dead edges are removed after the
     * loop because removing while iterating would throw ConcurrentModificationException.
     */
    public void simplify() {
        Path path = this;
        // With fewer than two vertices there is nothing to merge.
        if (path.getVertices() == null || path.getVertices().size() < 2) {
            return;
        }
        
        for (Vertex v : path.getVertices()) {
            v.getEdges().retainAll(path.getEdges());
        }

        List<Edge> deadEdges = new ArrayList<Edge>();
        Set<Vertex> validVertices = new HashSet<Vertex>();

        Edge prevEdge = null;
        for (Edge currentEdge : path.getEdges()) {
            if (prevEdge == null) {
                prevEdge = currentEdge;
            } else {
                if (currentEdge.isHorizontal() && prevEdge.isHorizontal()) {
                    // both horizontal
                    path.getVertices().remove(prevEdge.getTarget());
                    deadEdges.add(currentEdge);
                    prevEdge.setTarget(currentEdge.getTarget());
                    validVertices.add(prevEdge.getSource());
                    validVertices.add(prevEdge.getTarget());
                } else if (currentEdge.isVertical() && prevEdge.isVertical()) {
                    // both vertical
                    path.getVertices().remove(prevEdge.getTarget());
                    deadEdges.add(currentEdge);
                    prevEdge.setTarget(currentEdge.getTarget());
                    validVertices.add(prevEdge.getSource());
                    validVertices.add(prevEdge.getTarget());
                } else {
                    prevEdge = currentEdge;
                }
            }
        }
        
        for (Edge dead : deadEdges) {
            path.getEdges().remove(dead);
        }
    }
    
    public Vertex getStart() {
        return start;
    }

    public void setStart(Vertex start) {
        this.start = start;
    }

    public Vertex getEnd() {
        return end;
    }

    public void setEnd(Vertex end) {
        this.end = end;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    /**
     * Both lists must be mutable because they are cleared and refilled in place.
     */
    public void setSingleEdge(Edge edge) {
        this.setStart(edge.getSource());
        this.setEnd(edge.getTarget());
        edges.clear();
        edges.add(edge);

        vertices.clear();
        vertices.add(start);
        vertices.add(end);
    }

    public void setEdges(List<Edge> edges) {
        this.edges = edges;
    }

    public List<Vertex> getVertices() {
        return vertices;
    }

    public void setVertices(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }
    
    /**
     * Sorts ascending by cost. Integer.compare avoids the overflow that subtracting two costs
     * could cause.
     */
    public int compareTo(Path other) {
        return Integer.compare(this.cost, other.cost);
    }
    
    public void increaseCost(int cost) {
        this.cost += cost;
    }
    
    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public boolean isManuallyPositioned() {
        return isManuallyPositioned;
    }

    public void setManuallyPositioned(boolean isManuallyPositioned) {
        this.isManuallyPositioned = isManuallyPositioned;
    }
    
    /**
     * Prints to standard output the route walked from start through first edges, then the stored
     * vertices, then the stored edges.
     */
    public void dump() {
        System.out.println("\nStart to end\n------------------\n");
        for (Vertex current = start; current != null; current = current.getEdges().get(0).getTarget()) {
            System.out.println(current.getPoint());
            if (current == end) {
                break;
            }
        }
        System.out.println("\nVertices\n------------------\n");
        for (Vertex curr : vertices) {
            System.out.println(curr.getPoint());
        }
        System.out.println("\nEdges\n------------------\n");
        for (Edge edge : edges) {
            System.out.println(edge.getSource().getPoint() + "->" + edge.getTarget().getPoint());
        }
    }
}
