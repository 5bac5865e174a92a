/*
 * Drives NewRequestInterFlActivity3 under Robolectric against a local CompanyServer, started on a
 * free port for each test. MyPref is filled as after a login, and the service and rate tables are
 * filled per test. Helpers open the screen from an Intent, run the main looper until Volley's
 * answers arrive, and tap grid cells and dialog buttons; each test then checks views, toasts,
 * dialogs or the intent that was started. Together the tests cover the tabs and toolbar, loading
 * amounts, the number check, pricing from rates, sending with its dialogs, reports and the
 * balance.
 */
package plus.sbs.NSTel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewRequestInterFlActivity3Test {

    private HttpServer server;
    private Context app;

    @Before
    public void startServerAndLogIn() throws Exception {
        // Port 0 lets the system pick a free port, which KEY_url below reads back from the bound
        // address. The account the server accepts comes from stubs/server.properties.
        server = CompanyServer.start(0, "stubs/server.properties");
        app = RuntimeEnvironment.getApplication();
        // ReportLoader.post reads these keys: KEY_userName and KEY_type are encrypted into
        // KEY_DATA, and KEY_deviceId is sent as KEY_DEVICE, which must match the server's account.
        // KEY_lock 1 gives the secure icon.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putInt("KEY_id", 7).putString("KEY_userName", "rahim").putInt("KEY_type", 2)
                .putString("KEY_deviceId", "device-0001").putString("KEY_brand", "NSTel")
                .putString("KEY_url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putInt("KEY_lock", 1).apply();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, before the next test starts its own.
        server.stop(0);
    }

    /**
     * serviceId goes in as an int extra. The operator code and KEY_pId 3 are what the inserted
     * rate rows are matched against.
     */
    private NewRequestInterFlActivity3 open(int serviceId, String userKey, String operatorCode) {
        Intent intent = new Intent(app, NewRequestInterFlActivity3.class)
                .putExtra("KEY_userKey", userKey).putExtra("KEY_serviceId", serviceId)
                .putExtra("KEY_serviceName", "Top-up").putExtra("KEY_countryId", "91")
                .putExtra("KEY_countryName", "India").putExtra("KEY_operatorCode", operatorCode)
                .putExtra("KEY_operatorName", "Airtel").putExtra("KEY_pId", "3");
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(NewRequestInterFlActivity3.class, intent).setup().get();
    }

    /** Runs the main looper, where Volley answers, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 seconds of wall time. The 10 ms sleep gives Volley's network thread time
        // to work between runs of the looper.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Volley posts its answers to the main looper, and idling the looper here runs those
            // callbacks on the test thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static RecyclerView grid(NewRequestInterFlActivity3 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view_amount);
    }

    /** Inserts a service row, as login does: category, status, then the PIN, NID, sender-name flags. */
    private void insertService(int serviceId, int pin, int nid, int senderName) {
        // Each call opens a new DatabaseHelper on the app context, so the row lands in the
        // NSTel.db that the activity reads. Category and status are always 1.
        new DatabaseHelper(app).getWritableDatabase().execSQL("INSERT INTO service VALUES (?, 1, 1, ?, ?, ?)",
                new Object[]{String.valueOf(serviceId), pin, nid, senderName});
    }

    private void insertRate(int serviceId, String operatorCode, String pId, String prefix, double rc, double fl, double cg) {
        // type is always the text '1' and end_no is 0. rc goes into the rate column.
        new DatabaseHelper(app).getWritableDatabase().execSQL("INSERT INTO rate VALUES (?, '1', ?, ?, ?, ?, ?, ?, 0)",
                new Object[]{String.valueOf(serviceId), operatorCode, pId, prefix, rc, fl, cg});
    }

    /** Taps the grid cell at position and gives the number dialog that opens. */
    private static AlertDialog chooseAmount(final NewRequestInterFlActivity3 activity, final int position) throws Exception {
        // Cells exist only after the amount list has come back and been laid out.
        idleUntil(() -> grid(activity).getChildCount() > position);
        View cell = grid(activity).getChildAt(position);
        // This is the centre of the cell in the grid's coordinates, where findChildViewUnder finds
        // the cell.
        float x = cell.getX() + cell.getWidth() / 2f, y = cell.getY() + cell.getHeight() / 2f;
        // A down and an up 10 ms apart at the same point form a single tap for the GestureDetector
        // in RecyclerItemClickHelper.
        grid(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid(activity).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // No looper run is needed, as the number dialog is already the latest one when the up
        // event returns.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the number into the dialog and presses Ok. */
    private static void enterNumber(AlertDialog dialog, String number) {
        ((EditText) dialog.findViewById(R.id.et_number)).setText(number);
        // performClick runs the screen's check on the number. On a number that is too short the
        // dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types the number into the dialog and presses the keyboard's Done. */
    private static void pressDone(AlertDialog dialog, String number) {
        EditText numberField = (EditText) dialog.findViewById(R.id.et_number);
        numberField.setText(number);
        // Done on the keyboard triggers the same check and pricing as Ok, as the service 8 test
        // shows.
        numberField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
    }

    /** Sends a request through the screen for the amount at position, the service asking for no extra field. */
    private NewRequestInterFlActivity3 send(int position) throws Exception {
        // With the PIN, NID and sender-name flags all 0, the confirm dialog sends on a single
        // click.
        insertService(1, 0, 0, 0);
        insertRate(1, "AIRTEL", "3", null, 1, 0, 0);
        final NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        enterNumber(chooseAmount(activity, position), "919812345678");
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm);
        // The screen starts SecondActivity once the server answers, so a started activity means
        // the send has finished.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void openShowsTabsBrandAndLock() {
        NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHost);
        // The first tab uses the service name from the intent as both its tag and its label. The
        // Reports tab shows the ListView tab2.
        assertEquals("Top-up", shadowOf(shadowOf(tabHost).getSpecByTag("Top-up")).getIndicatorLabel());
        assertEquals(R.id.tab2, shadowOf(shadowOf(tabHost).getSpecByTag("Reports")).getContentViewId());
        assertEquals("NSTel", ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle());
        ImageView lock = (ImageView) activity.findViewById(R.id.image_view_secure);
        assertEquals(R.drawable.secure, shadowOf(lock.getDrawable()).getCreatedFromResId());

        // With KEY_lock at 0, a newly opened screen shows the no_security icon instead.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("KEY_lock", 0).apply();
        lock = (ImageView) open(1, "key-0001", "AIRTEL").findViewById(R.id.image_view_secure);
        assertEquals(R.drawable.no_security, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadAmountsFillsTheGrid() throws Exception {
        final NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        idleUntil(() -> grid(activity).getAdapter() != null);
        // server.properties holds four amounts for country 91 and operator AIRTEL.
        assertEquals(4, grid(activity).getAdapter().getItemCount());
        assertEquals("India > Airtel > Choose Amount:", ((TextView) activity.findViewById(R.id.tv_amount)).getText().toString());
    }

    @Test
    public void loadAmountsWithNoneSaysNoAmount() throws Exception {
        // CompanyServer answers success 0 when it has no amounts for the operator, and the screen
        // shows that as the No Amount toast.
        open(1, "key-0001", "NONE");
        idleUntil(() -> "No Amount".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadAmountsWithUnknownKeyLeavesForFakeActivity() throws Exception {
        // A key the server doesn't know gets success 2, which the screen treats as a time-out: it
        // shows a toast, then opens FakeActivity with the task cleared.
        final NewRequestInterFlActivity3 activity = open(1, "key-9999", "AIRTEL");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(" Time Out. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadAmountsWithoutConnectionSendsNothing() {
        // The shadow ConnectivityManager then has no active network, so getActiveNetworkInfo gives
        // null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        assertTrue(ShadowToast.showedToast("No Internet Connection."));
        // With no connection neither a dialog nor an adapter appears, as no request goes out.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(grid(activity).getAdapter());
    }

    @Test
    public void homeButtonGoesToSecondActivity() {
        NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        // Clicks every ImageButton child of the Toolbar, and the navigation button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        // The user key is passed on to the home screen.
        assertEquals("key-0001", next.getStringExtra("KEY_userKey"));
    }

    @Test
    public void reportsListTheRecordedRequests() throws Exception {
        // CompanyServer keeps the sent request in memory as Pending, so a newly opened screen
        // lists it in its Reports tab.
        send(1);
        final ListView reports = (ListView) open(1, "key-0001", "AIRTEL").findViewById(R.id.tab2);
        idleUntil(() -> reports.getAdapter() != null);
        assertEquals(1, reports.getAdapter().getCount());
        // Position 1 is the amount 100, and the line is built as ReportLoader builds it.
        assertEquals("919812345678  100  Pending", reports.getAdapter().getItem(0));
    }

    @Test
    public void chooseAmountAsksForAtLeastNineDigits() throws Exception {
        AlertDialog dialog = chooseAmount(open(1, "key-0001", "AIRTEL"), 1);
        assertEquals("India > Airtel > Amount: 100", ((TextView) dialog.findViewById(R.id.opt_name)).getText().toString());
        // Eight digits are refused: the error is set on the input layout and the dialog stays
        // open.
        enterNumber(dialog, "12345678");
        assertEquals("Minimum 9 digit", ((TextInputLayout) dialog.findViewById(R.id.input_layout_number)).getError());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void priceByOperatorAndPIdLessFlPlusCg() throws Exception {
        // With rate 0.5, fl 2 and cg 3, the expected cost 50.5 equals (100 − 2 + 3) × 0.5. The
        // p_id 4 row at rate 9 must not be used, because the screen was opened with pId 3.
        insertRate(1, "AIRTEL", "3", null, 0.5, 2, 3);
        insertRate(1, "AIRTEL", "4", null, 9, 0, 0);
        enterNumber(chooseAmount(open(1, "key-0001", "AIRTEL"), 1), "919812345678");
        Dialog confirm = ShadowDialog.getLatestDialog();
        String[] shown = new String[6];
        int[] ids = {R.id.text_country, R.id.text_operator, R.id.text_amount, R.id.text_type, R.id.text_number, R.id.text_cost};
        for (int i = 0; i < ids.length; i++) {
            shown[i] = ((TextView) confirm.findViewById(ids[i])).getText().toString();
        }
        assertArrayEquals(new String[]{"India", "Airtel", "100", "Prepaid", "919812345678", "50.5"}, shown);
    }

    @Test
    public void service8PricesByLongestPrefixAndRefusesAnUnknownOne() throws Exception {
        // 919812345678 starts with both prefixes. The expected 50.0 is 100 × 0.5, so the longer
        // prefix 9198 must win over 919 at rate 1.
        insertRate(8, null, null, "919", 1, 0, 0);
        insertRate(8, null, null, "9198", 0.5, 0, 0);
        NewRequestInterFlActivity3 activity = open(8, "key-0001", "AIRTEL");
        AlertDialog dialog = chooseAmount(activity, 1);
        pressDone(dialog, "919812345678");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("50.0", ((TextView) confirm.findViewById(R.id.text_cost)).getText().toString());
        click(confirm, R.id.btn_cancel);

        dialog = chooseAmount(activity, 1);
        // 447700900123 matches neither prefix, so the screen shows Rate Not Available.
        pressDone(dialog, "447700900123");
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
        // Because no confirm dialog opened, the number dialog is still the latest one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void service8OnOkRefusesAnUnknownPrefixAfterAKnownOne() throws Exception {
        insertRate(8, null, null, "9198", 0.5, 0, 0);
        NewRequestInterFlActivity3 activity = open(8, "key-0001", "AIRTEL");
        enterNumber(chooseAmount(activity, 1), "919812345678");
        click(ShadowDialog.getLatestDialog(), R.id.btn_cancel);

        // A number that matches no prefix must still be refused after a matching one, and must not
        // be priced with the rate found before.
        AlertDialog dialog = chooseAmount(activity, 1);
        enterNumber(dialog, "447700900123");
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmSendsAndGoesHome() throws Exception {
        // The toast is the error text that CompanyServer puts in its success answer.
        NewRequestInterFlActivity3 activity = send(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("key-0001", next.getStringExtra("KEY_userKey"));
        assertEquals("Request received.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinDialogShowsOnlyAskedSectionsAndAWrongPinStays() throws Exception {
        // PIN 1, NID 0 and sender name 1 make the confirm button read Next. The extra dialog then
        // shows only the PIN and sender-name sections, and ll_v_id stays hidden.
        insertService(1, 1, 0, 1);
        insertRate(1, "AIRTEL", "3", null, 1, 0, 0);
        final NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        enterNumber(chooseAmount(activity, 0), "919812345678");
        Button next = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, pinDialog.findViewById(R.id.ll_pin).getVisibility());
        assertEquals(View.GONE, pinDialog.findViewById(R.id.ll_v_id).getVisibility());
        assertEquals(View.VISIBLE, pinDialog.findViewById(R.id.ll_sender_name).getVisibility());
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText("0000");
        // 0000 is not the account's pin, so CompanyServer answers success 0 with Wrong PIN., and
        // no screen is started.
        click(pinDialog, R.id.btn_confirm);
        idleUntil(() -> "Wrong PIN.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendWithAnUnknownKeyLeavesForFakeActivity() throws Exception {
        insertRate(1, "AIRTEL", "3", null, 1, 0, 0);
        final NewRequestInterFlActivity3 activity = open(1, "key-0001", "AIRTEL");
        AlertDialog dialog = chooseAmount(activity, 0);
        // Setting the private field after the dialog has opened means only the send carries the
        // unknown key, and the server's success 2 then leads to FakeActivity.
        ReflectionHelpers.setField(activity, "userKey", "key-9999");
        enterNumber(dialog, "919812345678");
        click(ShadowDialog.getLatestDialog(), R.id.btn_confirm);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(FakeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void balanceIsKeptAndShown() throws Exception {
        final Toolbar toolbar = (Toolbar) open(1, "key-0001", "AIRTEL").findViewById(R.id.tool_bar);
        idleUntil(() -> toolbar.getSubtitle() != null);
        // 1500.50 is the balance in server.properties. CompanyServer sends it as a quoted string,
        // so the trailing zero is kept.
        assertEquals("Balance: 1500.50", toolbar.getSubtitle().toString());
        assertEquals("1500.50", app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("KEY_balance", null));
    }
}
