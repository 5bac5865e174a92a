/*
 * Runs one screen of a mobile top-up flow for a country and operator chosen on an earlier screen.
 * It posts an encrypted query for the allowed amounts, lists them in a three-column grid, and when
 * one is tapped asks for the destination number. A valid number is priced from local database
 * rates and shown in a confirmation dialog, which may lead to a dialog for PIN, NID and sender
 * name, and then the order is posted as an encrypted request. The steps pass state through fields:
 * amount, number, totalCost, pin, nid and senderName are filled in one step and read in the next,
 * and service flags read at the end of onCreate decide whether the extra dialog appears. Each
 * server reply carries a success code, and codes 2, 3 and unknown values restart the app at
 * FakeActivity with a cleared task.
 */
package plus.sbs.NSTel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestInterFlActivity3 extends AppCompatActivity {

    private Toolbar toolbar;
    private DatabaseHelper db;
    /**
     * Holds the number-entry dialog built for the most recent amount tap; the editor action, Ok
     * and Cancel handlers close it through this field, so a new tap replaces it.
     */
    private AlertDialog amountDialog;
    /**
     * numberInputLayout and numberEditText point at views inside the current number dialog, and
     * validateNumber reads them, so validation can only run after an amount has been tapped.
     */
    private TextInputLayout numberInputLayout;
    private EditText numberEditText;

    private String baseUrl;
    private String userKey;

    /**
     * type is sent as KEY_TYPE and passed to every rate and prefix lookup, and nothing here
     * changes it. amount holds the string of the tapped grid item, and number stays empty until
     * entered text passes validation.
     */
    private String serviceName, countryId,  countryName, operatorCode,  operatorName, pId, amount, type = "1", number = "";
    private int serviceId;

    private RecyclerView recyclerView;
    private ServiceAmountAdapter amountAdapter;
    private ArrayList<AmountItem> amountItems;
    private GridLayoutManager layoutManager;
    /**
     * amounts and amountIdArray are parallel arrays rebuilt from each amount reply, so grid
     * position i maps to amounts[i]; prefixes is rebuilt from prefixList on each prefix-based rate
     * lookup.
     */
    private String[] amounts, amountIdArray, prefixes;
    private List<String> countryList = new ArrayList<>();
    private List<Integer> amountIdList = new ArrayList<>();
    private List<Integer> amountValueList = new ArrayList<>();

    private int userId;
    private String userName;
    private int userLevel;
    private String deviceId;
    private String brand;
    private String balance;
    private int serviceCategory;
    private int serviceStatus;
    /**
     * Set once in onCreate from ConnectionDetector and not refreshed afterwards.
     */
    private Boolean hasInternet = false;

    private ConnectionDetector connectionDetector;
    private ProgressDialog progressDialog;
    /**
     * The encrypted payloads live in fields because Volley calls getParams later, when it builds
     * the request body, and reads them at that point.
     */
    private String encryptedAmountRequest, encryptedRequest;
    private int secureLock;

    /**
     * Filled from columns 2 to 4 of the service info row; a value of 1 means the matching field
     * must be collected before submitting.
     */
    private int pinRequired, nidRequired, senderNameRequired;
    /**
     * pin, nid and senderName stay empty strings unless their flag is 1 and the user confirms the
     * extra dialog; matchedPrefix keeps the prefix found by the last prefix search.
     */
    private String pin = "", nid = "", senderName = "", matchedPrefix;
    /**
     * The cost of the most recent rate calculation, shown in the confirmation dialog.
     */
    private double totalCost;
    private List<String> prefixList = new ArrayList<>();

    /**
     * requestFocus can return false, for example for a view that cannot take focus, and the
     * keyboard mode is forced only when focus was gained; the mode stays on the window until the
     * number dialog's Cancel button sets it back to hidden.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds the amount query from user name, level, country and operator, encrypts it into one
     * KEY_DATA value, posts it to /intAmountList and fills the grid from the reply.
     */
    private void loadAmounts(){
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_COUNTRY", countryId);
        params.put("KEY_OPARATOR", operatorCode);
        try {
            CryptoHelper crHelper = new CryptoHelper();
            // HashMap.toString gives text such as "{KEY_COUNTRY=..., KEY_USERNAME=...}" with no
            // fixed key order, and that text is what gets encrypted; a failure here only shows a
            // toast.
            encryptedAmountRequest = CryptoHelper.encode(crHelper.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        // The progress dialog is not cancelable, so it blocks the screen until the response or
        // error listener dismisses it.
        progressDialog.show();
        /*    Loading Amount    */
        StringRequest req = new StringRequest(Request.Method.POST, baseUrl + "/intAmountList", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper crHelper = new CryptoHelper();
                    // The body is decrypted before it is parsed as JSON, and any failure while
                    // decrypting, parsing or reading keys falls into the catch below and shows the
                    // exception text.
                    String DecResponse = new String(crHelper.decrypt(response));
                    JSONObject jsonObject = new JSONObject(DecResponse);
                    int success = jsonObject.getInt("success");
                    if (success == 1){
                        // On success the reply holds an "amount" array whose objects each carry an
                        // "id" and an "amount" string.
                        JSONArray result = jsonObject.getJSONArray("amount");
                        amountIdArray  = new String[result.length()];
                        amounts  = new String[result.length()];
                        for(int i = 0; i<result.length(); i++) {

                            JSONObject jsonObj = result.getJSONObject(i);
                            String id = jsonObj.getString("id");
                            String amount = jsonObj.getString("amount");
                            amountIdArray[i] = id;
                            amounts[i] = amount;
                            // Items are appended to amountItems, which onCreate creates once, and
                            // each item's grid position equals its index in amounts, which the tap
                            // handler relies on.
                            amountItems.add(new AmountItem(amounts[i]));
                        }
                        amountAdapter = new ServiceAmountAdapter(NewRequestInterFlActivity3.this, amountItems);
                        recyclerView.setAdapter(amountAdapter);
                        amountAdapter.notifyDataSetChanged();

                        // The heading is set only after a successful load, so it shows the country
                        // and operator path only when amounts exist.
                        TextView tv_amount = (TextView) findViewById(R.id.tv_amount);
                        tv_amount.setText(countryName + " > " + operatorName + " > Choose Amount:");
                    }
                    else if (success == 0){
                        progressDialog.dismiss();
                        Toast.makeText(NewRequestInterFlActivity3.this, "No Amount", Toast.LENGTH_SHORT).show();
                    }
                    else if (success == 2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent fakeIntent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeIntent);
                    }
                    else if (success == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent fakeIntent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeIntent);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent fakeIntent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeIntent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestInterFlActivity3.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(NewRequestInterFlActivity3.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley calls getParams when it builds the POST body, after loadAmounts has
                // returned; userKey and deviceId go as plain form fields next to the encrypted
                // data.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedAmountRequest);
                return params;
            }
        };
        // A fresh RequestQueue is made for each call; the retry policy gives a 120000 ms timeout
        // and zero retries, so a slow request is never sent a second time.
        RequestQueue requestQueue = Volley.newRequestQueue(NewRequestInterFlActivity3.this);
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);

    }

    /**
     * Fills the summary from fields set during the amount tap; the cost is shown through
     * String.valueOf, so a totalCost of 118.8 appears as "118.8".
     */
    private void showConfirmDialog(){
        final Dialog dialog = new Dialog(NewRequestInterFlActivity3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_international);
        // Not cancelable, so Back or a touch outside does not close it and only the two buttons
        // do.
        dialog.setCancelable(false);
        dialog.show();

        TextView tv_country = (TextView) dialog.findViewById(R.id.text_country);
        TextView tv_operator = (TextView) dialog.findViewById(R.id.text_operator);
        TextView tv_amount = (TextView) dialog.findViewById(R.id.text_amount);
        TextView tv_type = (TextView) dialog.findViewById(R.id.text_type);
        TextView tv_cost = (TextView) dialog.findViewById(R.id.text_cost);
        TextView tv_number = (TextView) dialog.findViewById(R.id.text_number);

        tv_country.setText(countryName);
        tv_operator.setText(operatorName);
        tv_amount.setText(amount);
        tv_type.setText("Prepaid");
        tv_number.setText(number);
        tv_cost.setText(String.valueOf(totalCost));

        final Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // When any extra field is needed the confirm button leads to another dialog instead of
        // submitting, so its label becomes "Next".
        if(pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1 ) {
            btn_confirm.setText("Next");
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1 ) {
                    showPinDialog();
                } else {
                    // hasInternet reflects the check made in onCreate, not the connection state at
                    // the moment of this click.
                    if (hasInternet) {submitRequest(); }
                    else {Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();}

                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Shows only the input sections the service flags ask for, stores their text in fields and
     * then submits the order.
     */
    private void showPinDialog(){
        final Dialog dialog = new Dialog(NewRequestInterFlActivity3.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout ll_pin = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout ll_v_id = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout ll_sender_name = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText pinEditText = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nid_EditText = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText sender_Name_EditText = (EditText) dialog.findViewById(R.id.et_NID_name);
        Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

        pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // DigitsKeyListener with both arguments false accepts digits only, with no sign and no
        // decimal point.
        pinEditText.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nid_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        nid_EditText.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinEditText.requestFocus();

        // Only sections whose flag is 1 are made visible here; the others keep the visibility the
        // layout gives them.
        if(pinRequired == 1) {ll_pin.setVisibility(View.VISIBLE);}
        if(nidRequired == 1) {ll_v_id.setVisibility(View.VISIBLE);}
        if(senderNameRequired == 1) {ll_sender_name.setVisibility(View.VISIBLE);}

        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A field is read only when its flag is 1, so the others keep their earlier value,
                // which starts as an empty string; the entered text is not checked, and empty
                // input is sent as an empty string.
                if(pinRequired == 1) {
                    pin = pinEditText.getText().toString();
                }
                if(nidRequired == 1) {
                    nid = nid_EditText.getText().toString();
                }
                if(senderNameRequired == 1) {
                    senderName = sender_Name_EditText.getText().toString();
                }

                dialog.dismiss();
                submitRequest();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Packs user, service, number, amount, type, country, operator, PIN, NID and sender name into
     * one encrypted KEY_DATA value and posts it to /intRequest.
     */
    private void submitRequest(){
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_NUMBER", number);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_TYPE", type);
        params.put("KEY_COUNTRY", countryId);
        params.put("KEY_OPERATOR", operatorCode);
        params.put("KEY_PIN", pin);
        params.put("KEY_NID", nid);
        params.put("KEY_SENDER", senderName);
        try {
            CryptoHelper crHelper = new CryptoHelper();
            encryptedRequest = CryptoHelper.encode(crHelper.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        progressDialog.show();
        /*  Posting Request  */
        StringRequest req = new StringRequest(Request.Method.POST, baseUrl + "/intRequest", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                try {
                    CryptoHelper crHelper = new CryptoHelper();
                    String DecResponse = new String(crHelper.decrypt(response));
                    JSONObject jsonObject = new JSONObject(DecResponse);
                    int success = jsonObject.getInt("success");
                    String error;
                    // On code 1 the text under "error" is still shown as the message, then the
                    // user goes back to SecondActivity with userKey and a cleared task.
                    if (success == 1){
                        error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        Intent serviceIntent = new Intent(NewRequestInterFlActivity3.this, SecondActivity.class);
                        serviceIntent.putExtra("KEY_userKey", userKey);
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(serviceIntent);
                    }
                    else if (success == 0){
                        // On code 0 the server's message is shown and the screen stays open, so
                        // the user can pick an amount again.
                        error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                    else if (success == 2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent fakeIntent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeIntent);
                    }
                    else if (success == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent fakeIntent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeIntent);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent fakeIntent = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
                        fakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeIntent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(NewRequestInterFlActivity3.this);
        req.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(req);

    }

    /**
     * The pattern needs 9 to 16 digits, with any run of -, +, / or whitespace before or between
     * them; "017 1234 5678" has 11 digits and matches, while "12345678" has 8 and fails. Since the
     * number field's key listener takes digits only, typed input in practice must be 9 to 16
     * digits.
     */
    private boolean validateNumber() {
        Pattern numberPattern = Pattern
                .compile("^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$");


        if (!numberPattern.matcher(numberEditText.getText().toString()).matches()) {
            numberInputLayout.setError("Minimum 9 digit");
            focusAndShowKeyboard(numberEditText);
            return false;
        } else {
            // setErrorEnabled(false) hides the earlier error message and releases the space it
            // took under the field.
            numberInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_inter_fl_activity3);

        db = new DatabaseHelper(this);
        amountItems = new ArrayList<>();

        // Keys missing from "MyPref" leave 0 for the ints and null for the strings.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        balance = prefs.getString("KEY_balance", null);
        baseUrl = prefs.getString("KEY_url", null);
        secureLock = prefs.getInt("KEY_lock", 0);

        //Getting Intent
        Intent intent = getIntent();
        // Values chosen on the previous screens; countryId, operatorCode and pId feed both the
        // amount query and the rate lookups.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        countryId = intent.getStringExtra("KEY_countryId");
        countryName = intent.getStringExtra("KEY_countryName");
        operatorCode = intent.getStringExtra("KEY_operatorCode");
        operatorName = intent.getStringExtra("KEY_operatorName");
        pId = intent.getStringExtra("KEY_pId");

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();

        // The first tab uses the service name both as its tag and as its label.
        TabHost.TabSpec tab1 = tabHost.newTabSpec(serviceName);
        tab1.setContent(R.id.tab1);
        tab1.setIndicator(serviceName);
        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("Reports");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator("Reports");
        tabHost.addTab(tab2);


        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // use the toolbar as the action bar
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // The toolbar icon reflects the stored lock flag: 1 shows the secure image and any other
        // value shows the other one.
        if (secureLock == 1){
            imageView.setImageResource(R.drawable.secure);
        } else{
            imageView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home icon returns to SecondActivity with userKey and clears the task, the same exit
        // used after a successful order.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent activityChangeIntent = new Intent(NewRequestInterFlActivity3.this, SecondActivity.class);
                activityChangeIntent.putExtra("KEY_userKey", userKey);
                activityChangeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(activityChangeIntent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionDetector = new ConnectionDetector(getApplicationContext());
        hasInternet = connectionDetector.isConnected();

        // Neither object is stored; both get this activity and userKey when built.
        new ReportLoader(NewRequestInterFlActivity3.this, userKey);

        new BalanceChecker(NewRequestInterFlActivity3.this, userKey);

        // The grid shows three amounts per row.
        layoutManager = new GridLayoutManager(NewRequestInterFlActivity3.this, 3);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_amount);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // When offline at start the grid stays empty, and nothing in this screen retries the load
        // later.
        if(hasInternet){loadAmounts(); } else { Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show(); }

        recyclerView.addOnItemTouchListener(new RecyclerItemClickHelper(NewRequestInterFlActivity3.this, new RecyclerItemClickHelper.ItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // position is the grid index and maps straight into amounts, which the amount
                // reply filled in the same order.
                amount = amounts[position];
                final View confirmView = getLayoutInflater().inflate(R.layout.dialog_number, null);

                final AlertDialog.Builder amountAlert = new AlertDialog.Builder(NewRequestInterFlActivity3.this);
                amountAlert.setView(confirmView);
                amountAlert.setCancelable(false);

                TextView optName = (TextView) confirmView.findViewById(R.id.opt_name);
                optName.setText(countryName + " > " + operatorName + " > Amount: " + amount );
                numberInputLayout = (TextInputLayout) confirmView.findViewById(R.id.input_layout_number);
                numberEditText =(EditText) confirmView.findViewById(R.id.et_number);
                // The watcher runs validateNumber after every edit, so the error appears and
                // clears while the user types.
                numberEditText.addTextChangedListener(new NumberTextWatcher(numberEditText));
                numberEditText.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // This branch repeats the Ok button logic
                        // below, so any change must be made in both places.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!validateNumber()) {
                            } else {
                                amountDialog.cancel();
                                number = numberEditText.getText().toString();

                                Cursor rate = null;
                                // Service 8 is priced by the number's prefix from the local prefix
                                // table; every other service is priced by operatorCode and pId.
                                if(serviceId == 8){
                                    Cursor prefixCursor = db.getPrefixes(String.valueOf(serviceId), type);
                                    if (prefixCursor.getCount() > 0) {
                                        while (prefixCursor.moveToNext()) {
                                            String prefix = prefixCursor.getString(0);
                                            prefixList.add(prefix);
                                        }
                                        prefixes = prefixList.toArray(new String[prefixList.size()]);
                                        int numberLength = number.length();
                                        String tempString = number;
                                        boolean find = false;

                                        // drop trailing digits until the rest is a known prefix
                                        for(int k = 0; k < numberLength && !find; k++){
                                            // The first pass already drops one digit, so the full
                                            // number is never compared; for number "8801712" and a
                                            // stored prefix "88017" the checks run "880171", then
                                            // "88017", which matches and stops the loop. After
                                            // numberLength passes every character has been dropped
                                            // and the search ends.
                                            tempString = tempString.substring(0, tempString.length() - 1);
                                            for(int i=0; i<prefixes.length; i++){
                                                if(prefixes[i].equals(tempString)){
                                                    find = true;
                                                    matchedPrefix = tempString;
                                                    break;
                                                }
                                            }
                                        }
                                        // With no matching prefix, rate stays null and the code
                                        // below shows "Rate Not Available.".
                                        if (find) {
                                            rate = db.getRateByPrefix( String.valueOf(serviceId), type, matchedPrefix);
                                        }
                                    }
                                    prefixCursor.close();
                                } else {
                                    rate = db.getRate( String.valueOf(serviceId), type, operatorCode, pId);
                                }

                                // Columns 0 to 3 of a rate row are read; if the cursor has several
                                // rows, each one overwrites totalCost, so the last row decides the
                                // cost.
                                if (rate != null && rate.getCount() > 0) {
                                    while (rate.moveToNext()) {
                                        double rc = rate.getDouble(0);
                                        double fl = rate.getDouble(1);
                                        double cg = rate.getDouble(2);
                                        int end_no = rate.getInt(3);

                                        // amount is parsed as an int, so the server's amount
                                        // strings must be whole numbers. With amount "100", rc
                                        // 1.2, fl 2 and cg 1: convertedRate is 120, flExtra 2.4,
                                        // cgExtra 1.2, and totalCost is 120 - 2.4 + 1.2 = 118.8.
                                        double convertedRate = Integer.parseInt(amount) * rc;
                                        double flExtra = (fl * convertedRate) / 100;
                                        double cgExtra = (cg * convertedRate) / 100;
                                        totalCost = convertedRate - flExtra + cgExtra;
                                    }
                                    showConfirmDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                                }
                                if (rate != null) {
                                    rate.close();
                                }
                                // Returning true consumes the Done action; false, as when
                                // validation fails or for other actions, lets the editor's default
                                // handling run.
                                return true;
                            }
                        }
                        return false;
                    }
                });

                amountAlert.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                amountDialog.cancel();
                                // Undoes the always-visible keyboard mode that
                                // focusAndShowKeyboard may have set on this window.
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });

                // An empty listener is given here only so the button exists; the real handler is
                // attached after show().
                amountAlert.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });

                amountDialog = amountAlert.create();
                amountDialog.show();

                // getButton returns the button only once the dialog is shown; replacing its click
                // listener means a tap no longer closes the dialog by itself, so it stays open
                // when the number fails validation.
                final Button okButton = amountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Performs the same validation, rate lookup and cost steps as the keyboard
                        // Done action above.
                        if (!validateNumber()){ } else {
                            amountDialog.cancel();
                            number = numberEditText.getText().toString();


                            Cursor rate = null;
                            if(serviceId == 8){
                                Cursor prefixCursor = db.getPrefixes(String.valueOf(serviceId), type);
                                if (prefixCursor.getCount() > 0) {
                                    while (prefixCursor.moveToNext()) {
                                        String prefix = prefixCursor.getString(0);
                                        prefixList.add(prefix);
                                    }
                                    prefixes = prefixList.toArray(new String[prefixList.size()]);
                                    int numberLength = number.length();
                                    String tempString = number;
                                    boolean find = false;

                                    // drop trailing digits until the rest is a known prefix
                                    for(int k = 0; k < numberLength && !find; k++){
                                        tempString = tempString.substring(0, tempString.length() - 1);
                                        for(int i=0; i<prefixes.length; i++){
                                            if(prefixes[i].equals(tempString)){
                                                find = true;
                                                matchedPrefix = tempString;
                                                break;
                                            }
                                        }
                                    }
                                    if (find) {
                                        rate = db.getRateByPrefix( String.valueOf(serviceId), type, matchedPrefix);
                                    }
                                }
                                prefixCursor.close();
                            } else {
                                rate = db.getRate( String.valueOf(serviceId), type, operatorCode, pId);
                            }

                            if (rate != null && rate.getCount() > 0) {
                                while (rate.moveToNext()) {
                                    double rc = rate.getDouble(0);
                                    double fl = rate.getDouble(1);
                                    double cg = rate.getDouble(2);
                                    int end_no = rate.getInt(3);

                                    double convertedRate = Integer.parseInt(amount) * rc;
                                    double flExtra = (fl * convertedRate) / 100;
                                    double cgExtra = (cg * convertedRate) / 100;
                                    totalCost = convertedRate - flExtra + cgExtra;
                                }
                                showConfirmDialog();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            if (rate != null) {
                                rate.close();
                            }
                        }

                    }
                });
            }
        }));

        // Columns 0 to 4 of the service row give category, status and the three input flags; if
        // several rows come back the last one wins, and with none the toast shows while every flag
        // stays 0, so no extra input dialog appears.
        Cursor cursor = db.getServiceInfo( String.valueOf(serviceId));
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                serviceCategory = cursor.getInt(0);
                serviceStatus = cursor.getInt(1);
                pinRequired = cursor.getInt(2);
                nidRequired = cursor.getInt(3);
                senderNameRequired = cursor.getInt(4);
            }
        }
        else{
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        cursor.close();
    }

    /**
     * Watches the number field so validation runs again after each change.
     */
    private class NumberTextWatcher implements TextWatcher {

        private View view;

        private NumberTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Only the et_number view triggers validation; any other view passed to this watcher
            // is ignored.
            switch (view.getId()) {
                case R.id.et_number:
                    validateNumber();
                    break;
            }
        }
    }
}
