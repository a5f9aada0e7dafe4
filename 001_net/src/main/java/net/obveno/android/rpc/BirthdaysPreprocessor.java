/*
 * Extends the full-name step for birthday entries: after adding the name, it replaces each item's
 * numeric daysLeft with a localized label in parentheses. The labels come from string resources
 * through the stored Context.
 */
package net.obveno.android.rpc;

import android.content.Context;

import net.obveno.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthdaysPreprocessor extends FullNamePreprocessor {
    private Context context;

    public BirthdaysPreprocessor(Context context) {
        super("firstName", "lastName");
        this.context = context;
    }

    @Override
    protected void addFullName(JSONObject item) {
        super.addFullName(item);
        if (item == null) {
            return;
        }

        String key = "daysLeft";
        // optInt returns 0 when daysLeft is missing or not a number, so such items get the "today"
        // label.
        int daysLeft = item.optInt(key);
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        switch (daysLeft) {
        case 0:
            sb.append(context.getString(R.string.birthdays_today));
            break;
        case 1:
            sb.append(context.getString(R.string.birthdays_tomorrow));
            break;
        default:
            // For daysLeft 5 this builds "(" + birthdays_in + " 5 " + birthdays_days + ")".
            sb.append(context.getString(R.string.birthdays_in)).append(' ').append(daysLeft)
                    .append(' ').append(context.getString(R.string.birthdays_days));
        }
        sb.append(')');

        // If put fails, the exception is ignored and daysLeft keeps its original value.
        try {
            item.put(key, sb.toString());
        } catch (JSONException e) {}
    }
}
