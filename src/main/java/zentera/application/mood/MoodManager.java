/*
 * Maps string mood keys to enum constants, each carrying color, drawable, label and raw resource
 * ids. findMood turns a stored key back into a constant and falls back to NONE. The two array
 * methods return fixed lists of selectable moods.
 */
package zentera.application.mood;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.R;

public class MoodManager {

	/**
	 * GROUP has 0 for its drawable and label ids and reuses NONE's raw resource, so code reading
	 * those ids from it gets no image or label.
	 */
	public enum Moods {
		NONE ("none", R.color.mood_none, R.drawable.mood_none, R.string.mood_none, R.raw.mood_none),
		HAPPY ("happy", R.color.mood_happy, R.drawable.mood_happy, R.string.mood_happy, R.raw.mood_happy),
		OPTIMISTIC ("optimistic", R.color.mood_optimistic, R.drawable.mood_optimistic, R.string.mood_optimistic, R.raw.mood_optimistic),
		LOVER ("lover", R.color.mood_lover, R.drawable.mood_lover, R.string.mood_lover, R.raw.mood_lover),
		CREATIVE ("creative", R.color.mood_creative, R.drawable.mood_creative, R.string.mood_creative, R.raw.mood_creative),
		SURPRISED ("surprised", R.color.mood_surpriced, R.drawable.mood_surprised, R.string.mood_surpriced, R.raw.mood_surprised),
		ANGRY ("angry", R.color.mood_angry, R.drawable.mood_angry, R.string.mood_angry, R.raw.mood_angry),
		NAUGHTY ("naughty", R.color.mood_naughty, R.drawable.mood_naughty, R.string.mood_naughty, R.raw.mood_naughty),
		SAD ("sad", R.color.mood_sad, R.drawable.mood_sad, R.string.mood_sad, R.raw.mood_sad),
		NERVOUS ("nervous", R.color.mood_nervous, R.drawable.mood_nervous, R.string.mood_nervous, R.raw.mood_nervous),
		INDIGNANT ("indignant", R.color.mood_indignant, R.drawable.mood_indignat, R.string.mood_indignant, R.raw.mood_indignat),
		BORED ("bored", R.color.mood_bored, R.drawable.mood_bored, R.string.mood_bored, R.raw.mood_bored),
		AFRAID ("afraid", R.color.mood_afraid, R.drawable.mood_afraid, R.string.mood_afraid, R.raw.mood_afraid),
        GROUP ("group", R.color.toctocapp_white, 0, 0, R.raw.mood_none);



        public final int colorRes;
		public final int drawRes;
		public final int labelRes;
		public final String key;
		public final int gifRes;

		Moods(String key, int colorRes, int drawRes, int labelRes, int gifRes) {
			this.colorRes = colorRes;
			this.drawRes = drawRes;
			this.labelRes = labelRes;
			this.key = key;
			this.gifRes = gifRes;
		}

		/**
		 * Compares by key string rather than identity; a null argument throws
		 * NullPointerException.
		 */
		public boolean isSame(Moods m){
			return m.key.equals(key);
		}
	}

	/**
	 * A null or empty key returns NONE, as does any key matching none of the checked constants.
	 * GROUP is not checked, so "group" also maps to NONE. Matching is case-sensitive, so "Happy"
	 * gives NONE too.
	 */
	public static Moods findMood(String key){
		Moods result = Moods.NONE;
		if (StringUtils.isNullOrEmpty(key))
			return Moods.NONE;

		if (key.equals(Moods.NERVOUS.key))
			result = Moods.NERVOUS;
		else if (key.equals(Moods.HAPPY.key))
			result = Moods.HAPPY;
		else if(key.equals(Moods.OPTIMISTIC.key))
			result = Moods.OPTIMISTIC;
		else if (key.equals(Moods.SURPRISED.key))
			result = Moods.SURPRISED;
		else if(key.equals(Moods.SAD.key))
			result = Moods.SAD;
		else if (key.equals(Moods.ANGRY.key))
			result = Moods.ANGRY;
		else if (key.equals(Moods.LOVER.key))
			result = Moods.LOVER;
		else if (key.equals(Moods.BORED.key))
			result = Moods.BORED;
		else if(key.equals(Moods.NAUGHTY.key))
			result = Moods.NAUGHTY;
		else if (key.equals(Moods.CREATIVE.key))
			result = Moods.CREATIVE;
		else if (key.equals(Moods.INDIGNANT.key))
			result = Moods.INDIGNANT;
		else if(key.equals(Moods.AFRAID.key))
			result = Moods.AFRAID;

		return result;
	}

	/**
	 * Builds a new array on each call, so callers may change it freely; it follows the enum's
	 * declaration order but leaves out GROUP.
	 */
	public static Moods[] getAllMoods(){
		return new Moods[]{Moods.NONE, Moods.HAPPY, Moods.OPTIMISTIC, Moods.LOVER, Moods.CREATIVE, Moods.SURPRISED,
				Moods.ANGRY, Moods.NAUGHTY, Moods.SAD, Moods.NERVOUS, Moods.INDIGNANT,
				Moods.BORED, Moods.AFRAID};
	}

	/**
	 * The same order as getAllMoods minus NONE, giving twelve selectable moods.
	 */
	public static Moods[] getAllMoodsWithoutNone(){
		return new Moods[]{Moods.HAPPY, Moods.OPTIMISTIC, Moods.LOVER, Moods.CREATIVE, Moods.SURPRISED,
				Moods.ANGRY, Moods.NAUGHTY, Moods.SAD, Moods.NERVOUS, Moods.INDIGNANT,
				Moods.BORED, Moods.AFRAID};
	}
}
