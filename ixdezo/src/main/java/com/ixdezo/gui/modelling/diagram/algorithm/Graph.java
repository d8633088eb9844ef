/*
 * Builds and searches an orthogonal routing graph for drawing a relation line between two diagram
 * entities. The static factories read both entities' rectangles and joint positions, create Vertex
 * and Edge objects tied to a new Graph, set its start and end vertices, and finish with
 * computeGeometricCosts so costed, non-fixed horizontal or vertical edges get their axis length.
 * findShortestPath then runs a cost-bounded depth-first search from start to end. split inserts
 * vertices on existing axis-aligned edges while a graph is assembled, and drawEdges and drawPaths
 * render the result onto an SWT PaintEvent.
 */
package com.ixdezo.gui.modelling.diagram.algorithm;

import com.ixdezo.gui.modelling.diagram.PaintContext;
import com.ixdezo.gui.modelling.diagram.Relation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Holds the routing elements plus the start and end vertices the search runs between.
 */
public class Graph
{
	/**
	 * start and end are the defaults used by findShortestPath; both stay null until setStart and
	 * setEnd are called.
	 */
	private Vertex          start     = null;
	private Vertex          end       = null;
	private Set<Edge>       visited;
	/**
	 * getEdges and getVertices return these live lists, so changes made through them are seen by
	 * computeGeometricCosts, split and drawEdges.
	 */
	private ArrayList<Edge> edges     = null;
	private ArrayList<Vertex> vertices = null;
	
	public Graph()
	{
		this(null);
	}
	/**
	 * Only the start is set here; end stays null until setEnd.
	 */
	public Graph(Vertex start)
	{
    this.start = start;
		edges = new ArrayList<Edge>();
		vertices = new ArrayList<Vertex>();
	}
	public ArrayList<Edge> getEdges()
	{
		return edges;
	}
	public ArrayList<Vertex> getVertices()
	{
		return vertices;
	}
	public void computeGeometricCosts()
	{
		for (Edge edge : edges)
		{
			if(edge.hasCost() && !edge.isFixedCost())
			{
				// Horizontal edge: the length is the x distance, e.g. (10,50)-(90,50) gives 80.
				if (edge.getSource().getPoint().y == edge.getTarget().getPoint().y)
				{
					edge.setLength(Math.abs(edge.getSource().getPoint().x - edge.getTarget().getPoint().x));
				}
				// The vertical test comes second, so a zero-length edge passes both and ends with
				// 0. An edge that is neither horizontal nor vertical keeps its previous length.
				if (edge.getSource().getPoint().x == edge.getTarget().getPoint().x)
				{
					edge.setLength(Math.abs(edge.getSource().getPoint().y - edge.getTarget().getPoint().y));
				}
			}
		}
	}

	/**
	 * Takes the first edge in list order that is horizontal or vertical and passes through where,
	 * calls Edge.split on it and moves the returned edge's target onto where. The offset is
	 * measured from the smaller-coordinate end, not from the source. Returns null when no edge
	 * contains the point.
	 */
	public Edge split(Point where)
	{
		Edge res = null;
		for (Edge edge : edges)
		{
			if (edge.getSource().getPoint().y == edge.getTarget().getPoint().y && edge.getSource().getPoint().y == where.y)
			{
				int left = Math.min(edge.getSource().getPoint().x, edge.getTarget().getPoint().x);
				int right = Math.max(edge.getSource().getPoint().x, edge.getTarget().getPoint().x);
				// Endpoints count as inside. Example: edge (10,50)-(90,50) and where (30,50) give
				// left 10 and right 90, so split(20) is called.
				if (where.x >= left && where.x <= right)
				{
					res = edge.split(where.x - left);
					res.getTarget().setPoint(where);
					// Returning at once means the loop never continues over the edges list after a
					// split.
					return res;
				}
			}
			if (edge.getSource().getPoint().x == edge.getTarget().getPoint().x && edge.getSource().getPoint().x == where.x)
			{
				int top = Math.min(edge.getSource().getPoint().y, edge.getTarget().getPoint().y);
				int bottom = Math.max(edge.getSource().getPoint().y, edge.getTarget().getPoint().y);
				if (where.y >= top && where.y <= bottom)
				{
					res = edge.split(where.y - top);
					res.getTarget().setPoint(where);
					return res;
				}
			}
		}
		return res;
	}
	
	/**
	 * Vertices already drawn by drawPaths. Nothing here clears it, so it persists across calls and
	 * a later call skips every vertex recorded before.
	 */
	public Set<Vertex> vis = new HashSet<Vertex>();
	
	/**
	 * Depth-first walk from node over getVertices that draws a line to each neighbour before
	 * recursing; vis stops revisits, so cycles end. The 5x5 oval's bounding box starts at node's
	 * point, it is drawn once per neighbour, and a vertex with no neighbours gets none.
	 */
	public void drawPaths(PaintEvent evt, Vertex node) 
	{
		if(vis.contains(node))
			return;
		vis.add(node);
		for (Vertex v: node.getVertices()) 
		{ 
		    evt.gc.drawLine(node.getPoint().x, node.getPoint().y, v.getPoint().x, v.getPoint().y); 
		    evt.gc.drawOval(node.getPoint().x, node.getPoint().y, 5,5);
			drawPaths(evt, v); 
		} 		
	}

	/**
	 * Draws every edge as a line with small ovals at both ends and labels each end with its x,y
	 * coordinates, 10 pixels right of and above the point.
	 */
	public void drawEdges(PaintEvent evt)
	{
		PaintContext ctx = (PaintContext)evt.data;
		for (Edge edge : edges)
		{
			evt.gc.drawLine(edge.getSource().getPoint().x, edge.getSource().getPoint().y, edge.getTarget().getPoint().x, edge.getTarget().getPoint().y);
			evt.gc.drawOval(edge.getSource().getPoint().x, edge.getSource().getPoint().y,5,5);
			evt.gc.drawOval(edge.getTarget().getPoint().x, edge.getTarget().getPoint().y,5,5);
			evt.gc.drawText(edge.getSource().getPoint().x+","+edge.getSource().getPoint().y , edge.getSource().getPoint().x+10, edge.getSource().getPoint().y-10);
			evt.gc.drawText(edge.getTarget().getPoint().x+","+edge.getTarget().getPoint().y , edge.getTarget().getPoint().x+10, edge.getTarget().getPoint().y-10);
		}
	}

	
	/**
	 * Builds the minimal route for a relation. The start and end vertices sit at the joint
	 * positions and are joined through one bend for an L route or two bends for a Z route. Any
	 * exception is printed and the graph built so far is returned.
	 */
	public static Graph createJointRoutingGraph(Relation relation)
	{
		// attachment side codes, in the order of getAbsEdgeCenters
		final byte ATTACHMENT_MAP[] = 
		{
			3,
			2,
			4,
			1,
		};

		Rectangle srect = relation.getSourceJoint().getEntity().getSizeLocation();
		Rectangle trect = relation.getTargetJoint().getEntity().getSizeLocation();
		Point srcJoint = relation.getSourceJoint().getJointPos(true);
		Point targetJoint = relation.getTargetJoint().getJointPos(true);

		Graph graph = new Graph();
		try
		{
			Vertex start = null;
			Vertex end = null;
			// 3 is kept when no side matches. Per getAbsEdgeCenter, code 3 is the top edge, 2 the
			// right, 4 the bottom and 1 the left.
			int startAttachment = 3;  
			int endAttachment = 3;
			int attachmentIndex = 0;
			
			// The centers themselves are not read; the loop only advances attachmentIndex until
			// ATTACHMENT_MAP meets the joint's effective side. If nothing matches, start stays
			// null and the graph's start is not set.
			for(Point center : graph.getAbsEdgeCenters(srect))
			{
				if(ATTACHMENT_MAP[attachmentIndex] != relation.getSourceJoint().getEffectiveAttachmentSide())
				{
					attachmentIndex++;
					continue;
				}
				startAttachment = ATTACHMENT_MAP[attachmentIndex];
				start = new Vertex(graph);
				start.setPoint(srcJoint);
				start.setJoint(relation.getSourceJoint());
				graph.setStart(start);
				break;
			}
			
			// Reset so the target loop walks the map from its first entry.
			attachmentIndex = 0;

			for(Point center : graph.getAbsEdgeCenters(trect))
			{
				if(ATTACHMENT_MAP[attachmentIndex] != relation.getTargetJoint().getEffectiveAttachmentSide())
				{
					attachmentIndex++;
					continue;
				}
				endAttachment = ATTACHMENT_MAP[attachmentIndex];
				end = new Vertex(graph);
				end.setPoint(targetJoint);
				end.setJoint(relation.getTargetJoint());
				graph.setEnd(end);
				break;
			}
			
			// One bend suffices when one end leaves vertically (top 3, bottom 4) and the other
			// enters horizontally (right 2, left 1), or the reverse. Example: start on top at
			// (100,200) and end on left at (300,50) give a bend at (100,50): up, then right.
			Vertex bend = null;
			if (	(startAttachment == 3 && endAttachment == 1)
				|| (startAttachment == 3 && endAttachment == 2)
				|| (startAttachment == 4 && endAttachment == 1)
				|| (startAttachment == 4 && endAttachment == 2)
				)
			{
				// start and end are dereferenced here, so a side that matched nothing and left one
				// of them null ends in the catch.
				bend = new Vertex(graph);
				bend.setPoint(new Point(start.getPoint().x, end.getPoint().y));
			}
			else if (	(startAttachment == 2 && endAttachment == 4) 
				|| (startAttachment == 2 && endAttachment == 3) 
				|| (startAttachment == 1 && endAttachment == 4)
				|| (startAttachment == 1 && endAttachment == 3)
				)
			{
				bend = new Vertex(graph);
				bend.setPoint(new Point(end.getPoint().x, start.getPoint().y));
			}
			if(bend != null)
			{
				new Edge(graph, start, bend, true);
				new Edge(graph, bend, end, true);
			}
			else
			{
				// Any pair not matched below, such as both joints on the same side, adds no edges.
				int minSpacing = 32;
				// Opposite vertical sides use two bends on the line halfway between. Example:
				// start (100,200) on top and end (300,100) give distance 100 and bends (100,150)
				// and (300,150). Integer division truncates, so with an odd distance the line sits
				// one unit nearer the start.
				if (startAttachment == 3 && endAttachment == 4)
				{
					int distance = start.getPoint().y - end.getPoint().y;
					Vertex bend1 = new Vertex(graph);
					bend1.setPoint(new Point(start.getPoint().x, start.getPoint().y - distance/2));
					Vertex bend2 = new Vertex(graph);
					bend2.setPoint(new Point(end.getPoint().x, start.getPoint().y - distance/2));
					new Edge(graph, start, bend1, true);
					new Edge(graph, bend1, bend2, true);
					new Edge(graph, bend2, end, true);
				}
				else if (startAttachment == 4 && endAttachment == 3)
				{
					int distance = end.getPoint().y - start.getPoint().y;
					Vertex bend1 = new Vertex(graph);
					bend1.setPoint(new Point(start.getPoint().x, start.getPoint().y + distance/2));
					Vertex bend2 = new Vertex(graph);
					bend2.setPoint(new Point(end.getPoint().x, start.getPoint().y + distance/2));
					new Edge(graph, start, bend1, true);
					new Edge(graph, bend1, bend2, true);
					new Edge(graph, bend2, end, true);
				}
				else if (startAttachment == 2 && endAttachment == 1)
				{
					int distance = end.getPoint().x - start.getPoint().x;
					Vertex bend1 = new Vertex(graph);
					bend1.setPoint(new Point(start.getPoint().x + distance/2, start.getPoint().y));
					Vertex bend2 = new Vertex(graph);
					bend2.setPoint(new Point(start.getPoint().x + distance/2, end.getPoint().y));
					new Edge(graph, start, bend1, true);
					new Edge(graph, bend1, bend2, true);
					new Edge(graph, bend2, end, true);
				}
				else if (startAttachment == 1 && endAttachment == 2)
				{
					int distance = start.getPoint().x - end.getPoint().x;
					Vertex bend1 = new Vertex(graph);
					bend1.setPoint(new Point(start.getPoint().x - distance/2, start.getPoint().y));
					Vertex bend2 = new Vertex(graph);
					bend2.setPoint(new Point(start.getPoint().x - distance/2, end.getPoint().y));
					new Edge(graph, start, bend1, true);
					new Edge(graph, bend1, bend2, true);
					new Edge(graph, bend2, end, true);
				}
			}
			// Sets each costed, non-fixed edge's length from its geometry before the graph is
			// returned.
			graph.computeGeometricCosts();
		}
		catch(Exception x)
		{
			// Failures are only printed; the caller still receives the partly built graph.
			x.printStackTrace();
		}
		return graph;
	}
	
	/**
	 * Builds a denser routing network. It uses the centers of both rectangles as start and end,
	 * adds their four side centers, direct L routes where a side faces the other entity, a ring 20
	 * units outside both rectangles, and up to two middle channels through the gap between them.
	 * With useJointPosition, the joint's own side vertex moves to the joint position and every
	 * other side gets a fixed penalty.
	 */
	public static Graph createOLD(Relation relation, boolean useJointPosition)
	{
		// attachment side codes, in the order of getAbsEdgeCenters
		final byte ATTACHMENT_MAP[] = 
		{
			3,
			2,
			4,
			1,
		};

		Rectangle srect = relation.getSourceJoint().getEntity().getSizeLocation();
		Rectangle trect = relation.getTargetJoint().getEntity().getSizeLocation();
		Point srcJoint = relation.getSourceJoint().getJointPos(true);
		Point targetJoint = relation.getTargetJoint().getJointPos(true);

		Graph graph = new Graph();
		try
		{
			// Start and end are rectangle centers, not joints; they reach the side vertices
			// through cost-free edges.
			Vertex start = new Vertex(graph);
			start.setPoint(graph.getAbsCenter(srect));
			Vertex end = new Vertex(graph);
			end.setPoint(graph.getAbsCenter(trect));
			graph.setStart(start);
			graph.setEnd(end);
			
			ArrayList<Vertex> sourceVertices = new ArrayList<Vertex>();
			int attachmentIndex = 0;
			// sourceVertices follows getAbsEdgeCenters order (0 top, 1 right, 2 bottom, 3 left),
			// which every index lookup below depends on.
			for(Point center : graph.getAbsEdgeCenters(srect))
			{
				Vertex v = new Vertex(graph);
				v.setPoint(center);
				v.setJoint(relation.getSourceJoint());
				sourceVertices.add(v);
				Edge e = new Edge(graph, start, v);
				// Without useJointPosition every center-to-side edge stays cost-free, so any side
				// may carry the route.
				e.setHasCost(false);
				if(useJointPosition)
				{
					if(ATTACHMENT_MAP[attachmentIndex] == relation.getSourceJoint().getEffectiveAttachmentSide())
					{
						v.setPoint(srcJoint);
					}
					else
					{
						// Integer.MAX_VALUE/65536 is 32767. Marking it fixed keeps
						// computeGeometricCosts from overwriting this penalty.
						e.setLength(Integer.MAX_VALUE/65536);
						e.setHasCost(true);
						e.setFixedCost(true);
					}
				}
				attachmentIndex++;
			}
			ArrayList<Vertex> targetVertices = new ArrayList<Vertex>();
			attachmentIndex = 0;
			for(Point center : graph.getAbsEdgeCenters(trect))
			{
				Vertex v = new Vertex(graph);
				v.setPoint(center);
				v.setJoint(relation.getTargetJoint());
				targetVertices.add(v);
				// Target edges run from the side vertex to end, the reverse of the source
				// direction.
				Edge e = new Edge(graph, v, end);
				e.setHasCost(false);
				if(useJointPosition)
				{
					if(ATTACHMENT_MAP[attachmentIndex] == relation.getTargetJoint().getEffectiveAttachmentSide())
					{
						v.setPoint(targetJoint);
					}
					else
					{
						e.setLength(Integer.MAX_VALUE/65536);
						e.setHasCost(true);
						e.setFixedCost(true);
					}
				}
				attachmentIndex++;
			}
			// Each of the eight L-shaped shortcuts is added only when the target side lies in the
			// quadrant the source side faces. Here the source top is below and left of the target
			// left side. Example: source top (50,200) and target left (150,80) give a bend at
			// (50,80): up, then right.
			if(sourceVertices.get(0).getPoint().y > targetVertices.get(3).getPoint().y && sourceVertices.get(0).getPoint().x < targetVertices.get(3).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(sourceVertices.get(0).getPoint().x, targetVertices.get(3).getPoint().y));
				new Edge(graph, sourceVertices.get(0), bend);
				new Edge(graph, bend, targetVertices.get(3));
			}
			// Source top to target right, with the target above and to the left.
			if(sourceVertices.get(0).getPoint().y > targetVertices.get(1).getPoint().y && sourceVertices.get(0).getPoint().x > targetVertices.get(1).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(sourceVertices.get(0).getPoint().x, targetVertices.get(1).getPoint().y));
				new Edge(graph, sourceVertices.get(0), bend);
				new Edge(graph, bend, targetVertices.get(1));
			}
			// Source bottom to target left, with the target below and to the right.
			if(sourceVertices.get(2).getPoint().y < targetVertices.get(3).getPoint().y && sourceVertices.get(2).getPoint().x < targetVertices.get(3).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(sourceVertices.get(2).getPoint().x, targetVertices.get(3).getPoint().y));
				new Edge(graph, sourceVertices.get(2), bend);
				new Edge(graph, bend, targetVertices.get(3));
			}
			// Source bottom to target right, with the target below and to the left.
			if(sourceVertices.get(2).getPoint().y < targetVertices.get(1).getPoint().y && sourceVertices.get(2).getPoint().x > targetVertices.get(1).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(sourceVertices.get(2).getPoint().x, targetVertices.get(1).getPoint().y));
				new Edge(graph, sourceVertices.get(2), bend);
				new Edge(graph, bend, targetVertices.get(1));
			}
			// The source now leaves sideways, so the bend takes the target x and the source y:
			// source right to target bottom, with the target above and to the right.
			if(sourceVertices.get(1).getPoint().y > targetVertices.get(2).getPoint().y && sourceVertices.get(1).getPoint().x < targetVertices.get(2).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(targetVertices.get(2).getPoint().x, sourceVertices.get(1).getPoint().y));
				new Edge(graph, sourceVertices.get(1), bend);
				new Edge(graph, bend, targetVertices.get(2));
			}
			// Source right to target top, with the target below and to the right.
			if(sourceVertices.get(1).getPoint().y < targetVertices.get(0).getPoint().y && sourceVertices.get(1).getPoint().x < targetVertices.get(0).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(targetVertices.get(0).getPoint().x, sourceVertices.get(1).getPoint().y));
				new Edge(graph, sourceVertices.get(1), bend);
				new Edge(graph, bend, targetVertices.get(0));
			}
			// Source left to target bottom, with the target above and to the left.
			if(sourceVertices.get(3).getPoint().y > targetVertices.get(2).getPoint().y && sourceVertices.get(3).getPoint().x > targetVertices.get(2).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(targetVertices.get(2).getPoint().x, sourceVertices.get(3).getPoint().y));
				new Edge(graph, sourceVertices.get(3), bend);
				new Edge(graph, bend, targetVertices.get(2));
			}
			// Source left to target top, with the target below and to the left.
			if(sourceVertices.get(3).getPoint().y < targetVertices.get(0).getPoint().y && sourceVertices.get(3).getPoint().x > targetVertices.get(0).getPoint().x)
			{
				Vertex bend = new Vertex(graph);
				bend.setPoint(new Point(targetVertices.get(0).getPoint().x, sourceVertices.get(3).getPoint().y));
				new Edge(graph, sourceVertices.get(3), bend);
				new Edge(graph, bend, targetVertices.get(0));
			}
			// Example: srect (0,0,100,50) and trect (200,100,80,40) give the ring x -20, y -20,
			// width 320 and height 180.
			int margin = 20;
			int x = Math.min(srect.x, trect.x) - margin;
			int y = Math.min(srect.y, trect.y) - margin;
			Rectangle outer  = new Rectangle(x, y, Math.max(srect.x + srect.width, trect.x + trect.width) + margin - x, Math.max(srect.y + srect.height, trect.y + trect.height) + margin - y);
			Point[] corners = graph.getAbsCorners(outer);
			Vertex c1 = new Vertex(graph, corners[0]);
			Vertex c2 = new Vertex(graph, corners[1]);
			Vertex c3 = new Vertex(graph, corners[2]);
			Vertex c4 = new Vertex(graph, corners[3]);
			// The ring runs c1, c2, c3, c4, so its top and bottom edges are horizontal and its
			// sides vertical, which split needs.
			new Edge(graph, c1, c2);
			new Edge(graph, c2, c3);
			new Edge(graph, c3, c4);
			new Edge(graph, c4, c1);
			// Each side center is projected straight out onto the ring edge it faces: top onto
			// c1's y, right onto c2's x, bottom onto c3's y, left onto c4's x. A null split adds
			// no spoke.
			ArrayList<Vertex> vertexList = sourceVertices;
			Edge newEdge = graph.split(new Point(vertexList.get(0).getPoint().x, c1.getPoint().y));
			if(newEdge != null)
				new Edge(graph, vertexList.get(0), newEdge.getTarget());
			newEdge = graph.split(new Point(c2.getPoint().x, vertexList.get(1).getPoint().y));
			if(newEdge != null)
				new Edge(graph, vertexList.get(1), newEdge.getTarget());
			newEdge = graph.split(new Point(vertexList.get(2).getPoint().x, c3.getPoint().y));
			if(newEdge != null)
				new Edge(graph, vertexList.get(2), newEdge.getTarget());
			newEdge = graph.split(new Point(c4.getPoint().x, vertexList.get(3).getPoint().y));
			if(newEdge != null)
				new Edge(graph, vertexList.get(3), newEdge.getTarget());
			// Target sides get the same spokes, directed from the ring toward the side vertex.
			vertexList = targetVertices;
			Edge targetSplit = graph.split(new Point(vertexList.get(0).getPoint().x, c1.getPoint().y));
			if(targetSplit != null)
				new Edge(graph, targetSplit.getTarget(), vertexList.get(0));
			targetSplit = graph.split(new Point(c2.getPoint().x, vertexList.get(1).getPoint().y));
			if(targetSplit != null)
				new Edge(graph, targetSplit.getTarget(), vertexList.get(1));
			targetSplit = graph.split(new Point(vertexList.get(2).getPoint().x, c3.getPoint().y));
			if(targetSplit != null)
				new Edge(graph, targetSplit.getTarget(), vertexList.get(2));
			targetSplit = graph.split(new Point(c4.getPoint().x, vertexList.get(3).getPoint().y));
			if(targetSplit != null)
				new Edge(graph, targetSplit.getTarget(), vertexList.get(3));
	
			// minSpacing is the smallest gap between the rectangles that gets a middle channel.
			int minSpacing = 32;
			int edgeHoriz_y = 0;
			
			// A horizontal channel is tried across the vertical gap. distance is the top of the
			// lower rectangle minus the bottom of the upper one. Example: srect y 0 height 100 and
			// trect y 200 height 50 give distance 100 and a channel at y 150.
			if((srect.y < trect.y || srect.y > trect.y + trect.height) && (trect.y < srect.y || trect.y > srect.y + srect.height))
			{
				int distance = Math.max(srect.y, trect.y) - Math.min(srect.y + srect.height, trect.y + trect.height); 
				if(distance >= minSpacing)
				{
					edgeHoriz_y = Math.abs(Math.min(srect.y + srect.height, trect.y + trect.height) + distance/2);
					// The channel runs between split points on the left (c1.x) and right (c2.x)
					// ring edges. If split finds no edge there, getTarget throws and construction
					// stops in the catch.
					new Edge(graph, graph.split(new Point(c1.getPoint().x, edgeHoriz_y)).getTarget(), graph.split(new Point(c2.getPoint().x, edgeHoriz_y)).getTarget());
					Edge newEdge2;
					// Vertices from source node
					Vertex srcToHoriz = null;
					// The source joins the channel from its top when that side lies below the
					// channel, otherwise from its bottom; the split point on the channel becomes
					// its junction.
					if(sourceVertices.get(0).getPoint().y > edgeHoriz_y)
					{
						newEdge2 = graph.split(new Point(sourceVertices.get(0).getPoint().x, edgeHoriz_y));
						new Edge(graph, sourceVertices.get(0), newEdge2.getTarget());
						srcToHoriz = newEdge2.getTarget();
					}
					else
					{
						newEdge2 = graph.split(new Point(sourceVertices.get(2).getPoint().x, edgeHoriz_y));
						new Edge(graph, sourceVertices.get(2), newEdge2.getTarget());
						srcToHoriz = newEdge2.getTarget();
					}
					// Vertices to target node
					Vertex dstToHoriz = null;
					// The target makes the same choice, with its edge directed from the channel to
					// the side.
					if(targetVertices.get(0).getPoint().y > edgeHoriz_y)
					{
						newEdge2 = graph.split(new Point(targetVertices.get(0).getPoint().x, edgeHoriz_y));
						new Edge(graph, newEdge2.getTarget(), targetVertices.get(0));
						dstToHoriz = newEdge2.getTarget();
					}
					else
					{
						newEdge2 = graph.split(new Point(targetVertices.get(2).getPoint().x, edgeHoriz_y));
						new Edge(graph, newEdge2.getTarget(), targetVertices.get(2));
						dstToHoriz = newEdge2.getTarget();
					}
					// Links the two junctions directly along the channel.
					if(srcToHoriz != null && dstToHoriz != null)
						new Edge(graph, srcToHoriz, dstToHoriz);
				}
			}
			int edgeVert_x = 0;
			// Vertical channel, built the same way across the horizontal gap between the top
			// (c1.y) and bottom (c4.y) ring edges.
			if((srect.x < trect.x || srect.x > trect.x + trect.width) && (trect.x < srect.x || trect.x > srect.x + srect.width))
			{
				int distance = Math.max(srect.x, trect.x) - Math.min(srect.x + srect.width, trect.x + trect.width); 
				if(distance >= minSpacing)
				{
					Vertex new1, new2;
					edgeVert_x = Math.abs(Math.min(srect.x + srect.width, trect.x + trect.width) + distance/2);
					new1 = graph.split(new Point(edgeVert_x, c1.getPoint().y)).getTarget();
					new2 = graph.split(new Point(edgeVert_x, c4.getPoint().y)).getTarget();
					new Edge(graph, new1, new2);
					Edge newEdge2;
					// Vertices from source node
					Vertex srcToVert = null;
					// The source uses its right side when it lies left of the channel, otherwise
					// its left side; the target below chooses likewise.
					if(sourceVertices.get(1).getPoint().x < edgeVert_x)
					{
						newEdge2 = graph.split(new Point(edgeVert_x, sourceVertices.get(1).getPoint().y));
						new Edge(graph, sourceVertices.get(1), newEdge2.getTarget());
						srcToVert = newEdge2.getTarget();
					}
					else
					{
						newEdge2 = graph.split(new Point(edgeVert_x, sourceVertices.get(3).getPoint().y));
						new Edge(graph, sourceVertices.get(3), newEdge2.getTarget());
						srcToVert = newEdge2.getTarget();
					}
					// Vertices to target node
					Vertex dstToVert = null;
					if(targetVertices.get(1).getPoint().x < edgeVert_x)
					{
						newEdge2 = graph.split(new Point(edgeVert_x, targetVertices.get(1).getPoint().y));
						new Edge(graph, newEdge2.getTarget(), targetVertices.get(1));
						dstToVert = newEdge2.getTarget();
					}
					else
					{
						newEdge2 = graph.split(new Point(edgeVert_x, targetVertices.get(3).getPoint().y));
						new Edge(graph, newEdge2.getTarget(), targetVertices.get(3));
						dstToVert = newEdge2.getTarget();
					}
					if(srcToVert != null && dstToVert != null)
						new Edge(graph, srcToVert, dstToVert);
				}
			}
			// Spokes, channels, ring pieces and shortcuts get geometric lengths here; penalised
			// fixed edges and cost-free edges keep theirs.
			graph.computeGeometricCosts();
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		return graph;
	}
	
	/**
	 * Integer division truncates: rect (10,20,5,7) gives (12,23).
	 */
	private Point getAbsCenter(Rectangle rect)
	{
		int x,y;
		x = rect.x + rect.width/2;
		y = rect.y + rect.height/2;
		return new Point(x,y);
	}
	/**
	 * The center measured from the rectangle's own origin, e.g. width 5 and height 7 give (2,3).
	 */
	private Point getRelCenter(Rectangle rect)
	{
		int x,y;
		x = rect.width/2;
		y = rect.height/2;
		return new Point(x,y);
	}
	/**
	 * Example: rect (0,0,10,5) gives (0,0), (10,0), (10,5), (0,5).
	 */
	private Point[] getAbsCorners(Rectangle rect)
	{	/*
		 * 0  /----------------\ 1
		 *   |                  |
		 * 3 \----------------/ 2
		 */
		return new Point[]
		{ 
			new Point(rect.x, rect.y), 									new Point(rect.x + rect.width, rect.y), 
			new Point(rect.x + rect.width, rect.y + rect.height),	new Point(rect.x, rect.y + rect.height),
		};
	}
	/**
	 * The order top, right, bottom, left is what both ATTACHMENT_MAP tables and the index lookups
	 * in createOLD rely on.
	 */
	private Point[] getAbsEdgeCenters(Rectangle rect)
	{
		return new Point[]
		{ 
				getAbsEdgeCenter(rect, 3),
				getAbsEdgeCenter(rect, 2),
				getAbsEdgeCenter(rect, 4),
				getAbsEdgeCenter(rect, 1),
		};
	}
	/**
	 * Starts from the center and replaces one coordinate. Rect (10,20,100,40) has center (60,40),
	 * so 3 gives (60,20), 4 gives (60,60), 1 gives (10,40) and 2 gives (110,40). Any other code
	 * returns the center unchanged.
	 */
	private Point getAbsEdgeCenter(Rectangle rect, int node)
	{
		int x=0, y=0;
		Point pt = getAbsCenter(rect);
		if(node == 3)
		{
			pt.y = rect.y;
		}
		else if(node == 4)
		{
			pt.y = rect.y + rect.height;
		}
		else if(node == 1)
		{
			pt.x = rect.x;
		}
		else if(node == 2)
		{
			pt.x = rect.x + rect.width;
		}
		return pt;
	}

	/**
	 * Uses the stored start and end, so a factory or setStart/setEnd must have set them first.
	 */
	public Path findShortestPath()
	{
		return computeShortest(start, end);
	}
	/**
	 * Seeds a one-vertex path at start, hands it to process with empty result and visited sets,
	 * and returns the cheapest complete path found, or null.
	 */
	public Path computeShortest(Vertex start, Vertex end)
	{
		// The comparator sorts by descending cost, so first() is the costliest stored path and
		// last() the cheapest. TreeSet treats equal-cost paths as duplicates, so a later path
		// costing the same as a stored one is not added.
		SortedSet<Path> successfulPaths = new TreeSet<Path>(new Comparator<Path>()
		{
			@Override
			public int compare(Path first, Path second)
			{
				return Integer.compare(second.getCost(), first.getCost());
			}
		});
		Path initial = new Path(new ArrayList<Vertex>(), new ArrayList<Edge>());
		initial.setStart(start);
		initial.setEnd(end);
		initial.getVertices().add(start);
		Set<Vertex> visited = new HashSet<Vertex>();
		return process(initial, successfulPaths, visited, 0);
	}	
	
	/**
	 * Depth-first search that records every path reaching end. Each child call gets its own copy
	 * of visited, so a vertex is excluded only on the current branch and may be reached again
	 * through another branch.
	 */
	public Path process(Path path, SortedSet<Path> successfulPaths, Set<Vertex> visited, int level)
	{
		// A branch is extended only while its running cost stays below the cost of
		// successfulPaths.first(). With no successful path yet, the bound is Integer.MAX_VALUE.
		int bestSoFar = successfulPaths.size() > 0 ? successfulPaths.first().getCost() : Integer.MAX_VALUE;
		final Vertex vertex = path.getVertices().get(path.getVertices().size()-1);
		// A vertex already on this branch stops it, so cycles cannot recurse forever.
		if(visited.contains(vertex))
		{
			return successfulPaths.size() > 0 ? successfulPaths.last() : null;
		}
		visited.add(vertex);
		// The bound is read once on entry, so paths stored during this loop do not tighten it for
		// later siblings. Example: S-A 5, S-B 2, A-E 1, B-E 10. A-E stores cost 6, and B is still
		// explored. Inside B the bound is 6, so B-E at 12 is dropped.
		for(Edge edge: vertex.getEdges())
		{
			// Each edge from vertex.getEdges is followed to edge.getTarget().
			int cost = path.getCost() + edge.getLength();
			if(cost < bestSoFar)
			{
				// The lists are copied so sibling branches never share a path.
				Path newPath = new Path(new ArrayList<Vertex>(path.getVertices()), new ArrayList<Edge>(path.getEdges()));
				newPath.setCost(cost);
				newPath.getVertices().add(edge.getTarget());
				newPath.getEdges().add(edge);
				newPath.setStart(path.getStart());
				newPath.setEnd(path.getEnd());
				// Reaching end stores the path instead of extending it; end is compared by
				// identity.
				if(edge.getTarget() == path.getEnd())
				{
					successfulPaths.add(newPath);
				}
				else
				{
					process(newPath, successfulPaths, new HashSet<Vertex>(visited), level+1);
				}
			}
		}
		// Returns the cheapest stored path, or null when none reached end.
		return successfulPaths.size() > 0 ? successfulPaths.last() : null;
	}

	public Vertex getStart()
	{
		return start;
	}

	public void setStart(Vertex start)
	{
		this.start = start;
	}

	public void setEnd(Vertex end)
	{
		this.end = end;
	}

	public Vertex getEnd()
	{
		return end;
	}
}
