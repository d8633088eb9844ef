/*
 * Draws and edits one diagram connector between two entity joints, for the foreign key held as
 * this drawable's user data. draw paints the endpoint symbols, a straight or routed line and a
 * cached text label, and records the label's box. containsPoint stores what was hit in
 * lastHitReason, and onMouseDown uses it to start a label, joint, path-edge or panning drag, with
 * the drag state kept as MouseManager data. onMouseMove updates joints and the path during the
 * drag, and onMouseUp wraps the result in a command for the canvas commander. The execute and undo
 * overloads at the end take those command objects and apply or revert their state on this
 * relation.
 */
package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.gui.command.diagram.CmdMoveRelationAutoRoute;
import com.ixdezo.gui.command.diagram.CmdMoveRelationEdge;
import com.ixdezo.gui.command.diagram.CmdMoveRelationJoint;
import com.ixdezo.gui.command.diagram.CmdMoveRelationLabel;
import com.ixdezo.gui.command.diagram.CmdMoveRelationPanning;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.modelling.diagram.algorithm.Edge;
import com.ixdezo.gui.modelling.diagram.algorithm.Path;
import com.ixdezo.gui.modelling.diagram.algorithm.Vertex;
import com.ixdezo.gui.modelling.diagram.mouse.DiagramMouseEvent;
import com.ixdezo.gui.modelling.diagram.mouse.MouseManager;
import com.ixdezo.gui.modelling.diagram.mouse.MouseManager.Action;
import com.ixdezo.gui.modelling.diagram.mouse.MoveJointData;
import com.ixdezo.gui.modelling.diagram.mouse.MoveLabelData;
import com.ixdezo.gui.modelling.diagram.mouse.MovePanningData;
import com.ixdezo.gui.modelling.diagram.mouse.MovePathData;

import java.awt.geom.Line2D;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.Transform;

public class Relation extends Drawable implements ModellingConstants {

	/**
	 * Part of the relation that the latest containsPoint call matched; onMouseDown reads it to
	 * choose the drag action.
	 */
	enum HitReason {
		HIT_NONE, HIT_JOINT, HIT_LINE, HIT_LABEL
	}

	/**
	 * Written by every containsPoint call, so it describes the most recent hit test, not
	 * necessarily the current click.
	 */
	private transient HitReason lastHitReason = HitReason.HIT_NONE;

	// cached data
	private transient TextLayout lblLayout;
	private transient Label major, minor;
	private Joint sourceJoint, targetJoint;
	private transient String majorText, minorText;
	/**
	 * Extra shift added to the label of a self relation only; null means no shift.
	 */
	private transient Point textOffset;
	/**
	 * Routed line as connected edges between vertices; null means none, which makes drawing, hit
	 * testing and label placement fall back to the two joint positions.
	 */
	private transient Path path;

	/**
	 * SWT.NONE is replaced by SWT.CENTER on the first draw; RIGHT and LEFT anchor the label to the
	 * target or source joint instead of centering it.
	 */
	private int textAlign = SWT.NONE;

	private int routingStyle = ROUTING_TYPE_STRAIGHT;

	/**
	 * Amount subtracted from the computed label position, set when a label drag ends; null means
	 * no shift.
	 */
	private Point labelOffset;
	/**
	 * Joint whose position replaces the suggested label point when set; cleared by
	 * resetLabelPosition.
	 */
	private Joint labelOffsetBase;

	/**
	 * Label rectangle from the last draw of a non-logical key, used for hit testing and for
	 * anchoring after a label drag; null until such a label has been laid out.
	 */
	private transient Rectangle labelBox;

	/**
	 * The label of a relation whose two joints are the same object starts right-aligned; all
	 * others start centered.
	 */
	public Relation(Joint sourceJoint, Joint targetJoint) {
		super();
		this.sourceJoint = sourceJoint;
		this.targetJoint = targetJoint;
		this.textAlign  = SWT.CENTER;
		if (sourceJoint == targetJoint) {
			this.textAlign  = SWT.RIGHT;
		}
	}

	/**
	 * Returns the joint position with the smaller x, preferring the source joint on a tie.
	 */
	@Override
	public Point getPosition() {
		Point p1 = sourceJoint.getJointPos(false);
		Point p2 = targetJoint.getJointPos(false);

		Point ptLeftMost = (p1.x <= p2.x) ? p1 : p2;
		return ptLeftMost;
	}

	/**
	 * Bounding box of the two joint positions; it has zero width or height when both joints share
	 * an x or y.
	 */
	@Override
	public Rectangle getSizeLocation() {
		Point p1 = sourceJoint.getJointPos(false);
		Point p2 = targetJoint.getJointPos(false);

		return new Rectangle(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p1.x - p2.x),
				Math.abs(p1.y - p2.y));
	}

	/**
	 * Drops the cached label texts so the next draw rebuilds them from the current settings and
	 * key.
	 */
	@Override
	public void layout() {
		majorText = null;
		minorText = null;
	}

	/**
	 * Draws an endpoint at the specified relation end.
	 * 
	 * @param e
	 *            the paint event
	 * @param pt
	 *            position of the endpoint
	 * @param rotation
	 *            rotation of endpoint symbol
	 * @param upperLimit
	 *            upper limit
	 * @param lowerLimit
	 *            lower limit
	 * @param fk
	 *            the foreign key
	 * @param isSourceJoint
	 *            whether source or target of the relation
	 */
	private Point drawEndpoint(PaintEvent e, Point pt, int rotation, int upperLimit, int lowerLimit,
			ForeignKeyInfo fk, boolean isSourceJoint) {

		// res is copied before the one-pixel nudges below, so the returned point is the position
		// that was passed in.
		Point res = new Point(pt.x, pt.y);
		GC gc = e.gc;
		Transform oldTransform = new Transform(gc.getDevice());
		gc.getTransform(oldTransform);

		// rot starts as a copy of the current transform, so the translate and rotate are applied
		// on top of any existing transform; the symbol is then drawn in local units where the line
		// runs 16 pixels along +x from the endpoint.
		Transform rot = new Transform(gc.getDevice());
		gc.getTransform(rot);

		// Rotations of 90 and 180 move the rotated origin by one pixel before translating.
		if (rotation == 90) {
			pt.x++;
		} else if (rotation == 180) {
			pt.y++;
			pt.x++;
		}
		rot.translate(pt.x, pt.y);
		rot.rotate(rotation);
		gc.setTransform(rot);

		int oldAntialias = gc.getAntialias();
		// The straight stub is drawn with antialiasing off, and the previous setting is restored
		// right after.
		gc.setAntialias(SWT.OFF);
		// line
		gc.drawLine(0, 0, 16, 0);
		gc.setAntialias(oldAntialias);

		String cardinality = null;
		// A logical key draws an arrow and a role name plus cardinality text only at ends that
		// have a role; upperLimit and lowerLimit are not used for it.
		if (fk.isLogical()) {
			if ((fk.getSourceRole() != null && isSourceJoint)
					|| (fk.getTargetRole() != null && !isSourceJoint)) {
				// arrow
				gc.drawLine(9, -4, 16, 0);
				gc.drawLine(9, 4, 16, 0);

				if (fk.getSourceRole() != null && isSourceJoint) {
					cardinality = fk.getSourceRole().getName() + "\n"
							+ fk.getSourceRole().getCardinalityString();
				} else if (fk.getTargetRole() != null && !isSourceJoint) {
					cardinality = fk.getTargetRole().getName() + "\n"
							+ fk.getTargetRole().getCardinalityString();
				}

			}
		} else {
			// For physical keys, upperLimit -1 draws the two-stroke arrow and any other value a
			// bar at 9; lowerLimit 0 draws an oval filled with the current background and then
			// outlined, otherwise a bar at 6.
			if (upperLimit == -1) {
				// arrow
				gc.drawLine(9, 0, 16, -4);
				gc.drawLine(9, 0, 16, 4);
			} else {
				// bar
				gc.drawLine(9, -3, 9, 3);
			}
			if (lowerLimit == 0) {
				// circle
				gc.fillOval(1, -3, 6, 6);
				gc.drawOval(1, -3, 6, 6);
			} else {
				// bar
				gc.drawLine(6, -3, 6, 3);
			}
		}

		// The saved transform is restored before the text so the cardinality is drawn unrotated;
		// both Transform objects hold graphics resources and are disposed here.
		gc.setTransform(oldTransform);
		oldTransform.dispose();
		rot.dispose();
		if (cardinality != null) {
			Point txtPos = new Point(pt.x, pt.y);
			Point ext = gc.stringExtent(cardinality);
			// The text is shifted from the endpoint by rotation: with 0 it ends at the endpoint,
			// 270 and 90 move it right by 5, and 90 also puts it above by its height plus 10; 180
			// uses no shift.
			if (rotation == 0) {
				txtPos.x -= ext.x;
			} else if (rotation == 270) {
				txtPos.x += 5;
				txtPos.y -= 10;
			} else if (rotation == 90) {
				txtPos.y -= ext.y + 10;
				txtPos.x += 5;
			}

			gc.drawText(cardinality, txtPos.x, txtPos.y, true);
		}
		return res;

	}

	/**
	 * Midpoint of the two drawn joint positions, e.g. (0,0) and (100,40) give (50,20); when a path
	 * exists its own suggestion is used instead.
	 */
	private Point getSuggestedLabelPoint() {
		Point p1 = sourceJoint.getJointPos(true);
		Point p2 = targetJoint.getJointPos(true);

		Point labelPos = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

		labelPos = (path != null) ? path.suggestedLabelPosition() : labelPos;
		return labelPos;
	}

	@Override
	public void draw(PaintEvent evt) {

		preDraw(evt);

		PaintContext ctx = (PaintContext) evt.data;
		Diagram diagram = ctx.getDiagram();
		GlobalSettings settings = ctx.getSettings();
		Color bg = settings.getDiagramBackground();
		evt.gc.setBackground(bg);

		evt.gc.setFont(settings.getDiagramFont());

		// With auto-hide on, the connector and its label appear only while this relation or one of
		// its two entities is selected.
		boolean showConnector = !diagram.isAutoHideConnectors() || selected
				|| sourceJoint.getEntity().isSelected() || targetJoint.getEntity().isSelected();
		boolean hideLabels = diagram.getHideLabels();

		Color fg = settings.getDiagramLineColor();
		if (getStyle() != null && getStyle().getLineColor() != null) {
			fg = getStyle().getLineColor();
		}
		evt.gc.setForeground(fg);

		boolean selfJoint = sourceJoint.getEntity() == targetJoint.getEntity();

		Point p1 = sourceJoint.getJointPos(true);
		Point p2 = targetJoint.getJointPos(true);

		int oldLW = evt.gc.getLineWidth();
		int oldLineStyle = evt.gc.getLineStyle();
		int oldLineJoin = evt.gc.getLineJoin();

		evt.gc.setLineJoin(SWT.JOIN_ROUND);

		evt.gc.setLineCap(SWT.CAP_ROUND);

		// Line width and style come from the style when set, otherwise width 1 and a solid line.
		evt.gc.setLineWidth((getStyle() != null && getStyle().getLineWidth() != null)
				? getStyle().getLineWidth().intValue() : 1);
		evt.gc.setLineStyle((getStyle() != null && getStyle().getLineStyle() != null)
				? getStyle().getLineStyle().intValue() : SWT.LINE_SOLID);

		ForeignKeyInfo fk = (ForeignKeyInfo) getUserData();
		int oldAlpha = evt.gc.getAlpha();
		// On screen the connector is drawn translucent; when printing the alpha is left unchanged,
		// and it is restored after the line either way.
		if (!ctx.getPrintInfo().isPrinting()) {
			evt.gc.setAlpha(0xC8);
		}

		if (showConnector) {

			// The target end shows the optional circle only when every target column reports
			// nullable "YES": two columns both "YES" give lowerLimit 0, while one "NO" gives 1 and
			// a bar.
			int nullables = 0;
			for (ColumnInfo ci : fk.getTarget().getColumns()) {
				if (ci.getNullable().equals("YES")) {
					nullables++;
				}
			}

			int lowerLimit = (nullables == fk.getTarget().getColumns().size()) ? 0 : 1;

			// The source end always gets the arrow and the circle (upper -1, lower 0); the target
			// end gets a bar plus the nullable-based lower symbol.
			Point from = drawEndpoint(evt, p1, sourceJoint.getRotation(), -1, 0, fk, true);
			Point to = drawEndpoint(evt, p2, targetJoint.getRotation(), 0, lowerLimit, fk, false);

			int oldStyle = evt.gc.getLineStyle();
			int oldWidth = evt.gc.getLineWidth();

			if (selected) {
				evt.gc.setLineWidth(3);
			}

			if (selfJoint) {
				evt.gc.setLineStyle(SWT.LINE_DASH);
				evt.gc.drawLine(p1.x, p1.y - 2, p2.x, p2.y - 2);

				evt.gc.setLineStyle(SWT.LINE_SOLID);
			} else {
				// draw the actual line connecting the two end points
				if ((routingStyle == ROUTING_TYPE_STRAIGHT) || (routingStyle == ROUTING_TYPE_STRAIGHT_CENTERED)) {
					// straight line
					evt.gc.drawLine(from.x, from.y, to.x, to.y);
				} else if (routingStyle == ROUTING_TYPE_PATH) {
					// For path routing, consecutive vertices are joined in list order; with no
					// path or no vertices nothing is drawn between the endpoint symbols.
					List<Vertex> vertices = (path != null) ? path.getVertices() : null;
					if (vertices != null && vertices.size() > 0) {
						Vertex prev = null;
						// draw lines
						for (Vertex v : vertices) {
							if (prev != null) {
								evt.gc.drawLine(prev.getPoint().x, prev.getPoint().y, v.getPoint().x,
										v.getPoint().y);
							}
							prev = v;
						}
					}

				}

			}

			evt.gc.setLineStyle(oldStyle);
			evt.gc.setLineWidth(oldWidth);
		}
		evt.gc.setAlpha(oldAlpha);

		if (getStyle() != null && getStyle().getTextColor() != null) {
			fg = getStyle().getTextColor();
			evt.gc.setForeground(fg);
		}

		// The label needs a key, a visible connector and labels not hidden by the diagram.
		if (fk != null && showConnector && !hideLabels) {
			Point labelPos = getSuggestedLabelPoint();

			if (lblLayout == null) {
				lblLayout = new TextLayout(evt.display);
				lblLayout.setFont(settings.getDiagramFont());
			}

			// An anchored label starts from its anchor joint's position instead of the suggested
			// point.
			if (labelOffsetBase != null) {
				labelPos = labelOffsetBase.getJointPos(true);
			}
			int x = labelPos.x;
			int y = labelPos.y;

			// Texts are built once and cached until layout clears them; with both options on, name
			// FK1 and target B give "FK1  - B".
			if (majorText == null) {
				majorText = "";
				if (settings.getRelLabelShowName()) {
					majorText = fk.getName() + " ";
				}
				if (settings.getRelLabelShowTargetEntityName()) {
					if (majorText.length() > 0) {
						majorText += " - ";
					}
					majorText += fk.getTarget().getName();
				}
			}
			if (minorText == null) {
				minorText = "";

				if (settings.getRelLabelShowColNames()) {
					// Only physical keys list columns, as source columns, " = ", then target
					// columns, e.g. a,b and x,y give "a,b = x,y"; a logical key gets an empty
					// minor text.
					if (!fk.isLogical()) {
						int cols = 0;
						for (String col : fk.getSourceColumns()) {
							if (cols > 0) {
								minorText += ",";
							}
							minorText += col;
							cols++;
						}
						minorText += " = ";
						cols = 0;
						for (String col : fk.getTargetColumns()) {
							if (cols > 0) {
								minorText += ",";
							}
							minorText += col;
							cols++;
						}
					} else {
						minorText = "";
					}
				}

			}

			// A self relation shows only the minor text; otherwise the major text is placed on its
			// own line above it.
			String effectiveMajorText = majorText;
			if (selfJoint) {
				effectiveMajorText = "";
			} else {
				effectiveMajorText += "\n";
			}
			String label = effectiveMajorText + minorText;

			if (textAlign == SWT.NONE) {
				textAlign = SWT.CENTER;
			}
			// Only physical keys get a drawn label and an updated labelBox; for logical keys the
			// role texts come from drawEndpoint.
			if (!fk.isLogical()) {

				lblLayout.setText(label);
				Rectangle lblBound = lblLayout.getBounds();
				lblLayout.setWidth(lblBound.width);
				lblLayout.setAlignment(textAlign);
				Point ext = new Point(lblBound.width, lblBound.height);

				// Centered labels are placed with their middle at the label point; RIGHT puts the
				// right edge at the target joint's x and LEFT the left edge at the source joint's
				// x.
				int effectiveX = x - lblBound.width / 2;
				if (textAlign == SWT.RIGHT) {
					effectiveX = p2.x - ext.x;
				} else if (textAlign == SWT.LEFT) {
					effectiveX = p1.x;
				}
				lblLayout.setFont(evt.gc.getFont());
				int effectiveY = y;
				// A self relation's label sits its height plus 5 above the point, then gets
				// textOffset; other labels are vertically centered on the point.
				if (selfJoint) {
					effectiveY = y - ext.y - 5;
					if (textOffset != null) {
						effectiveX += textOffset.x;
						effectiveY += textOffset.y;
					}
				} else {
					effectiveY -= lblBound.height / 2;
				}
				// labelOffset is subtracted, so an offset of (-40,0) moves the label 40 pixels
				// right.
				if (labelOffset != null) {
					effectiveX -= labelOffset.x;
					effectiveY -= labelOffset.y;
				}
				// In the minimap the label is not drawn, but labelBox below is still updated.
				if (!ctx.isDrawingMiniMap()) {
					lblLayout.draw(evt.gc, effectiveX, effectiveY);
				}

				Action currentAction = MouseManager.getInstance().getCurrentAction();

				this.labelBox = new Rectangle(effectiveX, effectiveY, ext.x, ext.y);
			}

		}
		evt.gc.setLineWidth(oldLW);
		evt.gc.setLineStyle(oldLineStyle);
		evt.gc.setLineJoin(oldLineJoin);

		postDraw(evt);
	}

	public Label getMajor() {
		return major;
	}

	public void setMajor(Label major) {
		this.major = major;
	}

	public Label getMinor() {
		return minor;
	}

	public void setMinor(Label minor) {
		this.minor = minor;
	}

	public Joint getSourceJoint() {
		return sourceJoint;
	}

	public void setSourceJoint(Joint sourceJoint) {
		this.sourceJoint = sourceJoint;
	}

	public Joint getTargetJoint() {
		return targetJoint;
	}

	public void setTargetJoint(Joint targetJoint) {
		this.targetJoint = targetJoint;
	}

	public String getMajorText() {
		return majorText;
	}

	public void setMajorText(String majorText) {
		this.majorText = majorText;
	}

	public String getMinorText() {
		return minorText;
	}

	public void setMinorText(String minorText) {
		this.minorText = minorText;
	}

	/**
	 * Offset used only when drawing a self relation's label.
	 */
	public void setTextOffsets(int x, int y) {
		this.textOffset = new Point(x, y);

	}

	public void setTextAlign(int alignment) {
		this.textAlign = alignment;
	}

	/**
	 * Moves both joints onto the facing sides of their entities at the line through pos and
	 * collapses path to the single given edge.
	 */
	public void attachToFacingSides(Path path, Edge edge, Point pos) {
		Point[] res = new Point[2];

		Rectangle src = getSourceJoint().getEntity().getSizeLocation();
		Rectangle dst = getTargetJoint().getEntity().getSizeLocation();

		// For a vertical edge, a source at y=0 with height 50 above a target at y=100 puts the
		// source joint at (pos.x,50) with side 4 and the target at (pos.x,100) with side 3; the
		// reverse stacking swaps sides 3 and 4.
		if (edge.isVertical()) {
			if (src.y < dst.y) {
				res[0] = new Point(pos.x, src.y + src.height);
				getSourceJoint().setManualAttachmentSide((byte) 4);
				res[1] = new Point(pos.x, dst.y);
				getTargetJoint().setManualAttachmentSide((byte) 3);

			} else {
				res[0] = new Point(pos.x, src.y);
				getSourceJoint().setManualAttachmentSide((byte) 3);
				res[1] = new Point(pos.x, dst.y + dst.height);
				getTargetJoint().setManualAttachmentSide((byte) 4);

			}
			// Offsets are measured from each entity's left edge, or from its top edge in the
			// horizontal case, and cast to short.
			getSourceJoint().setManualOffset((short) (pos.x - src.x));
			getTargetJoint().setManualOffset((short) (pos.x - dst.x));

		} else {
			// For a horizontal edge, a source left of the target gets side 1 on its right edge and
			// the target side 2 on its left edge; otherwise they are swapped.
			if (src.x < dst.x) {
				res[0] = new Point(src.x + src.width, pos.y);
				getSourceJoint().setManualAttachmentSide((byte) 1);
				res[1] = new Point(dst.x, pos.y);
				getTargetJoint().setManualAttachmentSide((byte) 2);
			} else {
				res[0] = new Point(src.x, pos.y);
				getSourceJoint().setManualAttachmentSide((byte) 2);
				res[1] = new Point(dst.x + dst.width, pos.y);
				getTargetJoint().setManualAttachmentSide((byte) 1);
			}

			getSourceJoint().setManualOffset((short) (pos.y - src.y));
			getTargetJoint().setManualOffset((short) (pos.y - dst.y));
		}

		// The edge's vertices take the new points and the joints, so the edge ends exactly at the
		// entity borders.
		edge.getSource().setPoint(res[0]);
		edge.getTarget().setPoint(res[1]);

		edge.getTarget().setJoint(getTargetJoint());
		edge.getSource().setJoint(getSourceJoint());

		path.setSingleEdge(edge);
	}

	/**
	 * Returns the joint on the given entity, checking the source first, so a self relation yields
	 * the source joint; null if neither side matches.
	 */
	public Joint getJoint(Entity entity) {
		Joint res = null;
		if (sourceJoint.getEntity() == entity) {
			res = sourceJoint;
		} else if (targetJoint.getEntity() == entity) {
			res = targetJoint;
		}
		return res;

	}

	/**
	 * Handles the drag started by onMouseDown, chosen by MouseManager's current action; a label
	 * drag is not handled here.
	 */
	@Override
	public void onMouseMove(DiagramMouseEvent evt) {

		Point currentPos = evt.getCanvasPos();

		if (MouseManager.getInstance().getCurrentAction() == Action.MOVE_JOINT) {
			MoveJointData moveData = (MoveJointData) MouseManager.getInstance().getData();
			// The entity computes a side and offset for the cursor into moveData; an offset of
			// Short.MIN_VALUE means no valid spot, and the joint is then left as it was.
			moveData.getEntity().findManualOffset(currentPos, moveData);
			if (moveData.getManualOffset() != Short.MIN_VALUE) {
				moveData.getJoint().setManualAttachmentSide((byte) moveData.getManualAttachmentSide());
				moveData.getJoint().setManualOffset((short) moveData.getManualOffset());
			}

		} else if (MouseManager.getInstance().getCurrentAction() == Action.MOVE_PANNING) {
			MovePanningData moveData = (MovePanningData) MouseManager.getInstance().getData();

			// The delta is start minus cursor, and subtracting it from the offset makes both
			// joints slide with the cursor.
			int deltaX = moveData.getStart().x - currentPos.x;
			int deltaY = moveData.getStart().y - currentPos.y;

			Relation rel = moveData.getRelation();

			final int margin = 4;
			// Both joints of the relation held in moveData slide by the same delta along their own
			// sides.
			for (Joint joint : new Joint[] { rel.getSourceJoint(), rel.getTargetJoint() }) {

				byte side = joint.getEffectiveAttachmentSide();
				short offset = joint.getEffectiveOffset();
				// Sides 3 and 4, the top and bottom placements in attachToFacingSides, slide along
				// x and are clamped by width; other sides slide along y by height; e.g. offset 10
				// dragged 20 up becomes -10 and is clamped to 4.
				if ((side != 3) && (side != 4)) {
					offset -= deltaY;
					if (offset < margin) {
						offset = margin;
					} else if (offset > joint.getEntity().getSizeLocation().height - margin) {
						offset = (short) (joint.getEntity().getSizeLocation().height - margin);
					}
				} else {
					offset -= deltaX;
					if (offset < margin) {
						offset = margin;
					} else if (offset > joint.getEntity().getSizeLocation().width - margin) {
						offset = (short) (joint.getEntity().getSizeLocation().width - margin);
					}
				}

				joint.setManualAttachmentSide(side);
				joint.setManualOffset(offset);
			}
			// Resetting the start makes each move event apply only the change since the previous
			// one; the memento saved here is what execute restores on redo.
			moveData.setStart(currentPos);
			moveData.saveJointMemento();

		} else if (MouseManager.getInstance().getCurrentAction() == Action.MOVE_PATH_EDGE) {
			MovePathData moveData = (MovePathData) MouseManager.getInstance().getData();

			// Cleared first, then set again below only when the moved path overlaps an entity in a
			// way that needs re-routing.
			moveData.setAutoRouteOnMouseUp(false);

			// An edge moves perpendicular to its own direction: a horizontal edge takes the
			// cursor's y at both ends, a vertical one its x.
			if (moveData.getEdge().isHorizontal()) {
				moveData.getEdge().getSource().getPoint().y = currentPos.y;
				moveData.getEdge().getTarget().getPoint().y = currentPos.y;
			} else {
				moveData.getEdge().getSource().getPoint().x = currentPos.x;
				moveData.getEdge().getTarget().getPoint().x = currentPos.x;
			}

			// End vertices tied to joints move their joints along with them.
			if (moveData.getEdge().getSource().getJoint() != null) {
				moveData.getEdge().getSource().getJoint().updatePosition(moveData.getEdge().getSource().getPoint());
			}
			if (moveData.getEdge().getTarget().getJoint() != null) {
				moveData.getEdge().getTarget().getJoint().updatePosition(moveData.getEdge().getTarget().getPoint());
			}

			// If the entity reattaches the joint for the moved edge, all relations are
			// repositioned, and a label anchored to that joint loses its anchor.
			if (moveData.getEdge().getSource().getJoint() != null
					&& moveData.getEdge().getSource().getJoint().getEntity().reattach(moveData.getEdge().getSource().getJoint(),
							moveData.getEdge(), path)) {
				moveData.getMouseEvent().getCanvas().getDiagram().positionRelations();
				if (getLabelOffsetBase() != null && getLabelOffsetBase() == moveData.getEdge().getSource().getJoint()) {
					resetLabelPosition();
				}
			}
			if (moveData.getEdge().getTarget().getJoint() != null
					&& moveData.getEdge().getTarget().getJoint().getEntity().reattach(moveData.getEdge().getTarget().getJoint(),
							moveData.getEdge(), path)) {
				moveData.getMouseEvent().getCanvas().getDiagram().positionRelations();
				if (getLabelOffsetBase() != null && getLabelOffsetBase() == moveData.getEdge().getTarget().getJoint()) {
					resetLabelPosition();
				}
			}

			// Scans edges in path order for the first entity an edge lies inside, the first edge
			// outside both entities, and any edge inside both.
			Entity overlappedEntity = null;
			Edge nonOverlappingEdge = null;
			Edge dualOverlappingEdge = null;

			for (Edge edge : getPath().getEdges()) {
				if (getSourceJoint().getEntity().contains(edge)) {
					if (overlappedEntity == null) {
						overlappedEntity = getSourceJoint().getEntity();
					}
					if (getTargetJoint().getEntity().contains(edge)) {
						dualOverlappingEdge = edge;
						break;
					}

				} else if (getTargetJoint().getEntity().contains(edge)) {
					if (overlappedEntity == null) {
						overlappedEntity = getTargetJoint().getEntity();
					}
					if (getSourceJoint().getEntity().contains(edge)) {
						dualOverlappingEdge = edge;
						break;
					}
				} else if (nonOverlappingEdge == null) {
					nonOverlappingEdge = edge;
				}
			}
			// An edge inside both entities cannot be trimmed, so the relation is left to be
			// auto-routed when the mouse is released.
			if (dualOverlappingEdge != null) {
				moveData.setAutoRouteOnMouseUp(true);
				return;
			}
			// One end's entity covers part of the path while another edge lies outside it: the
			// path is trimmed so it starts or ends at that entity's joint.
			if ((overlappedEntity != null) && (nonOverlappingEdge != null)) {

				Edge first = path.getFirstOverlapping(nonOverlappingEdge, overlappedEntity);
				if (first == null) {
					throw new IllegalArgumentException("No non-overlapping found");
				}
				Joint joint = getJoint(overlappedEntity);
				if (joint == null) {
					throw new IllegalArgumentException("No joint found");
				}

				// find the overlapping vertex (inverse of the joint)
				Vertex insideVertex = overlappedEntity.updateJoint(joint, first);
				// The vertex returned for the joint is placed at the joint's drawn position and
				// bound to it before becoming the new start or end.
				insideVertex.setPoint(joint.getJointPos(true));
				insideVertex.setJoint(joint);
				// A new start vertex keeps only the edge leaving it, which onMouseDown reads as
				// getEdges().get(0); a new end vertex has its edge list emptied.
				if (joint == sourceJoint) {
					first.setSource(insideVertex);
					path.setStart(insideVertex);

					insideVertex.getEdges().clear();
					insideVertex.getEdges().add(first);

				} else if (joint == targetJoint) {
					first.setTarget(insideVertex);
					path.setEnd(insideVertex);

					insideVertex.getEdges().clear();

				} else {
					throw new IllegalArgumentException("Invalid joint");
				}

				// After the trim the path is cleaned up, and a label anchored to the reattached
				// joint is unanchored.
				path.cleanup();
				if (getLabelOffsetBase() != null && getLabelOffsetBase() == joint) {
					resetLabelPosition();
				}

			} else if ((overlappedEntity != null) && (nonOverlappingEdge == null)) {
				moveData.setAutoRouteOnMouseUp(true);

			}
		}
	}

	/**
	 * Picks the drag action from lastHitReason and the press position; Ctrl skips edge dragging.
	 */
	@Override
	public void onMouseDown(DiagramMouseEvent evt) {
		if (lastHitReason == HitReason.HIT_LABEL) {
			MouseManager.getInstance().setCurrentAction(MouseManager.Action.MOVE_LABEL,
					new MoveLabelData(this, getLabelOffset(), evt.getCanvasPos()));
			return;
		} else {
			Point p1 = sourceJoint.getJointPos(false);
			Point p2 = targetJoint.getJointPos(false);
			// Each joint is grabbable within a 24 by 24 square centered on its position.
			int hitsize = 12;
			Rectangle r1 = new Rectangle(p1.x - hitsize, p1.y - hitsize, 2 * hitsize, 2 * hitsize);
			Rectangle r2 = new Rectangle(p2.x - hitsize, p2.y - hitsize, 2 * hitsize, 2 * hitsize);

			Joint movingJoint = null;

			if (r1.contains(evt.getCanvasPos())) {
				movingJoint = sourceJoint;
			} else if (r2.contains(evt.getCanvasPos())) {
				movingJoint = targetJoint;
			}

			// When a grabbed joint is the path's start or end, the first or last edge is dragged
			// instead, so routed ends move as edges.
			Edge edge = null;
			if (movingJoint != null && (path != null)) {
				if (path.getStart().getJoint() == movingJoint) {
					edge = path.getStart().getEdges().get(0);
					movingJoint = null;
				} else if (path.getEnd().getJoint() == movingJoint) {
					edge = path.getEndEdge();
					movingJoint = null;
				}
			}

			if (movingJoint != null) {

				MouseManager.getInstance().setCurrentAction(MouseManager.Action.MOVE_JOINT,
						new MoveJointData(evt, this, movingJoint));

			} else {
				// With no joint grabbed, the path is hit-tested with a 4-pixel tolerance.
				if (path != null && edge == null) {
					edge = path.getHit(evt.getCanvasPos(), 4);
				}
			}

			// Ctrl skips edge dragging and falls through to panning. ROUTING_TYPE_PATH pans only
			// with Ctrl.
			if (edge != null && !evt.isCtrlPressed()) {
				// The path is marked manually positioned as soon as the drag starts; onMouseUp
				// restores the earlier flag if the mouse did not move.
				MouseManager.getInstance().setCurrentAction(MouseManager.Action.MOVE_PATH_EDGE,
						new MovePathData(evt, this, edge));
				path.setManuallyPositioned(true);

			} else if (MouseManager.getInstance().getCurrentAction() != Action.MOVE_JOINT) {
				// no panning while a joint is being moved
				if (getRoutingStyle() != ROUTING_TYPE_PATH || evt.isCtrlPressed()) {
					MouseManager.getInstance().setCurrentAction(MouseManager.Action.MOVE_PANNING,
							new MovePanningData(evt, this, evt.getCanvasPos()));
				}
			}
		}
	}

	/**
	 * Ends the drag stored in MouseManager data and, if the mouse moved, runs a command so the
	 * change can be undone.
	 */
	@Override
	public void onMouseUp(DiagramMouseEvent evt) {

		if (MouseManager.getInstance().getData() instanceof MoveLabelData) {
			MoveLabelData data = (MoveLabelData) MouseManager.getInstance().getData();
			Point pt = evt.getCanvasPos();

			// Self relations and clicks without movement keep their label placement.
			if (!isSelfRelation() && !pt.equals(data.getStart())) {
				// Left-middle, right-middle and center of the last drawn label box are compared
				// with each joint.
				Point[] boxPoints = new Point[] { 
						new Point(labelBox.x, labelBox.y + labelBox.height / 2),
						new Point(labelBox.x + labelBox.width, labelBox.y + labelBox.height / 2), 
						new Point(labelBox.x + labelBox.width / 2, labelBox.y + labelBox.height / 2) };

				Point src = sourceJoint.getJointPos(true);
				Point dst = targetJoint.getJointPos(true);
				int srcDist = Integer.MAX_VALUE;
				int dstDist = Integer.MAX_VALUE;
				// Distance is measured across the joint's side: along y for sides 3 and 4, along x
				// otherwise; the smallest of the three box points counts.
				for (Point boxPoint : boxPoints) {
					if ((sourceJoint.getAttachmentSide() == 4) || (sourceJoint.getAttachmentSide() == 3)) {
						srcDist = Math.min(srcDist, Math.abs(boxPoint.y - src.y));
					} else {
						srcDist = Math.min(srcDist, Math.abs(boxPoint.x - src.x));
					}

					if ((targetJoint.getAttachmentSide() == 4) || (targetJoint.getAttachmentSide() == 3)) {
						dstDist = Math.min(dstDist, Math.abs(boxPoint.y - dst.y));
					} else {
						dstDist = Math.min(dstDist, Math.abs(boxPoint.x - dst.x));
					}
				}

				// The old base is the current field and the old offset is the one saved when the
				// drag started.
				CmdMoveRelationLabel cmd = new CmdMoveRelationLabel(evt.getCanvas(), this);
				cmd.setOldLabelOffsetBase(labelOffsetBase);
				cmd.setOldLabelOffset(data.getOriginalLabelOffset());

				Joint labelOffsetBase = null;
				Point labelOffset = null;
				// The offset is anchor point minus box center, so after draw subtracts it the box
				// center returns to where it was dropped; anchor x 100 with center 140 gives
				// offset -40.
				Point boxCenter = new Point(labelBox.x + labelBox.width / 2, labelBox.y + labelBox.height / 2);
				// A box within 30 pixels of the source joint anchors to it; otherwise the target
				// is tried, and a label near neither keeps no anchor and is placed relative to the
				// suggested point.
				if (srcDist < 30) {
					labelOffsetBase = sourceJoint;
					labelOffset = new Point(src.x - boxCenter.x, src.y - boxCenter.y);
				} else if (dstDist < 30) {
					labelOffsetBase = targetJoint;
					labelOffset = new Point(dst.x - boxCenter.x, dst.y - boxCenter.y);
				} else {
					Point labelPos = getSuggestedLabelPoint();
					labelOffset = new Point(labelPos.x - boxCenter.x, labelPos.y - boxCenter.y);
				}

				cmd.setNewLabelOffsetBase(labelOffsetBase);
				cmd.setNewLabelOffset(labelOffset);
				evt.getCanvas().getCommander().execute(cmd);
			}
		} else if (MouseManager.getInstance().getData() instanceof MovePathData) {
			MovePathData data = (MovePathData) MouseManager.getInstance().getData();
			Path path = data.getRelation().getPath();
			// A press and release at the same point on this relation just restores the manual flag
			// set in onMouseDown, and no command is run.
			if (path != null && data.getRelation() == this && evt.getCanvasPos().equals(data.getMouseEvent().getCanvasPos())) {
				path.setManuallyPositioned(data.isInitialManuallyPositioned());
			} else {
				if (data.isAutoRouteOnMouseUp()) {

					// Auto-routing discards the path so positionRelations lays the relation out
					// again.
					data.getRelation().setPath(null);
					data.getMouseEvent().getCanvas().getDiagram().positionRelations();

				} else {
					// Otherwise the dragged edge and both joints are marked manual.
					data.getEdge().setManuallyPositioned(true);
					data.getRelation().getSourceJoint().makeManuallyPositioned();
					data.getRelation().getTargetJoint().makeManuallyPositioned();
				}
				// State is saved after the change so the command can replay it on redo.
				data.saveState();
				CmdMoveRelationEdge cmd = new CmdMoveRelationEdge(data);
				evt.getCanvas().getCommander().execute(cmd);
			}

		} else if (MouseManager.getInstance().getData() instanceof MoveJointData) {
			MoveJointData data = (MoveJointData) MouseManager.getInstance().getData();
			// Joint and panning drags run a command only when the release point differs from the
			// press point.
			if (!evt.getCanvasPos().equals(data.getMouseEvent().getCanvasPos())) {
				CmdMoveRelationJoint cmd = new CmdMoveRelationJoint(data);
				data.getMouseEvent().getCanvas().getCommander().execute(cmd);
			}
		} else if (MouseManager.getInstance().getData() instanceof MovePanningData) {
			MovePanningData data = (MovePanningData) MouseManager.getInstance().getData();
			if (!evt.getCanvasPos().equals(data.getMouseEvent().getCanvasPos())) {
				CmdMoveRelationPanning cmd = new CmdMoveRelationPanning(data);
				data.getMouseEvent().getCanvas().getCommander().execute(cmd);

			}
		}

	}

	/**
	 * With a path only its edges are tested; without one, the two 24 by 24 joint squares come
	 * first, then the straight segment's distance truncated to whole pixels; the label box counts
	 * only when nothing else was hit.
	 */
	@Override
	public boolean containsPoint(int x, int y, int allowedDistance) {
		lastHitReason = HitReason.HIT_NONE;

		if (path != null) {
			Edge hitEdge = path.getHit(new Point(x, y), allowedDistance);
			if (hitEdge != null) {
				lastHitReason = HitReason.HIT_LINE;
			}

		} else {

			Point p1 = sourceJoint.getJointPos(false);
			Point p2 = targetJoint.getJointPos(false);

			int hitsize = 12;
			Rectangle r1 = new Rectangle(p1.x - hitsize, p1.y - hitsize, 2 * hitsize, 2 * hitsize);
			Rectangle r2 = new Rectangle(p2.x - hitsize, p2.y - hitsize, 2 * hitsize, 2 * hitsize);
			Point pt = new Point(x, y);
			if (r1.contains(pt) || r2.contains(pt)) {
				lastHitReason = HitReason.HIT_JOINT;

			} else {
				if ((int) Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, x, y) <= allowedDistance) {
					lastHitReason = HitReason.HIT_LINE;
				}
			}
		}
		if (lastHitReason == HitReason.HIT_NONE && labelBox != null && labelBox.contains(new Point(x, y))) {
			lastHitReason = HitReason.HIT_LABEL;
		}
		return lastHitReason == HitReason.HIT_NONE ? false : true;
	}

	/**
	 * Clears manual placement of both joints with the MIN_VALUE sentinels, drops the path and
	 * label anchor; when logged, the state is captured before and after, and the command is handed
	 * to record rather than execute.
	 */
	public void autoRoute(DiagramMouseEvent evt, boolean addToActionLog) {
		MovePathData moveData = null;
		if (addToActionLog) {
			moveData = new MovePathData(evt, this, null);
		}

		sourceJoint.setManualOffset(Short.MIN_VALUE);
		sourceJoint.setManualAttachmentSide(Byte.MIN_VALUE);
		targetJoint.setManualOffset(Short.MIN_VALUE);
		targetJoint.setManualAttachmentSide(Byte.MIN_VALUE);
		path = null;
		resetLabelPosition();

		if (addToActionLog) {
			moveData.saveState();
			CmdMoveRelationAutoRoute cmd = new CmdMoveRelationAutoRoute(moveData);
			evt.getCanvas().getCommander().record(cmd);
		}

	}

	public void resetLabelPosition() {
		this.labelOffsetBase = null;
		this.labelOffset = null;

	}

	public int getRoutingStyle() {
		return routingStyle;
	}

	/**
	 * Changing the routing style also drops any label anchor and offset.
	 */
	public void setRoutingStyle(int routingStyle) {
		this.routingStyle = routingStyle;
		resetLabelPosition();
	}

	public Path getPath() {
		return path;
	}

	/**
	 * A non-null path is told its relation.
	 */
	public void setPath(Path path) {
		this.path = path;
		if (path != null) {
			path.setRelation(this);
		}
	}

	/**
	 * True when both joints sit on the same entity, even if they are different joints.
	 */
	public boolean isSelfRelation() {

		if (getSourceJoint().getEntity() == getTargetJoint().getEntity()) {
			return true;
		}

		return false;
	}

	public Point getLabelOffset() {
		return labelOffset;
	}

	public void setLabelOffset(Point labelOffset) {
		this.labelOffset = labelOffset;
	}

	public Joint getLabelOffsetBase() {
		return labelOffsetBase;
	}

	public void setLabelOffsetBase(Joint labelOffsetBase) {
		this.labelOffsetBase = labelOffsetBase;
	}

	/**
	 * Applies the new label anchor and offset and marks the canvas dirty; undo restores the old
	 * pair and only redraws.
	 */
	public void execute(CmdMoveRelationLabel cmdMoveRelationLabel) {
		this.labelOffsetBase = cmdMoveRelationLabel.getNewLabelOffsetBase();
		this.labelOffset = cmdMoveRelationLabel.getNewLabelOffset();

		cmdMoveRelationLabel.getCanvas().markDirty();

	}

	public void undo(CmdMoveRelationLabel cmdMoveRelationLabel) {
		this.labelOffsetBase = cmdMoveRelationLabel.getOldLabelOffsetBase();
		this.labelOffset = cmdMoveRelationLabel.getOldLabelOffset();
		cmdMoveRelationLabel.getCanvas().redraw();
	}

	/**
	 * Applies the side and offset recorded in the drag data; undo restores the joint memento taken
	 * when the drag started.
	 */
	public void execute(CmdMoveRelationJoint cmdMoveRelationJoint) {
		MoveJointData data = cmdMoveRelationJoint.getMoveData();
		data.getJoint().setManualAttachmentSide((byte) data.getManualAttachmentSide());
		data.getJoint().setManualOffset(data.getManualOffset());
		data.getMouseEvent().getCanvas().markDirty();

		data.getMouseEvent().getCanvas().redraw();
		
	}

	public void undo(CmdMoveRelationJoint cmdMoveRelationJoint) {
		MoveJointData data = cmdMoveRelationJoint.getMoveData();
		data.getJointMememto().restoreObject();
		data.getMouseEvent().getCanvas().redraw();		
	}

	/**
	 * Redo restores the joint mementos saved after the last move event; undo restores the mementos
	 * from the start of the panning.
	 */
	public void execute(CmdMoveRelationPanning cmdMoveRelationPanning) {
		MovePanningData data = cmdMoveRelationPanning.getPanningData();
		data.getLastSourceMemento().restoreObject();
		data.getLastTargetMemento().restoreObject();
		data.getMouseEvent().getCanvas().markDirty();
		data.getMouseEvent().getCanvas().redraw();		
	}

	public void undo(CmdMoveRelationPanning cmdMoveRelationPanning) {
		MovePanningData data = cmdMoveRelationPanning.getPanningData();
		data.getSourceMemento().restoreObject();
		data.getTargetMemento().restoreObject();
		data.getMouseEvent().getCanvas().redraw();		
	}

	/**
	 * Edge moves are replayed and reverted by the drag data itself, followed by a redraw.
	 */
	public void execute(CmdMoveRelationEdge cmdMoveRelationEdge) {
		MovePathData data = cmdMoveRelationEdge.getMoveData();
		data.redo();
		
		data.getMouseEvent().getCanvas().markDirty();
		data.getMouseEvent().getCanvas().redraw();	
	}

	public void undo(CmdMoveRelationEdge cmdMoveRelationEdge) {
		MovePathData data = cmdMoveRelationEdge.getMoveData();
		data.undo();
		data.getMouseEvent().getCanvas().redraw();		
	}

	/**
	 * After replaying or reverting an auto-route, relations are repositioned before redrawing.
	 */
	public void execute(CmdMoveRelationAutoRoute cmdMoveRelationAutoRoute) {
		MovePathData data = cmdMoveRelationAutoRoute.getMoveData();
		data.redo();
		
		data.getMouseEvent().getCanvas().getDiagram().positionRelations();
		data.getMouseEvent().getCanvas().markDirty();
		data.getMouseEvent().getCanvas().redraw();		
	}

	public void undo(CmdMoveRelationAutoRoute cmdMoveRelationAutoRoute) {
		MovePathData data = cmdMoveRelationAutoRoute.getMoveData();
		data.undo();
		data.getMouseEvent().getCanvas().getDiagram().positionRelations();
		data.getMouseEvent().getCanvas().redraw();		
	}


}
