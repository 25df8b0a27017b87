/*
 * Exercises the operations screens of the logged-in client 7 against a fresh AppServer: the paged
 * list, the detail, the operation and send-money forms, chat, print pages, notes, and the alarm
 * that posts notifications. Tests seed server.state arrays through rows() and op(), then open
 * screens directly or through the intent another screen started, via next(). They wait with
 * Screens.idleUntil until a list reaches a row count, then check both what the screen shows and
 * what the server state holds. DetailActivity, ChatActivity and OperationActivity expose views as
 * static fields, which the tests read directly after the screen is built.
 */
package velnovia.gharasimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velnovia.gharasimobile.adapter.ApiUtil;
import velnovia.gharasimobile.adapter.ResponseListener;
import velnovia.gharasimobile.server.AppServer;

/** Operations list, detail, form, send money, chat, print, notes, notifications. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    private AppServer server;
    /**
     * Used for system services, shadows and intents built outside any screen.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        Screens.grantPermissions();
        // The device id is set before logIn, so it exists for the login request and for the
        // screens that follow.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Screens.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray rows(String key) throws Exception {
        // Arrays the seeded state lacks are created empty, so tests can append to any key and
        // count its rows.
        if (!server.state.has(key)) {
            server.state.put(key, new JSONArray());
        }
        return server.state.getJSONArray(key);
    }

    /** An operation of the logged-in client (7) as the server holds it. */
    private JSONObject op(int id) throws Exception {
        // For example op(12) gives phone "777012"; each op belongs to client 7, is of operation
        // 156, shows only the tel field, and is neither done nor seen.
        JSONObject op = new JSONObject().put("opitem_id", "" + id).put("client_id", "7")
                .put("operation_name", "عملية " + id).put("opitem_operation_id", "156").put("opitem_tel", "7770" + id)
                .put("opitem_isDone", "0").put("opitem_isSeen", "0").put("opitem_date_posted", "2026-01-05 10:00:00")
                .put("operation_fields", "tel");
        // The op is stored in the server state and also returned, so tests can change its fields
        // afterwards.
        rows("operations").put(op);
        return op;
    }

    private List<String> ids(String key, String idKey) throws Exception {
        List<String> ids = new ArrayList<>();
        // The ids come back in the server array's order, which deletions shift.
        for (int i = 0; i < rows(key).length(); i++) {
            ids.add(rows(key).getJSONObject(i).getString(idKey));
        }
        return ids;
    }

    private static View withText(View root, String text) {
        // This matches the whole text exactly, unlike the contains match in KabinaWifiTest.find.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the next screen of this type that the activity started. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent next;
        // Intents of other types are consumed on the way, so a later call cannot find them.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, next).setup().get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    private static ListView list(Activity screen, int id, int count) throws Exception {
        ListView list = screen.findViewById(id);
        // The wait lasts until the adapter holds exactly count rows, not merely at least that
        // many.
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String page(String url) throws Exception {
        // Screens.fetch returns raw bytes, which are decoded as UTF-8 so Arabic cells compare
        // correctly.
        return new String(Screens.fetch(url), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void scrollToEnd(ListView list) {
        list.fling(20000);
        // Idling the main looper for three seconds lets the fling finish and the scroll listener
        // ask for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View actionBar(Activity screen, int child) {
        // The action bar's custom view holds buttons by index; these tests use 0 to open notes and
        // 2 to reload or clear the screen.
        return ((ViewGroup) screen.getActionBar().getCustomView()).getChildAt(child);
    }

    private static HashMap<String, String> row(ListView list, int position) {
        // The list adapters hold one HashMap of string columns per row.
        @SuppressWarnings("unchecked")
        HashMap<String, String> row = (HashMap<String, String>) list.getAdapter().getItem(position);
        return row;
    }

    private static OpsActivity ops() {
        return Robolectric.buildActivity(OpsActivity.class).setup().get();
    }

    @Test
    public void opsListFromDrawerPagesOnScrollAndRefreshes() throws Exception {
        // Twelve operations are more than the first page of ten.
        for (int i = 1; i <= 12; i++) {
            op(i);
        }
        // Operation 12 is the only seen one and gets a later date, which the heading must show.
        rows("operations").getJSONObject(11).put("opitem_isSeen", "1").put("opitem_date_posted", "2026-02-07 12:00:00");
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        withText(home.findViewById(R.id.navigation_view), "العمليات").performClick();
        OpsActivity ops = next(home, OpsActivity.class);
        ListView list = list(ops, R.id.listnotes, 10);
        // Rows are sorted by descending id, so 12 comes first.
        assertEquals("12", row(list, 0).get("opitem_id"));
        assertTrue(Screens.visibleTexts(ops).contains("التلفون: 777012"));
        // the heading shows the first row's date; only a seen row shows its status check
        assertEquals(new SimpleDateFormat("E\u066C MMM dd").format(ApiUtil.parseDate("2026-02-07 12:00:00")),
                ops.dateText.getText().toString());
        assertEquals(View.GONE, Screens.rebound(list, 0, 1).findViewById(R.id.btncheckstatus).getVisibility());
        scrollToEnd(list);
        list(ops, R.id.listnotes, 12);
        // The first page held ids 12 down to 3, so the next page request sends 3 as the last id.
        assertEquals("3", server.lastParams.get("lastid"));

        op(13);
        actionBar(ops, 2).performClick();
        // After a reload the list is back to one page of ten, with the new operation 13 on top.
        Screens.idleUntil(() -> list.getAdapter().getCount() == 10 && row(list, 0).get("opitem_id").equals("13"));
    }

    @Test
    public void deleteFromRowLeavesListAndServer() throws Exception {
        op(1);
        op(2);
        op(3);
        OpsActivity ops = ops();
        ListView list = list(ops, R.id.listnotes, 3);
        // With descending order the rows are 3, 2, 1, so child 1 is operation 2, whose delete
        // button is tagged "del_2".
        list.getChildAt(1).findViewWithTag("del_2").performClick();
        confirm();
        Screens.idleUntil(() -> list.getAdapter().getCount() == 2);
        // After the delete the rows are 3 and 1, so position 1 holds 1.
        assertEquals("1", row(list, 1).get("opitem_id"));
        assertEquals(List.of("1", "3"), ids("operations", "opitem_id"));
        assertEquals("تم حذف العملية ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailLoadsThenEditsChatsAndDeletes() throws Exception {
        op(5);
        op(6);
        // The controller is kept so the list screen can be paused and stopped before the detail is
        // built.
        ActivityController<OpsActivity> opsScreen = Robolectric.buildActivity(OpsActivity.class).setup();
        ListView list = list(opsScreen.get(), R.id.listnotes, 2);
        // Child 1 is operation 5, since 6 is listed first.
        list.getChildAt(1).findViewById(R.id.item_title).performClick();
        opsScreen.pause().stop();
        DetailActivity detail = next(opsScreen.get(), DetailActivity.class);
        Screens.idleUntil(() -> DetailActivity.actionsLayout.getVisibility() == View.VISIBLE);
        assertTrue(Screens.visibleTexts(detail).contains("رقم التلفون: 77705"));
        DetailActivity.data.remove("opitem_isDone"); // a detail without its flags still renders
        DetailActivity.data.remove("opitem_isSeen");
        DetailActivity.renderDetails(detail);
        assertTrue(Screens.visibleTexts(detail).contains("رقم التلفون: 77705"));

        DetailActivity.editButton.performClick();
        // The edit intent names the operation being shown.
        assertEquals("5", shadowOf(detail).getNextStartedActivity().getStringExtra("opitem_id"));
        DetailActivity.messageButton.performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("5", chat.getStringExtra("opitem_id"));

        DetailActivity.deleteButton.performClick();
        confirm();
        // Deleting finishes the detail once the server replies, and the detail then starts a list
        // that holds only operation 6.
        Screens.idleUntil(detail::isFinishing);
        assertEquals(List.of("6"), ids("operations", "opitem_id"));
        list(next(detail, OpsActivity.class), R.id.listnotes, 1);
    }

    @Test
    public void bulkTileAddsAnOperationThatIsThenListed() throws Exception {
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.linitems)).getChildAt(2).performClick();
        OperationActivity form = next(home, OperationActivity.class);
        ((EditText) form.findViewById(R.id.linfields).findViewWithTag("tel")).setText("777123456");
        ((EditText) form.findViewById(R.id.linfields).findViewWithTag("anothersum")).setText("5000");
        form.findViewById(R.id.btnsubmitop).performClick();
        // Only the start of the success text is checked, since the rest of it is not fixed here.
        Screens.idleUntil(() -> OperationActivity.resultText.getText().toString().startsWith("تم تقديم العملية بنجاح"));
        // The submit button gets its label back once the reply has arrived.
        assertEquals("تقديم", ((TextView) form.findViewById(R.id.btnsubmitop)).getText().toString());

        ListView list = list(ops(), R.id.listnotes, 1);
        // The name is the one the server gives operation type 156.
        assertEquals("تسديد الجملة", row(list, 0).get("operation_name"));
        assertEquals("5000", row(list, 0).get("opitem_anothersum"));
    }

    @Test
    public void editFillsFieldsFromServerAndSaves() throws Exception {
        op(4);
        OpsActivity ops = ops();
        list(ops, R.id.listnotes, 1).getChildAt(0).findViewWithTag("edit_4_156").performClick();
        OperationActivity form = next(ops, OperationActivity.class);
        EditText tel = form.findViewById(R.id.linfields).findViewWithTag("tel");
        Screens.idleUntil(() -> tel != null && tel.getText().toString().equals("77704"));
        tel.setText("711222333");
        form.findViewById(R.id.btnsubmitop).performClick();
        Screens.idleUntil(() -> OperationActivity.resultText.getText().toString().equals("تم تعديل العملية رقم 4"));
        assertEquals("711222333", rows("operations").getJSONObject(0).getString("opitem_tel"));
    }

    @Test
    public void sendMoneyIsAnOperationFormUnderItsOwnName() throws Exception {
        // The intent carries what the form needs: the operation id, its name and its
        // comma-separated fields.
        Intent fromService = new Intent(app, MsendActivity.class).putExtra("op_id", "300")
                .putExtra("op_name", "ارسال حوالة").putExtra("op_fields", "sender,receiver,amount");
        MsendActivity send = Robolectric.buildActivity(MsendActivity.class, fromService).setup().get();
        ((EditText) send.findViewById(R.id.linfields).findViewWithTag("sender")).setText("علي صالح");
        ((EditText) send.findViewById(R.id.linfields).findViewWithTag("amount")).setText("20000");
        send.findViewById(R.id.btnsubmitop).performClick();
        Screens.idleUntil(() -> OperationActivity.resultText.getText().toString().startsWith("تم تقديم العملية بنجاح"));
        JSONObject saved = rows("operations").getJSONObject(0);
        // Each field is stored on the server under its name with the "opitem_" prefix.
        assertEquals("20000", saved.getString("opitem_amount"));
        assertEquals("ارسال حوالة", saved.getString("operation_name"));

        // In this screen, action bar button 2 empties the form fields.
        actionBar(send, 2).performClick();
        assertEquals("", ((EditText) send.findViewById(R.id.linfields).findViewWithTag("amount")).getText().toString());
    }

    @Test
    public void chatShowsSendsAndDeletesMessages() throws Exception {
        op(8);
        // Message 1 is an unseen message from the other side, of type u_1.
        rows("messages").put(new JSONObject().put("msg_id", "1").put("opitem_id", "8").put("client_id", "7")
                .put("msg_text", "تم استلام طلبك").put("msg_date_posted", "2026-01-05 11:00:00").put("type", "u_1")
                .put("msg_from", "1").put("isseen", "0"));
        // Message 2 is the client's own message, of type c_7, and is already seen.
        rows("messages").put(new JSONObject().put("msg_id", "2").put("opitem_id", "8").put("client_id", "7")
                .put("msg_text", "شكراً").put("msg_date_posted", "2026-01-05 11:05:00").put("type", "c_7")
                .put("msg_from", "7").put("isseen", "1"));
        OpsActivity ops = ops();
        list(ops, R.id.listnotes, 1).getChildAt(0).findViewById(R.id.imgmsgItem).performClick();
        ChatActivity chat = next(ops, ChatActivity.class);
        ListView messages = list(chat, R.id.listmsgs, 2);
        // the seen mark is the own seen message's alone
        assertEquals(null, Screens.rebound(messages, 1, 0).findViewById(R.id.singlerrormsgd).getBackground());
        assertEquals(View.GONE, ChatActivity.loadingView.getVisibility());
        assertEquals(View.GONE, ChatActivity.emptyView.getVisibility());
        // The chat title is the operation's name.
        assertEquals("عملية 8", chat.getTitle().toString());

        ((EditText) chat.findViewById(R.id.fieldmsg)).setText("متى يتم التنفيذ؟");
        chat.findViewById(R.id.btnsendmsg).performClick();
        list(chat, R.id.listmsgs, 3);
        // The send button is enabled again once the message is stored.
        assertTrue(ChatActivity.sendButton.isEnabled());
        // A message the client sends is stored as "c_" followed by the client id.
        assertEquals("c_7", rows("messages").getJSONObject(2).getString("type"));

        messages.getChildAt(2).findViewById(R.id.contentWithBackground).performClick();
        // The row is removed from the adapter at once, before the server's delete is awaited on
        // the next line.
        ShadowDialog.getLatestDialog().findViewById(3).performClick();
        assertEquals(2, messages.getAdapter().getCount());
        Screens.idleUntil(() -> ids("messages", "msg_id").equals(List.of("1", "2")));
    }

    @Test
    public void printButtonsOfOperationDailyAndPaymentRowsOpenThePrintPage() throws Exception {
        op(9);
        OpsActivity ops = ops();
        list(ops, R.id.listnotes, 1).getChildAt(0).findViewById(R.id.imgprintItem).performClick();
        WebActivity1 page = next(ops, WebActivity1.class);
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The print url carries the client id and a token, and ends with the operation id.
        assertTrue(url, url.startsWith(ApiUtil.baseUrl + "App/printsends?cid=7&token=") && url.endsWith("&id=9"));
        // The fetched page holds the operation's phone and posting date as table cells.
        assertTrue(page(url).contains("<td>77709</td>") && page(url).contains("<td>2026-01-05 10:00:00</td>"));
        // Changing the token turns the page into the invalid-link message.
        assertTrue(page(url.replace("token=", "token=0")).contains("رابط الطباعة غير صالح"));

        // One daily entry is added for client 7; the payments screen lists the rows the server
        // already has, two for this client.
        Screens.addRow(server, "entries", "daily_id", "3", "client_id", "7", "daily_date", "2024-06-01 10:00:00",
                "daily_note", "قيد", "daily_toyou", "0", "daily_mustyou", "100", "balance", "0");
        for (Class<? extends Activity> type : List.of(DailyActivity.class, PaidsActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            ListView rows = list(screen, R.id.listnotes, type == DailyActivity.class ? 1 : 2);
            // The id is read from the first row's map, under the key each screen uses.
            String id = ((Map<?, ?>) rows.getAdapter().getItem(0)).get(type == DailyActivity.class ? "daily_id" : "paids_id").toString();
            rows.getChildAt(0).findViewById(R.id.print).performClick();
            url = shadowOf(next(screen, WebActivity1.class).webView).getLastLoadedUrl();
            // The print url ends with the row id and the page type.
            assertTrue(url, url.endsWith("&id=" + id + (type == DailyActivity.class ? "&type=daily" : "&type=paids")));
            // The daily page shows the entry's amount owed, and the payments page shows the first
            // payment's amount.
            assertTrue(page(url).contains(type == DailyActivity.class ? "<td>100</td>" : "<td>5000</td>"));
        }
    }

    @Test
    public void notesFromTheBellPageDeleteAndOpenTheirOperation() throws Exception {
        op(5);
        // All twelve notes point at operation 5; only note 12 has type "4".
        for (int i = 1; i <= 12; i++) {
            rows("notes").put(new JSONObject().put("notes_id", "" + i).put("nc_id", "" + i).put("client_id", "7")
                    .put("notes_text", "اشعار " + i).put("notes_date_posted", "2026-01-05").put("notes_type", i == 12 ? "4" : "1")
                    .put("notes_ids", "5"));
        }
        OpsActivity ops = ops();
        actionBar(ops, 0).performClick();
        NotesActivity notes = next(ops, NotesActivity.class);
        ListView list = list(notes, R.id.listnotes, 10);
        scrollToEnd(list);
        list(notes, R.id.listnotes, 12);
        for (int i = 0; i < 2; i++) { // past the last page the list keeps its rows and place
            AbsListView.OnScrollListener before = shadowOf(list).getOnScrollListener();
            Object shown = list.getAdapter();
            before.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            // Rows 8 to 11 visible out of 12 reach the end of the list, which is when the next
            // page would be asked for.
            before.onScroll(list, 8, 4, 12);
            // The listener is replaced once the attempted load has run, so this wait marks the end
            // of that load.
            Screens.idleUntil(() -> shadowOf(list).getOnScrollListener() != before);
            assertSame(shown, list.getAdapter());
            assertEquals(12, list.getAdapter().getCount());
        }
        list.setSelection(0);
        // Idling lays the rows out again, so child indexes count from the top.
        shadowOf(Looper.getMainLooper()).idle();

        // Notes are listed newest first, so child 1 is note 11.
        list.getChildAt(1).findViewById(R.id.imgdeletenote).performClick();
        confirm();
        list(notes, R.id.listnotes, 11);
        assertFalse(ids("notes", "nc_id").contains("11"));

        // Child 0 is note 12, the type "4" note, and tapping it opens the detail of operation 5.
        list.getChildAt(0).findViewById(R.id.textnote).performClick();
        Intent detail = shadowOf(notes).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", detail.getStringExtra("opitem_id"));
    }

    @Test
    public void launcherSchedulesTheAlarmWhichNotifiesEachNewThingOnce() throws Exception {
        // Operation 5 is done but not yet notified, which is one of the three new things.
        op(5).put("opitem_isDone", "1").put("notified", "0");
        rows("messages").put(new JSONObject().put("msg_id", "2").put("opitem_id", "5").put("client_id", "7")
                .put("msg_text", "تم التنفيذ").put("type", "u_1").put("notified", "0"));
        rows("notes").put(new JSONObject().put("notes_id", "50").put("nc_id", "50").put("client_id", "7")
                .put("notes_text", "عرض جديد").put("notified", "0"));
        // Creating the launcher is enough to schedule the alarm.
        Robolectric.buildActivity(Main3Activity.class).setup();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it will deliver.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        NotificationManager shown = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver is called directly instead of waiting for the alarm time.
        new AlarmReceiver().onReceive(app, alarm);
        // Three notifications, one each for the done operation, the message and the note.
        Screens.idleUntil(() -> shadowOf(shown).getAllNotifications().size() == 3);
        List<String> opened = new ArrayList<>();
        for (Notification n : shadowOf(shown).getAllNotifications()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // Each notification's tap intent is recorded as its screen and its "opitem_id" extra;
            // the note's carries the note id 50.
            opened.add(tap.getComponent().getShortClassName() + " " + tap.getStringExtra("opitem_id"));
        }
        assertTrue(opened.toString(), opened.containsAll(List.of(".ChatActivity 5", ".DetailActivity 5", ".NotesActivity 50")));

        rows("notes").put(new JSONObject().put("nc_id", "51").put("client_id", "7").put("notified", "0"));
        new AlarmReceiver().onReceive(app, alarm);
        // The new note adds exactly one notification.
        Screens.idleUntil(() -> shadowOf(shown).getAllNotifications().size() == 4);
        // The sleep and idle give any late work time to post; the count stays at 4, so things
        // already notified are not notified again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(shown).getAllNotifications().size());
    }

    @Test
    public void emptyFormGetsTheServerErrorAndTheButtonBack() throws Exception {
        // The form shows tel and anothersum, and both are left empty.
        Intent bulk = new Intent(app, OperationActivity.class).putExtra("op_id", "156").putExtra("op_fields", "tel,anothersum");
        OperationActivity form = Robolectric.buildActivity(OperationActivity.class, bulk).setup().get();
        form.findViewById(R.id.btnsubmitop).performClick();
        Screens.idleUntil(() -> OperationActivity.resultText.getText().toString().equals("من فضلك اكتب بيانات العملية"));
        // After the error the button is enabled again and the progress view hidden.
        assertTrue(form.findViewById(R.id.btnsubmitop).isEnabled());
        assertEquals(View.GONE, OperationActivity.progressView.getVisibility());
        // No operation is stored.
        assertFalse(server.state.has("operations"));
    }

    @Test
    public void anotherClientsOperationIsNotListedNorShown() throws Exception {
        op(1);
        // Operation 2 belongs to client 8, so only operation 1 is listed.
        op(2).put("client_id", "8");
        list(ops(), R.id.listnotes, 1);
        Intent other = new Intent(app, DetailActivity.class).putExtra("opitem_id", "2");
        Robolectric.buildActivity(DetailActivity.class, other).setup();
        Screens.idleUntil(() -> DetailActivity.errorView.getVisibility() == View.VISIBLE);
        assertEquals("العملية غير موجودة", DetailActivity.errorView.getText().toString());
        // The detail shows the not-found error and hides its back view.
        assertEquals(View.GONE, DetailActivity.backView.getVisibility());
    }

    @Test
    public void emptyChatShowsItsStateAndAnEmptyMessageIsRefused() throws Exception {
        op(3);
        // Operation 3 has no messages.
        Intent open = new Intent(app, ChatActivity.class).putExtra("opitem_id", "3").putExtra("operation_name", "عملية 3");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        Screens.idleUntil(() -> ChatActivity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ChatActivity.loadingView.getVisibility());
        chat.findViewById(R.id.btnsendmsg).performClick();
        // An empty message is refused with a toast, and nothing reaches the server.
        Screens.idleUntil(() -> "اكتب نص الرسالة".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ChatActivity.sendButton.isEnabled());
        assertEquals(0, rows("messages").length());
    }
}
