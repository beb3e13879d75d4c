/*
 * Robolectric tests that run FunctionActivity end to end against a StampService on 127.0.0.1. Each
 * launch serves a copy of stubs/card.json, optionally edited, on the port given by the
 * http.proxyPort system property, so the app's HTTP calls reach it. waitUntil sleeps and pumps the
 * main looper so that background requests and their main-thread results can finish. The dialog
 * helpers find dialogs by message text. beaconRecord and advertise feed iBeacon frames to the
 * registered scan callback. Other tests exercise StampViewController and BeaconInfo directly.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.controller.StampViewController;
import jp.co.melsalor.salonapps.fragment.StampFragment;
import jp.co.melsalor.salonapps.model.BeaconInfo;
import jp.co.melsalor.salonapps.model.Stamp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stampservice.StampService;

/** Runs the app against the stamp service stand-in with the card in stubs/card.json (code 4649, 5 cells). */
@RunWith(RobolectricTestRunner.class)
public class StampAppTest {

    /**
     * The card accepts this uuid with major 1 and minor 2 for stamping, and refuses it with minor
     * 3.
     */
    private static final String CARD_BEACON = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private HttpServer service;
    private FunctionActivity activity;

    @After
    public void stopService() {
        // service is null in tests that never call launch.
        if (service != null) {
            service.stop(0);
        }
    }

    /** Serves stubs/card.json with each pair of texts replaced, and starts the app on a device with an ANDROID_ID. */
    private void launch(String... replacements) throws Exception {
        String card = Files.readString(Paths.get("stubs/card.json"));
        // Arguments go in pairs of old and new text, and String.replace changes every occurrence.
        // For example, ("\"1001\"", "\"9999\"") turns each quoted 1001 into 9999.
        for (int index = 0; index < replacements.length; index += 2) {
            card = card.replace(replacements[index], replacements[index + 1]);
        }
        // The edits go to a temp file, so the shared card file is not changed.
        Path cardFile = Files.writeString(Files.createTempFile("card", ".json"), card);
        // Some tests launch more than once, and the new server binds the same port, so the old one
        // must stop first. A new server also starts with no stamps for any device.
        stopService();
        // If the property is not set, getInteger returns null and unboxing it throws a
        // NullPointerException.
        service = StampService.start(cardFile.toString(), Integer.getInteger("http.proxyPort"));
        // Every launch in a run presents the same ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        // setup() takes the activity through create, start and resume, so onCreate has already
        // clicked the stamp tab.
        activity = Robolectric.buildActivity(FunctionActivity.class).setup().get();
        // The card has loaded once one of the two panels is visible.
        waitUntil(() -> view(R.id.stampEnable).getVisibility() == View.VISIBLE
                || view(R.id.stampDisable).getVisibility() == View.VISIBLE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Flattens the grid in row order, so index = row × 5 + column, and cell 6 is row 1, column 1.
     */
    private static List<View> cells(View contents) {
        List<View> cells = new ArrayList<>();
        ViewGroup rows = (ViewGroup) contents;
        for (int row = 0; row < rows.getChildCount(); row++) {
            ViewGroup cellsInRow = (ViewGroup) rows.getChildAt(row);
            for (int cell = 0; cell < cellsInRow.getChildCount(); cell++) {
                cells.add(cellsInRow.getChildAt(cell));
            }
        }
        return cells;
    }

    private List<View> cells() {
        return cells(view(R.id.stampContents));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 tries of 20 ms give a wait of about 6 seconds. Each idle runs the main-thread tasks
        // that the app's background work has queued.
        for (int tries = 0; tries < 300 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition is still false when time runs out, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** The showing dialog with this message, once no progress dialog shows. */
    private static AlertDialog dialog(String message) {
        AlertDialog found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // While any progress dialog shows, this returns null even if the wanted dialog is
            // already up, so awaitDialog waits for loading to end.
            if (shown.isShowing() && shown instanceof ProgressDialog) {
                return null;
            }
            // String.valueOf turns a null message into "null". When several dialogs match, the
            // last one in the list is kept.
            if (shown.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                found = (AlertDialog) shown;
            }
        }
        return found;
    }

    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        waitUntil(() -> dialog(message) != null);
        // The lookup runs again because the condition lambda cannot return the dialog.
        return dialog(message);
    }

    /**
     * position is 0-based. count must equal the stamps the dialog offers, which is position minus
     * the stamps already collected, plus 1. On an empty card, cell 1 gives 2.
     */
    private void stampByCode(int position, int count, String code) throws InterruptedException {
        cells().get(position).performClick();
        AlertDialog codeDialog = awaitDialog(activity.getString(R.string.stamp_dialog_content_stamp_no_limit, count));
        ((EditText) shadowOf(codeDialog).getView()).setText(code);
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Builds a 30-byte record from a flags structure (2, 1, 6) and a 26-byte iBeacon structure.
     * The UUID, major and minor are written big-endian, and the last byte is the tx power of -59.
     */
    private static byte[] beaconRecord(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        return ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    private static Set<ScanCallback> scanCallbacks() {
        // These are the callbacks registered through startScan, so an empty set means no scan is
        // running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static void advertise(byte[] record) {
        // Delivers the result to the first registered callback, with callback type 1, which is
        // CALLBACK_TYPE_ALL_MATCHES, no device and RSSI -59. If no scan is running, next() throws.
        scanCallbacks().iterator().next().onScanResult(1, new ScanResult(null, ScanRecord.parseFromBytes(record), -59, 0));
    }

    /**
     * A fresh device sees the stamp fragment, tab "1" selected and five free cells, with the limit
     * line hidden before the first stamp.
     */
    @Test
    public void startsOnTheStampCard() throws Exception {
        launch();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.functionContent) instanceof StampFragment);
        assertTrue(view(R.id.tabBar).findViewWithTag("1").isSelected());
        assertEquals(View.VISIBLE, view(R.id.stampEnable).getVisibility());
        assertEquals(5, cells().size());
        for (View cell : cells()) {
            assertFalse(cell.isSelected());
        }
        assertEquals("ご来店1回につきスタンプ1個", ((TextView) view(R.id.stampCondition)).getText().toString());
        assertEquals(View.GONE, view(R.id.limitBase).getVisibility());
    }

    @Test
    public void showsNoCardForAnUnknownAppOrWithoutNetwork() throws Exception {
        // Quoting keeps the replacement to the exact JSON string "1001".
        launch("\"1001\"", "\"9999\"");
        assertEquals(View.VISIBLE, view(R.id.stampDisable).getVisibility());

        // The network stays off for the second launch, and NetworkCheck reads a null active
        // network as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(View.VISIBLE, view(R.id.stampDisable).getVisibility());
        assertEquals(View.GONE, view(R.id.stampEnable).getVisibility());
    }

    @Test
    public void stampsByCode() throws Exception {
        launch();
        // On an empty card, tapping cell 1 asks for 2 stamps, so cells 0 and 1 become stamped and
        // the limit line appears.
        stampByCode(1, 2, "4649");
        waitUntil(() -> cells().get(1).isSelected());
        assertTrue(cells().get(0).isSelected());
        assertFalse(cells().get(2).isSelected());
        assertEquals(View.VISIBLE, view(R.id.limitBase).getVisibility());
        assertEquals("現在の有効期限:2027/06/30", ((TextView) view(R.id.stampLimit)).getText().toString());

        // The service refuses a second stamp on the same day, and the app shows the wrong_day
        // message.
        stampByCode(2, 1, "4649");
        awaitDialog(activity.getString(R.string.stamp_input_wrong_day));

        // The third request is sent, then the test switches to tab 3, which removes the stamp
        // fragment. The test expects that fragment's last dialog to close as well.
        stampByCode(2, 1, "4649");
        activity.performTabClick("3");
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusesAWrongCode() throws Exception {
        launch();
        // A code the card does not accept gets the wrong_code message and leaves the cell free.
        stampByCode(0, 1, "0000");
        awaitDialog(activity.getString(R.string.stamp_input_wrong_code));
        assertFalse(cells().get(0).isSelected());

        // This opens the code dialog for 2 stamps, then leaves the tab while the dialog is still
        // open.
        cells().get(1).performClick();
        activity.performTabClick("3");
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hidesTheLimitLineWithoutADueDateOrALimit() throws Exception {
        // The first variant turns off is_due_date and the second replaces the limit date with
        // null. In both cases the limit line stays hidden after a stamp.
        for (String[] card : new String[][] {{"\"is_due_date\": 1", "\"is_due_date\": 0"}, {"\"2027-06-30 23:59:59\"", "null"}}) {
            launch(card);
            stampByCode(0, 1, "4649");
            waitUntil(() -> cells().get(0).isSelected());
            assertEquals(View.GONE, view(R.id.limitBase).getVisibility());
        }
    }

    @Test
    public void countsTheStampsBeforeATappedCell() throws Exception {
        // The controller needs only an Activity as context, not FunctionActivity.
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout contents = new LinearLayout(context);
        StampViewController controller = new StampViewController(context, contents);
        List<int[]> clicks = new ArrayList<>();
        controller.setOnItemClickListener((collected, position, selected) -> clicks.add(new int[] {collected, position, selected}));
        // Of the three entries, only the first has a usable date, so 1 stamp counts as collected.
        List<Stamp> stamps = new Gson().fromJson("[{\"date_set\":\"2026-12-01 10:00:00\"},{\"date_set\":\"null\"},{}]",
                new TypeToken<ArrayList<Stamp>>() { }.getType());
        // 7 cells give rows of 5 and 2.
        controller.updateView(stamps, 7);

        // Cell 0 is stamped and has no click listener, so this tap records nothing.
        cells(contents).get(0).performClick();
        // Cell 6 with 1 stamp collected reports (1, 6, 6).
        cells(contents).get(6).performClick();
        assertEquals(7, cells(contents).size());
        assertArrayEquals(new int[] {1, 6, 6}, clicks.get(0));
        assertEquals(1, clicks.size());
    }

    @Test
    public void stampsSeveralByBeaconAfterConfirming() throws Exception {
        // With the adapter enabled, the app finds it and registers a scan callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch();
        // A tap on cell 1 asks for 2 stamps, and the accepted beacon then brings up a confirmation
        // dialog before stamping.
        cells().get(1).performClick();
        advertise(beaconRecord(CARD_BEACON, 1, 2));
        awaitDialog("スタンプを2個押します\nよろしいですか?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cells().get(1).isSelected());
    }

    @Test
    public void stampsOneByBeaconAtOnceAndAsksForTheCodeNearAnotherBeacon() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch();
        cells().get(0).performClick();
        // Minor 3 is not accepted, so the app asks for the code for 1 stamp, and the negative
        // button closes that dialog.
        advertise(beaconRecord(CARD_BEACON, 1, 3));
        awaitDialog(activity.getString(R.string.stamp_dialog_content_stamp_no_limit, 1))
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        cells().get(0).performClick();
        // When the tap asks for a single stamp, the accepted beacon stamps at once with no
        // confirmation.
        advertise(beaconRecord(CARD_BEACON, 1, 2));
        waitUntil(() -> cells().get(0).isSelected());
    }

    @Test
    public void fullCardGivesACouponAndOpensTheCouponTab() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch();
        // On an empty card, cell 4 asks for 5 stamps, which fill the whole 5-cell card. The
        // service then reports 5 / 5 = 1 coupon and clears those stamps.
        stampByCode(4, 5, "4649");
        awaitDialog(activity.getString(R.string.get_coupon, 1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> view(R.id.tabBar).findViewWithTag("3").isSelected());
        // The tab's fragment transaction is committed asynchronously on the main looper, so it
        // needs one more idle before the content area is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.functionContent));
        // No callbacks are left, which shows that leaving the stamp card stopped the scan.
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void readsAStampBeaconOnlyFromAnIBeaconFrame() {
        // Minor 40000 is above Short.MAX_VALUE, so this checks that the value is read as unsigned.
        BeaconInfo beacon = new BeaconInfo(beaconRecord(CARD_BEACON, 1, 40000));
        assertTrue(beacon.isMisepuriBeacon());
        assertEquals(CARD_BEACON, beacon.getUuid());
        assertEquals("1", beacon.getMajor());
        assertEquals("40000", beacon.getMinor());

        byte[] otherCompany = beaconRecord(CARD_BEACON, 1, 2);
        // Byte 5 is the first byte of the company id (0x4C). Changing it breaks the header match.
        otherCompany[5] = 0x59;
        assertFalse(new BeaconInfo(otherCompany).isMisepuriBeacon());
    }
}
