/*
 * Holds one baseline row, its key values and digest, and orders rows by key only through
 * Util.comparePKeys. A sorted set therefore treats two entries with equal keys as the same row,
 * whatever their digests.
 */
package calrarix.keyreplicator.core;

import java.util.ArrayList;

import calrarix.keyreplicator.util.Util;

class BaselineEntry implements Comparable<BaselineEntry>
{
    public ArrayList<Object> pkeys;
    public byte[] md5;
    public boolean visited;

    BaselineEntry(ArrayList<Object> pkeys, byte[] md5)
    {
        this.pkeys = pkeys;
        this.md5 = md5;
        // New entries start visited, so writeEntries() writes them unless setVisited(false) is
        // called.
        this.visited = true;
    }

    public boolean isVisited() {
        return this.visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public int compareTo(BaselineEntry other)
    {
        try {
            return Util.comparePKeys(this.pkeys, other.pkeys);
        } catch (Exception e) {
            // compareTo can't declare checked exceptions, so comparison failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
