package calrarix.keyreplicator.metadata;

import java.util.Collection;

/**
 * Represents a node in a directed graph.
 *
 */
public interface DirectedGraphNode {

    /**
     * Returns collection of nodes which indicate this node as successor.
     */
    public abstract Collection<DirectedGraphNode> getPredecessors();
}
