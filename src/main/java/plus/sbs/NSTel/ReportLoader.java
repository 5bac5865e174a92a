/*
 * post is the network path shared by the report and balance loaders. It reads the name, level and
 * device id from MyPref, encrypts the name and level with CryptoHelper and sends them with the
 * user key as a Volley form POST. It then decrypts the hex answer and calls the SuccessListener
 * only when success is 1. The constructor posts to /report and fills the ListView tab2 with one
 * line per request, and BalanceChecker posts to /balance. Failures in encryption, the network,
 * decryption or parsing each end as a toast of the exception text, and the listener is not called.
 */
package plus.sbs.NSTel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Lists the user's requests from the server in the Reports tab. */
public class ReportLoader {

    /**
     * Runs on the main thread with the decrypted answer. A JSONException thrown here is caught in
     * post and shown as a toast.
     */
    interface SuccessListener {
        void onSuccess(JSONObject answer) throws JSONException;
    }

    public ReportLoader(final Activity activity, String userKey) {
        post(activity, userKey, "/report", new SuccessListener() {
            @Override
            public void onSuccess(JSONObject answer) throws JSONException {
                JSONArray report = answer.getJSONArray("report");
                ArrayList<String> rows = new ArrayList<>();
                for (int i = 0; i < report.length(); i++) {
                    JSONObject row = report.getJSONObject(i);
                    // Each row is number, amount and status joined by two spaces, e.g.
                    // "919812345678  100  Pending". If any row lacks one of these keys, the whole
                    // list is left unset.
                    rows.add(row.getString("number") + "  " + row.getString("amount") + "  " + row.getString("status"));
                }
                // tab2 must be a ListView in the activity's layout. Each answer sets a new
                // adapter, which replaces the list shown before.
                ListView listView = (ListView) activity.findViewById(R.id.tab2);
                listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
            }
        });
    }

    /**
     * Posts the user's name and level from MyPref to {KEY_url}{path} as the recharge screen posts,
     * and hands an answer with success 1 on.
     */
    static void post(final Activity activity, String userKey, String path, final SuccessListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        Map<String, String> data = new HashMap<>();
        // If the name was never saved, the map holds null, which toString writes as the text null.
        data.put("KEY_USERNAME", prefs.getString("KEY_userName", null));
        // The level is 0 when KEY_type is absent.
        data.put("KEY_USERLEVEL", String.valueOf(prefs.getInt("KEY_type", 0)));
        final Map<String, String> params = new HashMap<>();
        params.put("KEY_USERKEY", userKey);
        params.put("KEY_DEVICE", prefs.getString("KEY_deviceId", null));
        try {
            // What is encrypted and hex-encoded is the map's toString text, e.g. {KEY_USERNAME=u1,
            // KEY_USERLEVEL=2}. HashMap sets no order for the two entries.
            params.put("KEY_DATA", CryptoHelper.encode(new CryptoHelper().encrypt(data.toString())));
        } catch (Exception e) {
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
            // Nothing is sent when the data can't be encrypted.
            return;
        }

        StringRequest req = new StringRequest(Request.Method.POST, prefs.getString("KEY_url", null) + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body must be the hex text of an encrypted JSON object. new
                            // String here decodes the bytes with the platform charset.
                            JSONObject answer = new JSONObject(new String(new CryptoHelper().decrypt(response)));
                            // An answer whose success is not 1 is dropped with neither a toast nor
                            // a callback. An answer without a success key throws and shows a
                            // toast.
                            if (answer.getInt("success") == 1) {
                                listener.onSuccess(answer);
                            }
                        } catch (Exception e) {
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these three fields as the POST body.
                return params;
            }
        };
        // The time-out is 120000 ms with 0 retries: a slow answer is waited on for two minutes,
        // and a failed request is not sent again.
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each call builds a new request queue just for this request.
        Volley.newRequestQueue(activity).add(req);
    }
}
