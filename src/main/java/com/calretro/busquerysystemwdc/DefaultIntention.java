package com.calretro.busquerysystemwdc;

import java.util.ArrayList;

/**
 * A question asked by a button instead of by voice: the sentence and the intention it stands for
 * ("NearestBus", "NearStop"), as QueryTask takes them.
 */
public class DefaultIntention {

	public static ArrayList<String> getDefautIntention(String sentence, String intention) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(sentence);
		list.add(intention);
		return list;
	}
}
