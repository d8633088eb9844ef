package com.ixdezo.gui.modelling.diagram;

import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.modelling.ModellingConstants;
import com.ixdezo.gui.modelling.diagram.algorithm.Edge;
import com.ixdezo.gui.modelling.diagram.algorithm.Graph;
import com.ixdezo.gui.modelling.diagram.algorithm.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 
 * Diagram holder. Contains all information about a diagram
 * 
 */
public class Diagram extends Stylable implements ModellingConstants 
{
	// styles used for new drawables
	private transient HashMap<Class, Style> defaultStyles = null;		
	
	private Folder folder;
	private ArrayList<Drawable> drawables = null;

	// drawing size
	private Point size;
	
	// zoom of all drawables, 1 = 100%
	private float scale;
	
	// new relations will have this style
	private int relationshipStyle;
	private int routingStyle;
	
	private boolean autoHideConnectors = false;
	
	private Boolean hideLabels;
	
	/**
	 * Collection of Relation with the same joints
	 * Used for positioning only
	 */
	private transient HashMap<String, Integer> relCount = new HashMap<>();
	
	public Diagram() 
	{
		// default styles for empty elements
		defaultStyles = new HashMap<>();
		
		drawables = new ArrayList<>();
		scale = 1.0f;
		relationshipStyle = Application.getInstance().getGlobalSettings().getDefaultRelationshipStyle();
		routingStyle = Application.getInstance().getGlobalSettings().getDefaultRoutingStyle();
	}

	public HashMap<Class, Style> getDefaultStyles() {
		return defaultStyles;
	}
	
	public Diagram(Folder folder, String name) 
	{
		this();
		this.folder = folder;
		this.name = name;
	}
	
	/**
	 * Search for a drawable that displays the supplied MetaInfo object
	 */
	public Drawable findDrawable(MetaInfo metaObject)
	{
		Drawable res = null;
		if (metaObject != null) {
			for (Drawable drawable : getDrawables()) {
				// Matches by identity, not equals, so a copy of the metainfo object is not found.
				if (drawable.getUserData() == metaObject) {
					res = drawable;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * If two drawables share a UUID, the later one in the list wins.
	 */
	public Map<String, Drawable> cacheDrawablesByUuid()
	{
		HashMap<String, Drawable> map = new HashMap<String, Drawable>();
		for (Drawable drawable : getDrawables()) {
			map.put(drawable.getUniqueID(), drawable);
		}
		
		return map;
	}
	
	public Drawable findDrawableByUuid(Map<String, Drawable> map, String uuid)
	{
		// A null map rebuilds the cache on every call. Pass a cached map when looking up many
		// UUIDs.
		if (map == null) {
			map = cacheDrawablesByUuid();
		}

		return map.get(uuid);
	}

	public Drawable findDrawableByMetaObjectName(String name) 
	{
		Drawable res = null;
		for (Drawable drawable : getDrawables()) {
			Object user = drawable.getUserData();
			if (user instanceof MetaInfo && ((MetaInfo)user).getName().equalsIgnoreCase(name)) {
				res = drawable;
				break;
			}
		}
		return res;
	}	

	public void addDrawable(Drawable drawable) 
	{
		if (!getDrawables().contains(drawable)) {
			getDrawables().add(drawable);
		}
	}
	
	/**
	 * 
	 * @param fk Foreign key information object represented by the relationship
	 * @return the new relation, or null if source or target entity is not on this diagram
	 */
	public Relation addRelation(ForeignKeyInfo fk)
	{
		Relation rel = null;
		
		Entity src = (Entity)findDrawable(fk.getSource());
		Entity dst = (Entity)findDrawable(fk.getTarget());
		
		if (src != null && dst != null) {
			rel = new Relation(new Joint(src, (byte) 2), new Joint(dst, (byte) 1));
			rel.setStyle(getDefaultStyles().get(Relation.class));
			rel.setRoutingStyle(getRoutingStyle());
			rel.setUserData(fk);		// link it to the metainfo object
			rel.autoRoute(null, false);
			
			getDrawables().add(rel);
		}
		
		// Runs even when no relation was created.
		positionRelations();		
		
		return rel;
	}
	
	/**
	 * Remove any relationship referencing the specified ForeignKeyInfo object
	 * @param fkInfo
	 */
	public void deleteRelation(ForeignKeyInfo fkInfo)
	{
		ArrayList<Drawable> purged = new ArrayList<>();
		
		// Collecting stops at the first relation whose user data has the same UUID.
		for (Drawable drawable : drawables) {
			if (drawable instanceof Relation) {
				if (drawable.getUserData() != null && ((MetaInfo)drawable.getUserData()).getUniqueID().equals(fkInfo.getUniqueID())) {
					purged.add(drawable);
					break;
				}
			}
		}
		
		getDrawables().removeAll(purged);
		
		positionRelations();
	}
	
	/**
	 * Removes the Entity object that represents the TableInfo object
	 * Also removes any Relation that connects to this Entity object
	 * @param tblInfo
	 * @return Drawable objects that have been purged
	 */
	public ArrayList<Drawable> deleteEntity(ObjectInfo tblInfo)
	{
		// Returns the entity first, then its relations. The list is empty if no entity matches.
		ArrayList<Drawable> purged = new ArrayList<>();
		Entity entity = null;
		
		// find Entity object that represents the supplied TableInfo object
		for (Drawable drawable : drawables) {
			if (drawable instanceof Entity) {
				if (drawable.getUserData() != null && ((MetaInfo)drawable.getUserData()).getUniqueID().equals(tblInfo.getUniqueID())) {
					entity = (Entity)drawable;
					entity.setDiagram(this);
					purged.add(entity);
					break;
				}
			}
		}
		
		if (entity != null) {
			for (Drawable drawable : drawables) {
				if (drawable instanceof Relation) {
					Relation rel = (Relation)drawable;
					if (rel.getSourceJoint().getEntity() == entity || rel.getTargetJoint().getEntity() == entity) {
						rel.setDiagram(this);	// purged objects keep a reference to this diagram
						purged.add(rel);
					}
				}
			}
			
			// remove all entities and relations
			getDrawables().removeAll(purged);
			
			positionRelations();
			
			return purged;
		}
		
		return purged;
	}	
	
	/**
	 * Relations of the old foreign keys are taken out first so that any whose UUID also appears in
	 * the new table can reuse its drawable and keep its path. Reinserted relations go to the end
	 * of the list, which changes their order in positionRelations and so their offsets.
	 */
	public void replaceTableInfo(TableInfo tinfoOld, TableInfo tinfoNew)
	{
		Entity entity = (Entity)findDrawable(tinfoOld);
		if (entity != null) {
			entity.setUserData(tinfoNew);
			entity.layout();
			
			HashMap<String, Relation> oldRelationsByID = new HashMap<String, Relation>();
			
			// first remove all old relations
			for(ForeignKeyInfo fkOld : tinfoOld.getFkeys()) {
				Relation oldRelation = (Relation)findDrawable(fkOld);
				if (oldRelation != null) {
					// remember the relation, it may be added again later
					oldRelationsByID.put(fkOld.getUniqueID(), oldRelation);
					getDrawables().remove(oldRelation);
				}
			}
			
			// now try to restore as much as possible from existing relations or add new ones
			for(ForeignKeyInfo fk : tinfoNew.getFkeys()) {
				Relation existingRelation = oldRelationsByID.get(fk.getUniqueID());
				if (existingRelation != null) {
					existingRelation.setUserData(fk);		// set the new userdata reference
					getDrawables().add(existingRelation);			// put it back into this diagram
				} else {
					// totally new relation
					addRelation(fk);
				}
			}
			
			positionRelations();			
		}
	}

	public int getRelationshipStyle() {
		return relationshipStyle;
	}

	public void setRelationshipStyle(int relationshipStyle) {
		this.relationshipStyle = relationshipStyle;
	}

	public int getRoutingStyle() {
		return routingStyle;
	}

	public void setRoutingStyle(int routingStyle) {
		this.routingStyle = routingStyle;
	}

	public boolean isAutoHideConnectors() {
		return autoHideConnectors;
	}
	
	public void setAutoHideConnectors(boolean autoHideConnectors) {
		this.autoHideConnectors = autoHideConnectors;
	}
	
	/**
	 * Returns the largest entity width and height, never less than 10x10, and is used as the grid
	 * cell size. Positions are ignored.
	 */
	public Point getMax()
	{
		Point max = new Point(10, 10);
		for (Drawable d : drawables) {
			if (d instanceof Entity) {
				max.x = Math.max(max.x, d.getSize().x);
				max.y = Math.max(max.y, d.getSize().y);
			}
		}
		return max;
	}
	
	/**
	 * Adjust relationship endpoints, center them on a side of the entity it is attached to
	 * For self-referable tables, endpoints are adjusted differently, not ordered around the entity, but down, ensuring they can always be distinctly selected
	 */
	public void positionRelations()
	{
		// Counts restart on every call, so a relation's offset depends on its order in the list of
		// drawables.
		relCount.clear();
		
		// Positioners are cleared before updateJointPosition registers joints again, and
		// spreadJoints runs only after every relation has been registered.
		for (Drawable d : drawables) {
			if (d instanceof Entity) {
				((Entity)d).resetJointPositioners();
			}
		}
		for (Drawable d : drawables) {
			if (d instanceof Relation) {
				Relation rel = (Relation) d;
				if (rel.getRoutingStyle() == ROUTING_TYPE_PATH) {
					if (rel.getPath() == null || !rel.getPath().isManuallyPositioned()) {
						Graph g = Graph.createJointRoutingGraph(rel);
						rel.setPath(g.findShortestPath());
					}
					else {
						// A manually positioned path is kept. Only its end points follow the
						// joints, and the corner next to each end moves along one axis so the
						// first and last edges stay vertical or horizontal.
						if (rel.getPath() != null && rel.getPath().isManuallyPositioned()) {
							// check if the endpoints are still in place
							Path path = rel.getPath();
							Point jointPosStart = path.getStart().getJoint().getJointPos(true);
							Point	jointPosEnd = path.getEnd().getJoint().getJointPos(true);
							if (!path.getStart().getPoint().equals(jointPosStart)) {
								Edge startEdge = path.getStartEdge();
								if (startEdge.isVertical()) {
									startEdge.getSource().getPoint().y = jointPosStart.y;		// update start point position
									startEdge.getSource().getPoint().x = jointPosStart.x;		// update start point position
									startEdge.getTarget().getPoint().x = jointPosStart.x;	// update corner position next to the edge
								}
								else {
									startEdge.getSource().getPoint().x = jointPosStart.x;		// update start point position
									startEdge.getSource().getPoint().y = jointPosStart.y;		// update start point position
									startEdge.getTarget().getPoint().y = jointPosStart.y;	// update corner position next to the edge
								}
							}
							if (!path.getEnd().getPoint().equals(jointPosEnd)) {
								Edge endEdge = path.getEndEdge();
								if (endEdge.isVertical()) {
									endEdge.getTarget().getPoint().y = jointPosEnd.y;			// update end point position
									endEdge.getSource().getPoint().x = jointPosEnd.x;			// update end point position
									endEdge.getTarget().getPoint().x = jointPosEnd.x;		// update corner position next to the edge 
								}
								else {
									endEdge.getTarget().getPoint().x = jointPosEnd.x;			// update end point position
									endEdge.getSource().getPoint().y = jointPosEnd.y;			// update end point position
									endEdge.getTarget().getPoint().y = jointPosEnd.y;		// update corner position next to the edge
								}
							}
						}
					}
				}
				updateJointPosition((Relation)d);
			}
		}
		
		// re-order joint positions on every entity
		drawables.stream()
			.filter((d) -> d instanceof Entity)
			.forEach((d) -> ((Entity)d).spreadJoints());
	}
	
	/**
	 * Update routing style for all relations
	 */
	public void updateAllRoutingStyles(int routingStyle)
	{
		drawables.stream()
		.filter((d) -> d instanceof Relation)
		.map((rel) -> Relation.class.cast(rel))
		.forEach((r) -> {
			// drop the current route and re-route with the new routing style
			r.setPath(null);
			r.setRoutingStyle(routingStyle);
			r.autoRoute(null, false);
		});
		// Stored as well, so relations added later use the new style.
		this.routingStyle = routingStyle;
		positionRelations();
	}
	
	/**
	 * Return sorted key for 2 Entity objects
	 */
	private String createEntityPairKey(Entity e1, Entity e2)
	{
		String name1 = ((ObjectInfo)e1.getUserData()).getName();
		String name2 = ((ObjectInfo)e2.getUserData()).getName();
		
		String res;
		// compareTo < 1 means <= 0, so the key does not depend on argument order: ("B","A") and
		// ("A","B") both give "A_B".
		if (name1.compareTo(name2) < 1) {
			res = name1 + "_" + name2;
		}
		else {
			res = name2 + "_" + name1;
		}
		
		return res;
	}
	
	private void updateJointPosition(Relation rel)
	{
		int centerOffsetDelta = 10;
		if (rel.getRoutingStyle() == ROUTING_TYPE_PATH) {
			// allow for more space when the manual router is used
			centerOffsetDelta = 15;
		}
		
		Joint src = rel.getSourceJoint();
		Joint dst = rel.getTargetJoint();
		Entity srcE = src.getEntity();
		Entity dstE = dst.getEntity();
		
		// count the relations between the 2 Entity objects, used to offset each one differently
		String pairKey = createEntityPairKey(srcE, dstE);
		
		// The first relation between a pair gets 1, the next one 2, and so on.
		Integer count = relCount.get(pairKey);
		if (count == null) {
			count = 1;
		}
		else {
			count++;
		}
		
		relCount.put(pairKey, count);
		
		if (srcE == dstE) {
			// position joints for self-referable tables
			int offset = (count - 1) * centerOffsetDelta;
			src.setAttachmentSide((byte) 3);
			src.setOffset((short)(offset + 10));
			dst.setAttachmentSide((byte) 3);
			dst.setOffset((short)(offset + 30));
			
			// update text anchor point
			rel.setTextAlign(SWT.RIGHT);
			// Labels: relation 1 is aligned right, relation 2 and later are aligned left, and from
			// relation 3 on they are shifted up 20px per extra relation (count 4 gives -40).
			if (count > 1) {
				rel.setTextAlign(SWT.LEFT);
			}
			if (count > 2) {
				rel.setTextOffsets(0, -20 * (count - 2));
			}
			else {
				rel.setTextOffsets(0, 0);	// clear Y offset
			}
		}
		else {
			// Check if a second relationship between the same Entity objects exists, if so, offset the direction by a positive or negative delta depending on nr of relationships.
			int centerOffset = (count - 1) * centerOffsetDelta;
			if (count % 2 == 0) {
				centerOffset = -((count - 1) * centerOffsetDelta);
			}
			
			// connect centers of Entity objects
			Rectangle rectSrc = srcE.getSizeLocation();
			Point csrc = new Point(centerOffset + rectSrc.x + rectSrc.width / 2, centerOffset + rectSrc.y + rectSrc.height / 2);		// entity center-point
			
			Rectangle rectDst = dstE.getSizeLocation();
			Point cdst = new Point(centerOffset + rectDst.x + rectDst.width / 2, centerOffset + rectDst.y + rectDst.height / 2);		// entity center-point
			
			int centered[] = new int[4];
			centered[0] = csrc.x;
			centered[1] = csrc.y;
			centered[2] = cdst.x;
			centered[3] = cdst.y;
			
			// now that we have the line between the center points of src and dst enitity, find the position of this line on the border of the src/dst entity
			// this will be the positioning point for the src/dst joints
			// check for every side of the entity that represents src if our new line intersects with it
			setAttachmentAndOffset(src, rectSrc, centered, csrc);
			setAttachmentAndOffset(dst, rectDst, centered, cdst);
		}
	}

	/**
	 * Sides are tried in a fixed order: top (3), bottom (4), left (1), right (2). The first one
	 * hit wins. The offset is measured from the rectangle's origin. If nothing is hit, the joint
	 * keeps its previous side and offset and is not registered.
	 */
	private void setAttachmentAndOffset(Joint joint, Rectangle rect, int centered[], Point rectCenter)
	{
		Point intersect = null;
		
		int line[] = new int[] {rect.x, rect.y, rect.x + rect.width, rect.y};
		intersect = intersection(line[0], line[1], line[2], line[3], centered[0], centered[1], centered[2], centered[3]);
		if (intersect != null) {
			joint.setAttachmentSide((byte) 3);
			joint.setOffset((short)(intersect.x - rect.x));
		}
		else {
			line = new int[] {rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height};
			intersect = intersection(line[0], line[1], line[2], line[3], centered[0], centered[1], centered[2], centered[3]);
			if (intersect != null) {
				joint.setAttachmentSide((byte) 4);
				joint.setOffset((short)(intersect.x - rect.x));
			}
			else {
				line = new int[] {rect.x, rect.y, rect.x, rect.y + rect.height};
				intersect = intersection(line[0], line[1], line[2], line[3], centered[0], centered[1], centered[2], centered[3]);
				if (intersect != null) {
					joint.setAttachmentSide((byte) 1);
					joint.setOffset((short)(intersect.y - rect.y));
				}
				else {
					line = new int[] {rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height};
					intersect = intersection(line[0], line[1], line[2], line[3], centered[0], centered[1], centered[2], centered[3]);
					if (intersect != null) {
						joint.setAttachmentSide((byte) 2);
						joint.setOffset((short)(intersect.y - rect.y));
					}
				}
			}
		}
		
		// The joint must belong to a relation in this diagram. Relations with ROUTING_TYPE_STRAIGHT
		// are never handed to a side positioner.
		if (intersect != null && getRelation(joint).getRoutingStyle() != ROUTING_TYPE_STRAIGHT) {
			joint.getEntity().getJointPositioner(joint.getAttachmentSide()).addJoint(joint);
		}
	}
	
	private Relation getRelation(Joint joint)
	{
		Relation res = null;
		for (Drawable d : drawables) {
			if (d instanceof Relation && (((Relation)d).getSourceJoint() == joint || ((Relation)d).getTargetJoint() == joint)) {
				res = (Relation)d;
				break;
			}
		}
		return res;
	}

	/**
	 * Segment test in parametric form: t runs along (x0,y0)-(x1,y1) and s along (x2,y2)-(x3,y3),
	 * both must lie in [0,1]. Parallel or collinear segments divide by zero, and the NaN or
	 * infinity that results fails the range check, so null is returned. Example: (0,0)-(10,0)
	 * against (5,-5)-(5,5) gives s = t = 0.5 and the point (5,0).
	 */
	public Point intersection(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) 
	{
		Point res = null;
		
		float s1_x = x1 - x0;
		float s1_y = y1 - y0;
		float s2_x = x3 - x2;
		float s2_y = y3 - y2;
		float s = (-s1_y * (x0 - x2) + s1_x * (y0 - y2)) / (-s2_x * s1_y + s1_x * s2_y);
		float t = (s2_x * (y0 - y2) - s2_y * (x0 - x2)) / (-s2_x * s1_y + s1_x * s2_y);

	    if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
	    	res = new Point(Math.round(x0 + (t * s1_x)), Math.round(y0 + (t * s1_y)));
	    }

	    return res;
	}
	
	public void autoLayout(int layoutType)
	{
		// The same Point is passed to each setPosition call. This works because setPosition copies
		// the coordinates.
		Point pos = new Point(10,10);
		Point max = getMax();
		int cols = 0;
		
		HashMap<String, Integer> jointCount = new HashMap<>();
		
		for (Drawable d : drawables) {
			if (d instanceof Entity) {
				// LAYOUT_STACKED cascades entities 20px down and right. LAYOUT_GRID fills a grid of 11
				// per row, since the row wraps once cols reaches 11. Other types leave entities in place
				// but still recompute joint offsets.
				if (layoutType == LAYOUT_STACKED) {
					d.setPosition(pos);
					pos.x += 20;
					pos.y += 20;
				}
				else if (layoutType == LAYOUT_GRID) {
					d.setPosition(pos);
					pos.x += max.x + 10;
					cols++;
					if (cols > 10) {
						cols = 0;
						pos.x = 10;
						pos.y += max.y + 10;
					}
				}
			}
			else if (d instanceof Relation) {
				Joint src = ((Relation)d).getSourceJoint();
				Joint dst = ((Relation)d).getTargetJoint();
				
				autolayoutUpdateCount(jointCount, src);
				autolayoutUpdateCount(jointCount, dst);
			}
		}
		
		// A second pass is needed because spacing depends on the total joint count per side, which
		// is only known after the first pass.
		HashMap<String, Integer> jointProcessed = new HashMap<>();
		
		for (Drawable d : drawables) {
			if (d instanceof Relation) {
				Joint src = ((Relation)d).getSourceJoint();
				Joint dst = ((Relation)d).getTargetJoint();
				
				autolayoutProcessJoint(jointCount, jointProcessed, src);
				autolayoutProcessJoint(jointCount, jointProcessed, dst);
			}
		}		
	}

	/**
	 * Calculate the offset for the Joint object be used to divide the Entity height between the number of Joint objects
	 */
	private void autolayoutProcessJoint(HashMap<String, Integer> jointCount, HashMap<String, Integer> jointProcessed, Joint joint) 
	{
		// The key must be built exactly as in autolayoutUpdateCount. Both passes see the same
		// joints, so count is never null here.
		String key = joint.getEntity().hashCode() + "_" + joint.getAttachmentSide();
		Integer count = jointCount.get(key);
		if (count == 1) {
			// only one joint on the specified side of Entity, use the middle of the vertical side as starting point
			short height = (short) Math.max((short)joint.getEntity().getSize().y, 30);
			joint.setOffset((short)(height / 2));
		} else {
			// Example: entity height 100 with 3 joints gives spacing 33 and offsets 10, 43, 76.
			int spacing = joint.getEntity().getSize().y / count;
			Integer processed = jointProcessed.get(key);
			if (processed == null) {
				processed = new Integer(1);
				jointProcessed.put(key, processed);
			} else {
				processed++;
				jointProcessed.put(key, processed);
			}
			int y = 10 + (spacing * (processed - 1));
			joint.setOffset((short)y);
		}
	}

	private void autolayoutUpdateCount(HashMap<String, Integer> jointCount, Joint joint) 
	{
		String key = joint.getEntity().hashCode() + "_" + joint.getAttachmentSide();
		Integer count = jointCount.get(key);
		if (count == null) {
			jointCount.put(key, 1);
		}
		else {
			jointCount.put(key, count + 1);
		}
	}	
	
	public Point getSize() {
		return size;
	}
	public void setSize(Point size) {
		this.size = size;
	}
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	public ArrayList<Drawable> getDrawables() {
		return drawables;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public Boolean getHideLabels() {
		Boolean res = hideLabels;
		// Null means the diagram follows the global setting, read again on every call.
		if (res == null) {
			res = Application.getInstance().getGlobalSettings().getDiagramHideLabels();
		}
		return res;
	}

	public void setHideLabels(Boolean hideLabels) {
		this.hideLabels = hideLabels;
	}
}
