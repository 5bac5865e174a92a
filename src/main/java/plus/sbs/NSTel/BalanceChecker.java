/*
 * The constructor only starts a POST to /balance through ReportLoader.post. The work happens
 * later, in the callback, and only when the answer has success 1: the balance string is saved to
 * MyPref and then set as the toolbar subtitle.
 */
package plus.sbs.NSTel;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the balance, keeps it as MyPref KEY_balance and shows it on the toolbar. */
public class BalanceChecker {

    public BalanceChecker(final Activity activity, String userKey) {
        ReportLoader.post(activity, userKey, "/balance", new ReportLoader.SuccessListener() {
            @Override
            public void onSuccess(JSONObject answer) throws JSONException {
                String balance = answer.getString("balance");
                activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                        .putString("KEY_balance", balance).apply();
                // The layout must contain a Toolbar with id tool_bar. Otherwise setSubtitle throws
                // inside the callback, and ReportLoader shows that exception as a toast.
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
                toolbar.setSubtitle("Balance: " + balance);
            }
        });
    }
}
