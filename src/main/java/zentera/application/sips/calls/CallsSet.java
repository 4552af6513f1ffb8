package zentera.application.sips.calls;

import android.content.Context;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Recents ordered newest first, with at most one entry per getKeyForMap key. insertedCalls maps
 * each key to its entry.
 */
public class CallsSet extends TreeSet<CallRecent>{

	private Map<String, CallRecent> insertedCalls;
	
	@SuppressWarnings("unused")
	private Context mContext;
		
	public CallsSet(Context context){
		super(new CallsComparator());
		insertedCalls = new HashMap<String, CallRecent>();
		mContext = context;
	}
	
	@Override
	public synchronized boolean add(CallRecent call) {

		int prevUnreaded = 0;
		if (insertedCalls.containsKey(call.getKeyForMap())) {
			CallRecent prevRecent = insertedCalls.get(call.getKeyForMap());
			// An equal or newer entry absorbs the new unreaded count, and the new call is dropped.
			if (prevRecent.getSortingTimestamp() >= call.getSortingTimestamp()) {
				prevRecent.setUnreaded(prevRecent.getUnreaded() + call.getUnreaded());
				return true;
			}
			// if the same call but now more important, remove the OLD one 
			// and continue with the log of missed calls (always new Recent)
			prevUnreaded = prevRecent.getUnreaded();
			insertedCalls.remove(prevRecent.getKeyForMap());
			remove(prevRecent);
		}

		call.setUnreaded(call.getUnreaded() + prevUnreaded);
		insertedCalls.put(call.getKeyForMap(), call);
		return super.add(call);
	}

	@Override
	public void clear() {
		super.clear();
		insertedCalls.clear();
	}
	
	public CallRecent getFromPosition(int pos) {
		CallRecent callRecent = null;
		int i = 0;
		for (CallRecent recent : this) {
			if (i == pos) {
				callRecent = recent;
				break;
			}
			i++;
		}
		
		return callRecent;
	}
	

	public void setShowedInTab() {
		for (CallRecent recent : this) {
			recent.setShowedInTab();
		}
	}
	
	/**
	 * Equal timestamps compare as 0, so the TreeSet keeps only the first of two recents with the
	 * same timestamp.
	 */
	private static class CallsComparator implements Comparator<CallRecent> {

		@Override
		public int compare(CallRecent lhs, CallRecent rhs) {
			// lhs se trobara MES lluny del "top" del Set si el retorn >0 per aixo el inverteixo.
			return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
		}
		
	}
}
