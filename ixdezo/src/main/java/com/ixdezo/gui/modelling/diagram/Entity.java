/*
 * Draws a table or view as a box on the diagram and keeps the joints of its relations attached to
 * its sides. draw places a heading label and, for tables, a cached list of column labels; these
 * are rebuilt on the first paint after layout clears them, and the rebuild sets the shape's size.
 * The mouse handlers mark the entity as hovered and start a MOVE_ENTITY action. When that action
 * ends, onEntityMoved reroutes a manually routed relation whose edges cross either of its
 * entities. Sides are numbered 1 left, 2 right, 3 top, 4 bottom throughout, and getJointPositioner
 * needs resetJointPositioners to have run first.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.modelling.diagram.algorithm.Edge;
import com.ixdezo.gui.modelling.diagram.algorithm.Graph;
import com.ixdezo.gui.modelling.diagram.algorithm.Path;
import com.ixdezo.gui.modelling.diagram.algorithm.Vertex;
import com.ixdezo.gui.modelling.diagram.mouse.DiagramMouseEvent;
import com.ixdezo.gui.modelling.diagram.mouse.MouseManager;
import com.ixdezo.gui.modelling.diagram.mouse.MoveJointData;
import com.ixdezo.gui.widgets.ribbon.UI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.wb.swt.SWTResourceManager;

public class Entity extends Drawable implements IMoveable, IMarkable, ModellingConstants {
	/**
	 * Left indent of heading and column text; it leaves room for the type icon and the primary-key
	 * icon, both drawn 5 px from the left edge.
	 */
	private static final int LBL_MARGIN_LEFT = 24;
	private transient Label heading;
	/**
	 * Read and written only through its getter and setter in this class; draw does not use it.
	 */
	private transient int roudingArc = 6;
	/**
	 * Picked once on the first draw from isView, then reused on every later paint.
	 */
	private transient Image headingImage;
	/**
	 * Null means the labels must be rebuilt on the next draw, which also recomputes the entity's
	 * size from them.
	 */
	private transient ArrayList<Label> columnLabels;
	/**
	 * When true, each successive column label is drawn 20 alpha steps fainter than the one before.
	 */
	private transient Boolean collapsed = false;
	/**
	 * Indexed by attachment side minus one; stays null until resetJointPositioners is called.
	 */
	private transient JointPositioner[] jointPositioner;

	{
		// Created in an instance initializer so the heading already exists when setUserData writes
		// its text.
		heading = new Label("Label", 4);
		heading.setMarginLeft((byte) LBL_MARGIN_LEFT);
	}

	public Entity() {
	}

	@Override
	public boolean containsPoint(int x, int y, int allowedDistance) {
		// The hit test is the plain bounds rectangle; allowedDistance has no effect here.
		return getSizeLocation().contains(new Point(x, y));
	}
	
	@Override
	public void setUserData(Object userData) {
		super.setUserData(userData);
		// The user data must be a MetaInfo, or the cast throws ClassCastException after the base
		// class has already stored it.
		heading.setText(((MetaInfo) userData).getName());
	}

	public int getRoudingArc() {
		return roudingArc;
	}

	public void setRoudingArc(int roudingArc) {
		this.roudingArc = roudingArc;
	}

	@Override
	public void layout() {
		// Dropping the cached labels makes the next draw rebuild them against the current font and
		// dialect.
		columnLabels = null;
	}
	@Override
	public void draw(PaintEvent e) {
		preDraw(e);
		GC gc = e.gc;
		PaintContext ctx = (PaintContext) e.data;
		GlobalSettings settings = ctx.getSettings();

		Rectangle rect = getSizeLocation();
		
		Font font = settings.getDiagramFont();
		heading.setFont(font);
		// Bold is used only at a scale of 0.95 or more.
		heading.setFont(ctx.getDiagram().getScale() < 0.95 ? font : SWTResourceManager.getBoldFont(font));
		int oldAlpha = gc.getAlpha();
		ObjectInfo info = (ObjectInfo) getUserData();
		if (headingImage == null) {
			headingImage = info.isView() ? UI.Instance.getImage("img_view") : UI.Instance.getImage("img_table");
		}
		heading.setText(info.getName());
		heading.setPosition(rect.x + 3, rect.y);
		heading.computeSize(e);

		// Two pixels below the heading box; for example, a box at y=100 with height 18 gives 120.
		// Both the separator line and the first column label start from this value.
		int belowLabelY = 2 + heading.getBoundingBox().y + heading.getBoundingBox().height;

		if (info.isTable()) {
			if (columnLabels == null) {
				columnLabels = new ArrayList<Label>();
				// buildColumnLabels sets size.x and size.y itself; the extra 4 px below is bottom
				// padding.
				buildColumnLabels(font, e, belowLabelY);
				size.y += 4; // TODO: Find correct way to get last label bound's
				// bottom
			}
		}
		// Width fix
		if (heading.getSize().x > getSize().x) {
			// Grows the box when the heading is wider than the widest column label.
			size.x = heading.size.x;
		}
		int oldLineStyle = gc.getLineStyle();
		if (info.isView()) {
			// Views show no columns, so their box shrinks to the heading height.
			size.y = heading.size.y;
			gc.setLineStyle(SWT.LINE_DOT);
		}
		int oldLineWidth = gc.getLineWidth();
		Color fg = settings.getDiagramLineColor();
		if (getStyle() != null && getStyle().getLineColor() != null) {
			fg = getStyle().getLineColor();
		}
		gc.setForeground(fg);
		Color bg = settings.getEntityBgColor();
		if (getStyle() != null && getStyle().getBackgroundColor() != null) {
			bg = getStyle().getBackgroundColor();
		}
		gc.setBackground(bg);
		// Style values win over the global settings; the defaults are width 1 and a dotted line
		// for views or solid for tables.
		gc.setLineWidth(getStyle() != null && getStyle().getLineWidth() != null ? getStyle().getLineWidth() : 1);
		gc.setLineStyle(getStyle() != null && getStyle().getLineStyle() != null ? getStyle().getLineStyle() : (info.isView() ? SWT.LINE_DOT : SWT.LINE_SOLID));
		// Filled first so that the border drawn next stays visible on top of the background.
		gc.fillRectangle(getPosition().x, getPosition().y, getSize().x, getSize().y);

		gc.drawRectangle(getPosition().x, getPosition().y, getSize().x, getSize().y);

		// Restored here so the separator and the labels drawn afterwards use the caller's line
		// settings.
		gc.setLineWidth(oldLineWidth);
		gc.setLineStyle(oldLineStyle);

		if (info.isTable()) {
			gc.drawLine(getPosition().x, belowLabelY, getPosition().x + getSize().x, belowLabelY);
		}
		// The icon is left out of the minimap rendering.
		if (headingImage != null && ctx.isDrawingMiniMap() == false) {
			gc.drawImage(headingImage, getPosition().x + 5, getPosition().y + 5);
		}
		gc.setForeground(settings.getDiagramColumnTextColor());
		if (getStyle() != null && getStyle().getTextColor() != null) {
			heading.setTextColor(getStyle().getTextColor());
		} else {
			heading.setTextColor(null);
		}
		heading.draw(e);

		// In collapsed mode the fade starts from the current alpha. From 255, the first label gets
		// 235, the twelfth 15, and the thirteenth and later labels are clamped to 0.
		int alpha = gc.getAlpha();
		if (info.isTable() &&ctx.isDrawingMiniMap() == false) {
			for (Label lbl : columnLabels) {
				// Labels are repositioned on every paint so that they follow the entity after a
				// move. Each label sits one label height below the previous one.
				lbl.setPosition(position.x, belowLabelY + 2);
				belowLabelY += lbl.size.y;
				if (collapsed) {
					alpha -= 20;
					if (alpha < 0) {
						alpha = 0;
					}
					gc.setAlpha(alpha);

				}
				if (getStyle() != null && getStyle().getTextColor() != null) {
					lbl.setTextColor(getStyle().getTextColor());
				} else {
					lbl.setTextColor(null);
				}
				lbl.setFont(font);
				lbl.draw(e);
				// Each column label carries its ColumnInfo as user data, set in buildColumnLabels.
				if(((ColumnInfo)lbl.getUserData()).isPrimaryKeyColumn()) {
					gc.drawImage(settings.getPrimaryKeyIcon(), lbl.position.x + 5, lbl.position.y + 4);
				}
			}
		}
		// Restores the alpha that the collapsed fade changed.
		gc.setAlpha(oldAlpha);
		postDraw(e);
	}

	/**
	 * Makes one label per column, showing the column name and its dialect type string, stacked
	 * from y. Width is the widest label with a floor of 100. Height runs from the entity top to
	 * the bottom of the last label; for example, top 50, start 70 and three 16 px labels give 68.
	 */
	private void buildColumnLabels(Font font, PaintEvent e, int y) {
		TableInfo ti = (TableInfo) getUserData();
		int widest = 100;
		for (ColumnInfo ci : ti.getColumns()) {
			PaintContext ctx = (PaintContext) e.data;
			String desc = ci.getName() + " " + ctx.getDialect().getTypeString(null, ci, true, true);
			Label lbl = new Label(desc, 1);
			lbl.setMarginLeft((byte) LBL_MARGIN_LEFT);
			lbl.setMarginRight((byte) 4);
			lbl.setPosition(getPosition().x, y);
			lbl.setFont(font);
			lbl.setUserData(ci);
			lbl.computeSize(e);
			columnLabels.add(lbl);
			y += lbl.getSize().y;
			widest = Math.max(widest, lbl.getSize().x);
		}
		size.x = widest;
		size.y = y - getPosition().y;
	}

	@Override
	public void onMouseMove(DiagramMouseEvent evt) {
		super.onMouseMove(evt);
		// Registers this entity as the hover target for the mouse manager.
		MouseManager.getInstance().setCurrentHover(this);
	}

	@Override
	public void onMouseDown(DiagramMouseEvent evt) {
		super.onMouseDown(evt);
		// onMouseUp checks for this action to decide whether a move has finished.
		MouseManager.getInstance().setCurrentAction(MouseManager.Action.MOVE_ENTITY);
	}

	/**
	 * Reattaches a joint to the entity on the side that the outer end of the edge matches.
	 */
	public Vertex updateJoint(Joint joint, Edge edge) {
		// Exactly one endpoint must lie inside the entity. The outside endpoint picks the side and
		// offset, and the inside vertex is returned. If both endpoints or neither lie inside, an
		// IllegalArgumentException is thrown.
		Vertex res = null;
		Rectangle rect = getSizeLocation();
		if (rect.contains(edge.getSource().getPoint())) {
			if (rect.contains(edge.getTarget().getPoint()))
				throw new IllegalArgumentException("Entity contains the entire edge");
			updateJoint(joint, edge.getTarget().getPoint());
			res = edge.getSource();
		} else if (rect.contains(edge.getTarget().getPoint())) {
			if (rect.contains(edge.getSource().getPoint()))
				throw new IllegalArgumentException("Entity contains the entire edge");
			updateJoint(joint, edge.getSource().getPoint());
			res = edge.getTarget();

		} else
			throw new IllegalArgumentException("Edge doesn't intersect entity side");
		return res;
	}

	public void updateJoint(Joint joint, Point pos) {
		Rectangle rect = getSizeLocation();
		// Tested in the order top, bottom, right, left, so a point on a corner such as (rect.x,
		// rect.y) goes to the top. A point diagonally beyond a corner matches no band and leaves
		// the joint unchanged. Offsets count from the left edge for top and bottom, and from the
		// top edge for left and right.
		if (pos.x >= rect.x && pos.x <= rect.x + rect.width && pos.y <= rect.y) {
			joint.setManualAttachmentSide((byte) 3);
			joint.setManualOffset((short) (pos.x - rect.x));
		} else if (pos.x >= rect.x && pos.x <= rect.x + rect.width && pos.y >= rect.y + rect.height) {
			joint.setManualAttachmentSide((byte) 4);
			joint.setManualOffset((short) (pos.x - rect.x));

		} else if (pos.y >= rect.y && pos.y <= rect.y + rect.height && pos.x >= rect.x + rect.width) {
			joint.setManualAttachmentSide((byte) 2);
			joint.setManualOffset((short) (pos.y - rect.y));

		} else if (pos.y >= rect.y && pos.y <= rect.y + rect.height && pos.x <= rect.x) {
			joint.setManualAttachmentSide((byte) 1);
			joint.setManualOffset((short) (pos.y - rect.y));

		}
	}

	@Override
	public void onMouseUp(DiagramMouseEvent evt) {
		super.onMouseUp(evt);
		// Rerouting happens only when this release ends an entity move.
		if (MouseManager.getInstance().getCurrentAction() == MouseManager.Action.MOVE_ENTITY) {
			onEntityMoved(evt);
		}
	}

	/**
	 * True if either endpoint lies inside the box. It is also true if a horizontal or vertical
	 * edge spans the whole width or height at a coordinate strictly inside. An edge running
	 * exactly along a border does not count.
	 */
	public boolean overlaps(Edge edge) {
		boolean overlaps = false;
		Rectangle rect = getSizeLocation();
		if (rect.contains(edge.getSource().getPoint()) || rect.contains(edge.getTarget().getPoint())) {
			overlaps = true;
		} else if (edge.isHorizontal() && Math.min(edge.getSource().getPoint().x, edge.getTarget().getPoint().x) < rect.x && Math.max(edge.getSource().getPoint().x, edge.getTarget().getPoint().x) > rect.x + rect.width && edge.getSource().getPoint().y > rect.y && edge.getSource().getPoint().y < rect.y + rect.height) {
			overlaps = true;
		} else if (edge.isVertical() && Math.min(edge.getSource().getPoint().y, edge.getTarget().getPoint().y) < rect.y && Math.max(edge.getSource().getPoint().y, edge.getTarget().getPoint().y) > rect.y + rect.height && edge.getSource().getPoint().x > rect.x && edge.getSource().getPoint().x < rect.x + rect.width) {
			overlaps = true;
		}
		return overlaps;
	}

	/**
	 * Same endpoint test as the first branch of overlaps, without the pass-through cases.
	 */
	public boolean contains(Edge edge) {
		Rectangle rect = getSizeLocation();
		if (rect.contains(edge.getSource().getPoint()) || rect.contains(edge.getTarget().getPoint())) {
			return true;
		} else
			return false;
	}

	public void onEntityMoved(DiagramMouseEvent evt) {
		// Any exception is swallowed, which also skips positionRelations, so the diagram keeps its
		// state from before the move.
		try {

			// For every diagram relation associated with this entity
			for (Relation rel : getRelations(evt.getCanvas().getDiagram())) {
				// Skip relations that are not manual routed
				if (rel.getPath() != null && rel.getPath().isManuallyPositioned() && !rel.isSelfRelation()) {
					// Who do we attach to in this rel?
					Entity otherEntity = null;
					// Picks the entity at the opposite end from this one.
					if (rel.getSourceJoint().getEntity() != this) {
						otherEntity = rel.getSourceJoint().getEntity();
					} else
						otherEntity = rel.getTargetJoint().getEntity();
					boolean needRerouting = false;
					// Check if the current relation is overlapping this entity
					// or the other entity
					for (Edge edge : rel.getPath().getEdges()) {
						// A crossing at either end is enough to discard the manual route.
						if (overlaps(edge) || otherEntity.overlaps(edge)) {
							needRerouting = true;
							break;
						}
					}
					// When it does, it's time for a new path!
					if (needRerouting) {
						// The path is autorouted, then replaced by the shortest path through the
						// joint routing graph.
						rel.autoRoute(null, false);
						
						rel.setPath(Graph.createJointRoutingGraph(rel).findShortestPath());
						// Only the first relation that needs rerouting is handled for each move.
						break;
					}
				}
			}

			// Runs after the loop so that every relation is repositioned against the entity's new
			// place.
			evt.getCanvas().getDiagram().positionRelations();

		} catch (Exception e) {
		}
	}

	/**
	 * Scans every drawable in the diagram and keeps the relations with a joint on this entity,
	 * self-relations included.
	 */
	public ArrayList<Relation> getRelations(Diagram diagram) {
		ArrayList<Relation> relations = new ArrayList<Relation>();
		// Get list of relations
		for (Drawable d : diagram.getDrawables()) {
			if (d instanceof Relation) {
				Relation rel = (Relation) d;
				if (rel.getSourceJoint().getEntity() == this || rel.getTargetJoint().getEntity() == this)
					relations.add(rel);
			}
		}
		return relations;
	}

	public Set<Entity> getRelatedEntities(Diagram diagram) {
		Set<Entity> entities = new HashSet<Entity>();
		for (Relation rel : getRelations(diagram)) {
			entities.add(rel.getTargetJoint().getEntity());
			entities.add(rel.getSourceJoint().getEntity());
		}
		// Removing this entity leaves only the other ends; a self-relation adds nothing.
		entities.remove(this);
		return entities;
	}

	public void findManualOffset(Point pos, MoveJointData moveJoint) {
		// Short.MIN_VALUE stays as the result, and no side is set, when pos falls in none of the
		// four zones.
		moveJoint.setManualOffset(Short.MIN_VALUE);

		Rectangle rect = getSizeLocation();

		// Each side's zone reaches 15 px inside and 115 px outside that side and overlaps the
		// corners by 15 px. Zones are tested left, right, top, bottom, so overlapping corners go
		// to left or right first.
		int dist = 15;
		int extra = 100;
		Rectangle left = new Rectangle(rect.x - dist - extra, rect.y - dist, dist * 2 + extra, rect.height + dist * 2);
		if (left.contains(pos)) {
			// Keep the offset 16 away from both ends of the side
			int offset = Math.min(rect.height - 16, Math.max(pos.y - rect.y, 16));
			// For height 80, a pointer 5 px below the top gives 16, and one 75 px below gives 64.
			// Below height 32 the upper bound wins, and the offset drops under 16.
			moveJoint.setManualOffset(offset);
			moveJoint.setManualAttachmentSide(1);
		} else {

			// Spans from 15 px inside the right edge to 115 px beyond it.
			Rectangle right = new Rectangle(rect.x + rect.width - dist, rect.y - dist, dist * 2 + extra, rect.height + dist * 2);
			if (right.contains(pos)) {
				// Keep the offset 16 away from both ends of the side
				int offset = Math.min(rect.height - 16, Math.max(pos.y - rect.y, 16));
				moveJoint.setManualOffset(offset);

				moveJoint.setManualAttachmentSide(2);
			} else {
				// Spans from 115 px above the top edge to 15 px below it.
				Rectangle top = new Rectangle(rect.x - dist, rect.y - dist - extra, rect.width + dist * 2, dist * 2 + extra);
				if (top.contains(pos)) {
					// Keep the offset 16 away from both ends of the side
					int offset = Math.min(rect.width - 16, Math.max(pos.x - rect.x, 16));
					moveJoint.setManualOffset(offset);

					moveJoint.setManualAttachmentSide(3);
				} else {
					// Spans from 15 px above the bottom edge to 115 px below it.
					Rectangle bottom = new Rectangle(rect.x - dist, rect.y + rect.height - dist, rect.width + dist * 2, dist * 2 + extra);
					if (bottom.contains(pos)) {
						// Keep the offset 16 away from both ends of the side
						int offset = Math.min(rect.width - 16, Math.max(pos.x - rect.x, 16));
						moveJoint.setManualOffset(offset);

						moveJoint.setManualAttachmentSide(4);
					}
				}
			}
		}
	}

	/**
	 * Sides 1 to 4 map to indexes 0 to 3. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public JointPositioner getJointPositioner(byte attachmentSide) {
		return jointPositioner[attachmentSide - 1];
	}

	/**
	 * Replaces any earlier positioners with four fresh ones, one for each side.
	 */
	public void resetJointPositioners() {
		jointPositioner = new JointPositioner[] { new JointPositioner(this, (byte) 1), new JointPositioner(this, (byte) 2), new JointPositioner(this, (byte) 3),
				new JointPositioner(this, (byte) 4) };
	}
	
	/**
	 * Spread the joints at each side
	 */
	public void spreadJoints() {
		// Does nothing until resetJointPositioners has been called.
		if (jointPositioner != null) {
			// Spread all sides
			for (JointPositioner positioner : jointPositioner) {
				positioner.spread();
			}
		}
	}

	/**
	 * Returns true when the joint moved to another side; in that case the edge, its joint vertex
	 * and the path have been rewritten in place.
	 */
	public boolean reattach(Joint joint, Edge edge, Path path) {
		/*
		 * Does a simple re-attach of the joint. It only re-attaches when the joint point lies outside the attached entity side. In this case the knick of the Joint is moved
		 * to the new side. The new point is calculated by just adding it to the path and takes only the adjacent points into account, which might cause the path to look odd sometimes.
		 */
		boolean effectuate = false;
		Rectangle rect = getSizeLocation();
		// Find out what the end is of the joint of the relation
		Point pt = joint.getJointPos(true);
		Point ptOther = edge.getNonJointVertex(joint).getPoint();

		// A horizontal edge can only move the joint to the top or bottom side; a vertical edge
		// only to the left or right.
		if (edge.isHorizontal()) {
			if (pt.y > rect.y + rect.height && joint.getEffectiveAttachmentSide() != 4) {
				joint.setManualAttachmentSide((byte) 4);
				effectuate = true;
			} else if (pt.y < rect.y && joint.getEffectiveAttachmentSide() != 3) {
				joint.setManualAttachmentSide((byte) 3);
				effectuate = true;
			}
			if (effectuate) {
				// Need new fixed position
				if (ptOther.x > pt.x)
					joint.setManualOffset(rect.width - 20);
				else
					joint.setManualOffset(20);
				Point jointPos = joint.getJointPos(true);
				Vertex jointVertex = edge.getJointVertex(joint);
				jointVertex.setPoint(jointPos);
				// Replace Path
				Vertex newVertex = new Vertex(null, new Point(jointPos.x, pt.y));
				// The branch keeps the edge direction running from the source joint toward the
				// target joint.
				if (path.getRelation().getSourceJoint() == joint) {
					// By replacing the source we can add the path from the start of the joint to the new vertex that is above or under the entity
					edge.setSource(newVertex);
					// Remove the old edge with the vertex of the joint 
					jointVertex.getEdges().clear();
					// Add a new edge between the vertex of the joint and the new vertex
					new Edge(null, jointVertex, newVertex, true);
					newVertex.getEdges().add(edge);
				} else {
					// By replacing the target we can add the path 
					edge.setTarget(newVertex);
					// Add a new edge between the vertex of the joint and the new vertex
					new Edge(null, newVertex, jointVertex, true);
				}
				// The path is cleaned up after its vertices and edges are restructured.
				path.cleanup();
			}
		} else {
			// Vertical edge
			if (pt.x > rect.x + rect.width && joint.getEffectiveAttachmentSide() != 2) {
				joint.setManualAttachmentSide((byte) 2);
				effectuate = true;
			} else if (pt.x < rect.x && joint.getEffectiveAttachmentSide() != 1) {
				joint.setManualAttachmentSide((byte) 1);
				effectuate = true;
			}
			if (effectuate) {
				// As in the horizontal case, for a height of 120 with the other vertex below, the
				// offset is 100.
				if (ptOther.y > pt.y)
					joint.setManualOffset(rect.height - 20);
				else
					joint.setManualOffset(20);
				Point jointPos = joint.getJointPos(true);
				Vertex jointVertex = edge.getJointVertex(joint);
				jointVertex.setPoint(jointPos);

				// The corner vertex keeps the old end's x and takes the joint's new y.
				Vertex newVertex = new Vertex(null, new Point(pt.x, jointPos.y));
				if (path.getRelation().getSourceJoint() == joint) {
					edge.setSource(newVertex);
					jointVertex.getEdges().clear();
					new Edge(null, jointVertex, newVertex, true);
					newVertex.getEdges().add(edge);
				} else {
					edge.setTarget(newVertex);
					new Edge(null, newVertex, jointVertex, true);
				}
				path.cleanup();
			}

		}
		return effectuate;
	}
}
