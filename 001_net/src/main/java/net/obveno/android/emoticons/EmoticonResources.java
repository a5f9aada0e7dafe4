/*
 * Maps an emoticon id to a drawable resource id for the network stored in Settings. The obveNo
 * table is the base for every network, and the two other lookups start from it and swap in their
 * own drawables for a few ids. An unknown network, or an id with no drawable, gives 0, which
 * EmoticonImageGetter treats as no image.
 */
package net.obveno.android.emoticons;

import android.content.Context;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class EmoticonResources {
	
	/**
	 * The setting is read anew on every call, so the next lookup already follows a changed
	 * network.
	 */
	public static int getFromId(final Context context, final int id){
		final int network = new Settings(context).getNetwork();
		int resId = 0;
		// network codes: 1 = obveNo, 2 = meinVZ, 3 = schuelerVZ
		switch(network){
		case StyledResources.NETWORK_ID_STUDI:
			resId = getObveNoResId(id);
			break;
		case StyledResources.NETWORK_ID_MEIN:
			resId = getMeinVZResId(id);
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			resId = getSchuelerVZResId(id);
			break;
		}
		return resId;
	}
	
	/**
	 * The tens and units digits of the id appear as the two numbers in the drawable name, e.g. 23
	 * gives studi_emoticon_2_3. Ids 9, 19, 29, 36 to 39, 49, negatives and anything above 54 give
	 * 0.
	 */
	private static int getObveNoResId(final int id){
		int resId = 0;
		switch(id){
			case 0: resId = R.drawable.studi_emoticon_0_0; break;
			case 1: resId = R.drawable.studi_emoticon_0_1; break;
			case 2: resId = R.drawable.studi_emoticon_0_2; break;
			case 3: resId = R.drawable.studi_emoticon_0_3; break;
			case 4: resId = R.drawable.studi_emoticon_0_4; break;
			case 5: resId = R.drawable.studi_emoticon_0_5; break;
			case 6: resId = R.drawable.studi_emoticon_0_6; break;
			case 7: resId = R.drawable.studi_emoticon_0_7; break;
			case 8: resId = R.drawable.studi_emoticon_0_8; break;

			case 10: resId = R.drawable.studi_emoticon_1_0; break;
			case 11: resId = R.drawable.studi_emoticon_1_1; break;
			case 12: resId = R.drawable.studi_emoticon_1_2; break;
			case 13: resId = R.drawable.studi_emoticon_1_3; break;
			case 14: resId = R.drawable.studi_emoticon_1_4; break;
			case 15: resId = R.drawable.studi_emoticon_1_5; break;
			case 16: resId = R.drawable.studi_emoticon_1_6; break;
			case 17: resId = R.drawable.studi_emoticon_1_7; break;
			case 18: resId = R.drawable.studi_emoticon_1_8; break;

			case 20: resId = R.drawable.studi_emoticon_2_0; break;
			case 21: resId = R.drawable.studi_emoticon_2_1; break;
			case 22: resId = R.drawable.studi_emoticon_2_2; break;
			case 23: resId = R.drawable.studi_emoticon_2_3; break;
			case 24: resId = R.drawable.studi_emoticon_2_4; break;
			case 25: resId = R.drawable.studi_emoticon_2_5; break;
			case 26: resId = R.drawable.studi_emoticon_2_6; break;
			case 27: resId = R.drawable.studi_emoticon_2_7; break;
			case 28: resId = R.drawable.studi_emoticon_2_8; break;

			case 30: resId = R.drawable.studi_emoticon_3_0; break;
			case 31: resId = R.drawable.studi_emoticon_3_1; break;
			case 32: resId = R.drawable.studi_emoticon_3_2; break;
			case 33: resId = R.drawable.studi_emoticon_3_3; break;
			case 34: resId = R.drawable.studi_emoticon_3_4; break;
			case 35: resId = R.drawable.studi_emoticon_3_5; break;

			case 40: resId = R.drawable.studi_emoticon_4_0; break;
			case 41: resId = R.drawable.studi_emoticon_4_1; break;
			case 42: resId = R.drawable.studi_emoticon_4_2; break;
			case 43: resId = R.drawable.studi_emoticon_4_3; break;
			case 44: resId = R.drawable.studi_emoticon_4_4; break;
			case 45: resId = R.drawable.studi_emoticon_4_5; break;
			case 46: resId = R.drawable.studi_emoticon_4_6; break;
			case 47: resId = R.drawable.studi_emoticon_4_7; break;
			case 48: resId = R.drawable.studi_emoticon_4_8; break;

			case 50: resId = R.drawable.studi_emoticon_5_0; break;
			case 51: resId = R.drawable.studi_emoticon_5_1; break;
			case 52: resId = R.drawable.studi_emoticon_5_2; break;
			case 53: resId = R.drawable.studi_emoticon_5_3; break;
			case 54: resId = R.drawable.studi_emoticon_5_4; break;
		
		}
		return resId;
	}
	
	/**
	 * Starts from the obveNo set and overrides only id 15; unmatched ids keep the obveNo
	 * drawable.
	 */
	private static int getMeinVZResId(final int resId){
		// The base value comes first, so the switch only needs to list exceptions.
		int res = getObveNoResId(resId);
		switch(resId){
		case 15: res = R.drawable.mein_emoticon_1_5; break;
		}
		return res;
	}
	
	/**
	 * Overrides eight ids (15, 16, 20, 21, 27, 28, 32, 41) on top of the obveNo set. Every other
	 * id keeps the obveNo drawable, or 0 when there is none.
	 */
	private static int getSchuelerVZResId(final int resId){
		// Assigned before the switch so that unlisted ids keep the base drawable. Moving this
		// assignment after the switch would undo the overrides.
		int res = getObveNoResId(resId);
		switch(resId){
		case 15: res = R.drawable.schueler_emoticon_1_5; break;
		case 16: res = R.drawable.schueler_emoticon_1_6; break;
		case 20: res = R.drawable.schueler_emoticon_2_0; break;
		case 21: res = R.drawable.schueler_emoticon_2_1; break;
		case 27: res = R.drawable.schueler_emoticon_2_7; break;
		case 28: res = R.drawable.schueler_emoticon_2_8; break;
		case 32: res = R.drawable.schueler_emoticon_3_2; break;
		case 41: res = R.drawable.schueler_emoticon_4_1; break;
		}
		return res;
	}
}
