/*
 * Keeps a concurrent string set in memory and stores it as a plain HashSet in
 * <base>persistence/<name>.set through ObjectStorage. refresh() rebuilds the live set from the
 * file, or leaves it empty if there is no file. flush() copies the live set into a HashSet and
 * saves it, but refuses when a positive limit is exceeded.
 */
package calrarix.keyreplicator.persistence;

import java.util.HashSet;
import java.util.Set;

import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;

import org.eclipse.jetty.util.ConcurrentHashSet;

public class PersistentStringSet implements Constants {
	
	private ConcurrentHashSet<String> set;
	private int limit;
	private ObjectStorage store = null;
	
	public PersistentStringSet(String name, int limit) throws Exception {
		this.limit = limit;
		this.set = new ConcurrentHashSet<String>();
		store = new ObjectStorage(Replicator.getBaseDirectory() + 
							      "persistence" + "/" + name + ".set");
		refresh();
	}
	
	public void refresh() throws Exception
	{				
		
		HashSet hashSet = (HashSet)store.load();
		// A new set is made each time, so references from earlier getSet() calls no longer see
		// later changes.
		set = new ConcurrentHashSet<String>();
		if(hashSet != null) {
			set.addAll(hashSet);
		}
	}

	public void flush() throws Exception {
		
		// A limit of 0 or below turns the check off. With limit 2000, for example, 2001 entries
		// throw and nothing is written.
		if (limit <= 0 || set.size() <= limit) {
			HashSet hashSet = new HashSet<String>(set);
			store.save(hashSet);
		} else {
			throw new Exception("PersistentStringSet#flush failed. Limit exceeded; size is " + set.size());
		}
	}
	
	public Set<String> getSet() {
		return set;
	}
	
	public static void main(String[] args) throws Exception {
		
		PersistentStringSet set = new PersistentStringSet("testset", 2000); 
		set.getSet().remove("test3");
		set.refresh();
		set.getSet().add("test");
		// The second add of "test" changes nothing, so the set holds three entries before test2 is
		// removed.
		set.getSet().add("test");
		set.getSet().add("test2");
		set.getSet().add("test3");
		set.flush();
		set.getSet().remove("test2");
		set.flush();
		set.refresh();
	}
}
