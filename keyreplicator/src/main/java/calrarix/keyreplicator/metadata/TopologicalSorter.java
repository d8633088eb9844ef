package calrarix.keyreplicator.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import calrarix.keyreplicator.util.Log;

/**
 * Sorts directed graph of {@link DirectedGraphNode} objects. Provide graph to sort, together with option to allow or disallow cyclic graphs.
 * In either mode a graph with cycles will be sorted as good as topological sort can, and the set of nodes with cycles detected is
 * provided. Client can decide what to do with it.
 * Sort algorithm itself is DFS algorithm (implemented recursively).
 *
 * @param <T> Node type.
 */
public class TopologicalSorter<T extends DirectedGraphNode> {

    private final boolean allowCycles;
    private final Collection<T> graph;
    private final List<T> sorted = new ArrayList<T>();
    private final Set<T> visited = new HashSet<T>();
    private final Set<T> withCycles = new HashSet<T>();
    /**
     * Filled only in the cycles-allowed mode.
     */
    private HashMap<T, Set<T>> successors = null;

    /**
     * Creates sorter for graph of given nodes.
     *
     * @param graph       Graph to sort.
     * @param allowCycles If true, cycles are detected using the transitive closure of successors.
     *                    If false, cycles are detected from nodes revisited on the current DFS path.
     */
    public TopologicalSorter(Collection<T> graph, boolean allowCycles) {
        this.graph = graph;
        this.allowCycles = allowCycles;
    }

    /**
     * Performs topological approach graph sort.
     */
    public void sort() {
        // State is reset first, so sort can be called again on the same instance.
        init();
        // Every node is a start point, so nodes unconnected to the rest still appear in the
        // result.
        for (T n : graph) {
            if (allowCycles) {
                visitCyclesAllowed(n);
            } else {
                visitCyclesNotAllowed(n, new HashSet<T>());
            }
        }
    }

    private void init() {
        sorted.clear();
        visited.clear();
        withCycles.clear();

        if (allowCycles) {

            // Calculate transitive closure of successors for all nodes
            successors = new HashMap<T, Set<T>>();
            HashMap<T, Set<T>> addTo = new HashMap<T, Set<T>>();
            for (T n : graph) {
                successors.put(n, new HashSet<T>());
                addTo.put(n, new HashSet<T>());
            }

            // Every predecessor must itself be in the graph, otherwise it has no successor set
            // here.
            for (T n2 : graph) {
                for (DirectedGraphNode n1 : n2.getPredecessors()) {
                    successors.get(n1).add(n2);
                }
            }

            // Repeats until a pass adds nothing, e.g. A to B and B to C: the first pass adds C to
            // A, the second finds no change.
            boolean change = false;
            do {

                change = false;
                for (T n : graph) {
                    // New successors are gathered apart and merged after the pass, because adding
                    // to a set while iterating it would throw.
                    addTo.get(n).clear();
                    for (T ns : successors.get(n)) {
                        for (T ns2 : successors.get(ns)) {
                            if (!successors.get(n).contains(ns2)) {
                                change = true;
                                addTo.get(n).add(ns2);
                            }
                        }
                    }
                }

                for (DirectedGraphNode n : graph) {
                    successors.get(n).addAll(addTo.get(n));
                }
            } while (change);

        }

    }

    // Sorts with disallowed cycles - records nodes revisited on the current DFS path as cyclic.
    private void visitCyclesNotAllowed(T n, Set<T> visitedInThisCallStack) {
        if (visited.contains(n)) {
            // Only a node still on the current path closes a cycle; a node finished on another
            // branch is just skipped.
            if (visitedInThisCallStack.contains(n)) {
                withCycles.add(n);
            }
            return;
        }
        visited.add(n);
        visitedInThisCallStack.add(n);

        for (DirectedGraphNode n1 : n.getPredecessors()) {
            visitCyclesNotAllowed((T) n1, visitedInThisCallStack);
        }

        // Removed on return, so the set holds only the current chain of ancestors.
        visitedInThisCallStack.remove(n);
        sorted.add(n);
    }

    // Sorts with allowed cycles - doesn't throw, but there will be cycles not resolved due to topological approach.
    private void visitCyclesAllowed(T n) {
        if (visited.contains(n))
            return;

        visited.add(n);

        for (DirectedGraphNode n1 : n.getPredecessors()) {
            // A predecessor that is also a transitive successor closes a cycle; both are marked
            // and the edge is not followed, so order inside the cycle comes from the outer loop.
            if (successors.get(n).contains(n1)) {
                withCycles.add(n);
                withCycles.add((T) n1);
            } else {
                visitCyclesAllowed((T) n1);
            }
        }

        // Added after all its predecessors, so predecessors precede the node in the sorted list.
        sorted.add(n);
    }


    /**
     * Gets sorted graph of nodes.
     *
     * @return Sorted graph of nodes.
     */
    public List<T> getSorted() {
        return sorted;
    }

    /**
     * Returns set of nodes detected to have at least one cycle in path from this node to itself.
     * Note: in graph with cycle which consists of two or more nodes, all of cycle-nodes are reported as 'withCycles'
     *
     * @return Set of nodes detected to be part of a cycle.
     */
    public Set<T> getWithCycles() {
        return withCycles;
    }

    /**
     * Checks if given graph had cycles.
     *
     * @return True if there were cycles in graph, false otherwise.
     */
    public boolean hadCycles() {
        return withCycles.size() > 0;
    }

    /**
     * Outputs results of sort to the given log.
     */
    public void dump(Log log) {
        log.debug("=====================================");
        log.debug("Topological sort dump:");
        for (DirectedGraphNode node : sorted) {
            log.debug("  "+ node.toString());
        }
        if (hadCycles()) {
            log.debug("Cycles:");
            for (DirectedGraphNode node : withCycles) {
                log.debug("  "+ node.toString());
            }
        }
        log.debug("=====================================");
    }
}
