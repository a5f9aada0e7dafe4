/*
 * Pairs a label string with an Intent; toString shows the label and the Intent's extras in
 * parentheses, or No extras when either is null.
 */
package net.obveno.android.model;

import android.content.Intent;

public class HistoryItem extends Pair<String, Intent> {

	public HistoryItem(String value1, Intent value2) {
		super(value1, value2);
	}

	public static HistoryItem create(String value1, Intent value2) {
		return new HistoryItem(value1, value2);
	}

	@Override
	public String toString() {
		return this.value1
				+ " ("
				+ (value2 != null && value2.getExtras() != null ? value2
						.getExtras().toString() : "No extras") + ")";
	}
}
