/*
 * An ImageButton that shows one emoticon, chosen by an integer attribute, and can report that
 * emoticon's text code. init stores the id from the EmoticonView styleable and asks
 * EmoticonResources for the matching image. getEmoticonString later turns the same stored id into
 * the characters to insert, so both depend on emoticonId being set at construction.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.obveno.android.R;
import net.obveno.android.emoticons.EmoticonResources;

public class StyledEmoticon extends ImageButton {
	
	/**
	 * Set once in init. It is 0 when the attribute is absent, which selects the first emoticon.
	 */
	private int emoticonId;

	public StyledEmoticon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public StyledEmoticon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.EmoticonView);
		// The clickable background is always the mein drawable, whatever the network.
		setBackgroundResource(R.drawable.mein_clickable);
		emoticonId = styledAttributes.getInteger(0, 0);
		int resourceId = EmoticonResources.getFromId(getContext(), emoticonId);
		// A result of 0 is treated as no image, so the button keeps only its background.
		if(resourceId!=0){
			setImageResource(resourceId);
		}
	}

	/**
	 * Returns the text code for the stored id, always with a trailing space; for example, id 2
	 * gives ";) ". The ids are not contiguous: 9, 19, 29, 36 to 39, 49, negatives and anything
	 * above 54 reach the default and give an empty string.
	 */
	public String getEmoticonString(){
		switch (emoticonId) {
			case 0:
				return ":) ";
			case 1:
				return ":D ";
			case 2:
				return ";) ";
			case 3:
				return ":( ";
			case 4:
				return ":P ";
			case 5:
				return ":(( ";
			case 6:
				return ":*> ";
			case 7:
				return ":x ";
			case 8:
				return ":O ";
			case 10:
				return ":s ";
			case 11:
				return "|-) ";
			case 12:
				return ":& ";
			case 13:
				return "x( ";
			case 14:
				return ":^( ";
			case 15:
				return ":vz: ";
			case 16:
				return "8-x ";
			case 17:
				return ":hmm: ";
			case 18:
				return ":kuss: ";
			case 20:
				return ":achtung: ";
			case 21:
				return ":was: ";
			case 22:
				return ":sonne: ";
			case 23:
				return ":wolke: ";
			case 24:
				return ":| ";
			case 25:
				return ":teufel: ";
			case 26:
				return ":engel: ";
			case 27:
				return ":herz: ";
			case 28:
				return ":herzlos: ";
			case 30:
				return ":feurig: ";
			case 31:
				return ":umarmung: ";
			case 32:
				return ":geschenk: ";
			case 33:
				return ":peace: ";
			case 34:
				return ":berlin: ";
			case 35:
				return ":torte: ";
			case 40:
				return ":brille: ";
			case 41:
				return ":tasse: ";
			case 42:
				return ":party: ";
			case 43:
				return ":weihnacht: ";
			case 44:
				return ":idee: ";
			case 45:
				return ":pst: ";
			case 46:
				return ":hihi: ";
			case 47:
				return ":yo: ";
			case 48:
				return ":alien: ";
			case 50:
				return ":emo: ";
			case 51:
				return ":splash1: ";
			case 52:
				return ":splash2: ";
			case 53:
				return ":splash3: ";
			case 54:
				return ":splash4: ";
			default:
				return "";
		}	
	}
}
