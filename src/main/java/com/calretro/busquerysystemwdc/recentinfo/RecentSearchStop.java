package com.calretro.busquerysystemwdc.recentinfo;

import java.util.ArrayList;
import java.util.Arrays;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;

/**
 * The stop names searched last, newest first, one a line in a file under Config.rootPath.
 */
public class RecentSearchStop {
	static final int MAX_QUERY = 20;

	static String recentFile() {
		return Config.rootPath + "/recentsearchstop";
	}

	public static ArrayList<String> readRecentQuery() {
		String[] lines = FileUtil.readLine(recentFile());
		if (lines == null)
			return new ArrayList<String>();
		return new ArrayList<String>(Arrays.asList(lines));
	}

	/**
	 * Puts the query first in the list (once) and saves the list.
	 */
	public static void addRecentQuery(ArrayList<String> queryList, String query) {
		queryList.remove(query);
		queryList.add(0, query);
		while (queryList.size() > MAX_QUERY)
			queryList.remove(queryList.size() - 1);
		StringBuilder content = new StringBuilder();
		for (String q : queryList)
			content.append(q).append("\n");
		FileUtil.writeFile(recentFile(), content.toString());
	}
}
