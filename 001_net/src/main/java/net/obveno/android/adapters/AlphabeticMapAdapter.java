/*
 * Keeps JSON rows sorted by the string under sectionKey and maps them to the 26 letter sections A
 * to Z for a fast-scroll index. setItems turns the array into a list, dropping entries that are
 * not objects, sorts it with the comparator and hands the sorted array to the base adapter. The
 * section lookups then scan the stored rows by the upper-cased first letter of that string, so
 * they rely on the sort order set here.
 */
package net.obveno.android.adapters;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.obveno.android.tools.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlphabeticMapAdapter extends JSONAdapter implements SectionIndexer {

	private static Object[] sections = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };

	private String sectionKey;
	
	/**
	 * Orders by String.compareTo, which is case-sensitive, so lower-case initials sort after all
	 * upper-case ones, while the section lookups upper-case them.
	 */
	private Comparator<JSONObject> sectionComparator = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject object1, JSONObject object2) {
			String s1 = object1.optString(sectionKey);
			String s2 = object2.optString(sectionKey);
			return s1 == null ? -1 : s2 == null ? 1 : s1.compareTo(s2);
		}
	};

	public AlphabeticMapAdapter(Context context, int layoutResourceId,
			String[] keys, int[] keyTypes, int[] viewIds, String sectionKey) {
		super(context, layoutResourceId, keys, keyTypes, viewIds);
		this.sectionKey = sectionKey;
	}
	
	@Override
	public void setItems(JSONArray values) {
		super.setItems(sort(values, sectionComparator));
	}

	private JSONArray sort(JSONArray values, Comparator<JSONObject> comp) {
		ArrayList<JSONObject> list = toList(values);
		Collections.sort(list, comp);

		return toJSONArray(list);
	}

	private JSONArray toJSONArray(ArrayList<JSONObject> list) {
		JSONArray array = new JSONArray();

		int max = list.size();
		for (int i = 0; i < max; i++) {
			array.put(list.get(i));
		}
		return array;
	}

	private ArrayList<JSONObject> toList(JSONArray values) {
		int max = values.length();
		ArrayList<JSONObject> list = new ArrayList<JSONObject>(max);

		for (int i = 0; i < max; i++) {
			JSONObject item = values.optJSONObject(i);
			if (item != null)
				list.add(item);
		}
		return list;
	}

	/**
	 * Returns the first row whose upper-cased initial is at or after the section letter; e.g.
	 * section 2 (C) over Anna, Bert, Dora gives 2. Gives 0 if the scan meets an empty value first
	 * or no row qualifies.
	 */
	@Override
	public int getPositionForSection(int section) {
		String letter = (String) sections[section];
		int max = getCount();
		for (int i = 0; i < max; i++) {
			String entry = getItem(i).optString(sectionKey);
			if (Utils.isEmpty(entry)) {
				return 0;
			}
			String entryLetter = entry.substring(0, 1).toUpperCase();
			if (letter.compareTo(entryLetter) <= 0) {
				return i;
			}
		}

		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		JSONObject item = getItem(position);
		String value = item.optString(sectionKey);
		if (!Utils.isEmpty(value)) {
			// The letter is upper-cased here; an initial that matches no section yields 0.
			String letter = value.substring(0, 1).toUpperCase();
			int i = 0;
			int max = sections.length;
			for (i = 0; i < max; i++) {
				if (sections[i].equals(letter)) {
					return i;
				}
			}
			return 0;
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
