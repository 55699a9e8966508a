/*
 * Checks the home screen's market list, bound by MarketAdapter from SERVER's five markets, through
 * Robolectric. setUp clears the app singletons, logs in, launches MainActivity and waits until the
 * adapter holds five rows, so each test starts from the same list. Tests read bound view holders
 * for texts, colours and icons. They tap rows to get either a PanelListActivity intent or a
 * MarketClosedDialog. They also replace the list with hand-written JSON through setMarkets to
 * reach incomplete markets. row() scrolls and idles before looking up a holder, which keeps
 * lookups valid for rows below the visible area.
 */
package com.ralralin.kingmatka;

import static com.ralralin.kingmatka.AppTestSupport.launch;
import static com.ralralin.kingmatka.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MarketListTest {
    private MainActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        AppTestSupport.logIn(RuntimeEnvironment.getApplication());
        home = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        list = home.findViewById(R.id.market_list);
        // The list loads asynchronously after launch, so waitFor pumps the main looper until the
        // server's five markets are bound.
        waitFor("markets", () -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void eachRowShowsItsStatusThemePlayersAndResultColour() {
        // market, status, status colour, accent, play icon, players shown
        Object[][] rows = {
                {"Morning Star", "RUNNING", R.color.success_green, R.color.success_green, R.drawable.running_play, "37 Playing"},
                {"Day Market", "RUNNING CLOSE", R.color.warning_amber, R.color.warning_amber, R.drawable.running_close_play, "12 Playing"},
                {"Night Market", "CLOSED", R.color.error_red, R.color.error_red, R.drawable.closed_play, "5 Playing"},
                {"Noon Market", "PENDING", R.color.warning_amber, R.color.warning_amber, R.drawable.running_play, null},
                {"Festival Market", "Holiday", R.color.text_tertiary_light, R.color.text_tertiary_light, R.drawable.closed_play, null},
        };
        // Each row is scrolled into view before it is read, so holders exist for the lower rows
        // too.
        for (int i = 0; i < rows.length; i++) {
            MarketAdapter.MarketViewHolder row = row(i);
            assertEquals(rows[i][0], row.nameView.getText().toString());
            assertEquals(rows[i][1], row.statusView.getText().toString());
            // Colours are compared as resolved ARGB ints, since the views hold colour values, not
            // resource ids.
            assertEquals(color((int) rows[i][2]), row.statusView.getCurrentTextColor());
            assertEquals(color((int) rows[i][3]), ((ColorDrawable) row.accentView.getBackground()).getColor());
            // getCreatedFromResId tells which drawable resource the play button's image was loaded
            // from.
            assertEquals((int) rows[i][4], shadowOf(row.playButton.getDrawable()).getCreatedFromResId());
            // A null in the last column means no player count is shown and the view is GONE.
            if (rows[i][5] != null) {
                assertEquals(View.VISIBLE, row.fakeUsersView.getVisibility());
                assertEquals(rows[i][5], row.fakeUsersView.getText().toString());
            } else {
                assertEquals(View.GONE, row.fakeUsersView.getVisibility());
            }
        }
        // A result stands out in the accent colour, "--" stays muted; a holiday card is muted
        assertEquals(color(R.color.accent_text), row(0).resultView.getCurrentTextColor());
        assertEquals(color(R.color.text_tertiary_light), row(1).resultView.getCurrentTextColor());
        assertEquals("10:00 AM - 11:00 AM", row(0).timeView.getText().toString());
        // The holiday row's card background is compared through the default colour of its
        // ColorStateList.
        assertEquals(color(R.color.background_tertiary), row(4).cardView.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void tappingAnOpenMarketOpensPanelListWithItsExtras() {
        // Row 1, Day Market, has is_open 0 and is_close 1, yet it still counts as open and starts
        // PanelListActivity.
        row(1).itemView.performClick();
        Intent panel = shadowOf(home).getNextStartedActivity();
        assertEquals(PanelListActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals("Day Market", panel.getStringExtra("market_name"));
        assertEquals("main", panel.getStringExtra("game_type"));
        // The open and close flags travel as the strings "0" and "1", not as booleans.
        assertEquals("0", panel.getStringExtra("is_open"));
        assertEquals("1", panel.getStringExtra("is_close"));
        assertEquals("01:00 PM", panel.getStringExtra("open_time"));
        assertEquals("03:00 PM", panel.getStringExtra("close_time"));

        // Launching the screen from that intent shows that the name and times were read back from
        // its extras.
        PanelListActivity screen = launch(PanelListActivity.class, panel);
        assertEquals("Day Market", text(screen.findViewById(R.id.panel_market_name)));
        assertEquals("01:00 PM", text(screen.findViewById(R.id.panel_open_time)));
        assertEquals("03:00 PM", text(screen.findViewById(R.id.panel_close_time)));
        // A pending market (open 1, close 0) is open too
        row(3).itemView.performClick();
        assertEquals("Noon Market", shadowOf(home).getNextStartedActivity().getStringExtra("market_name"));
    }

    @Test
    public void tappingAClosedOrHolidayMarketShowsTheDialogThatOkAndViewOtherDismiss() throws Exception {
        // Row 2, Night Market, is closed, so tapping it shows the dialog instead of starting a
        // screen.
        Dialog closed = tapForDialog(2);
        assertEquals("CLOSED", text(closed.findViewById(R.id.dialog_status_badge)));
        assertEquals("Market is Closed", text(closed.findViewById(R.id.dialog_title)));
        assertEquals(color(R.color.red_600), ((TextView) closed.findViewById(R.id.dialog_title)).getCurrentTextColor());
        assertEquals("Night Market", text(closed.findViewById(R.id.dialog_market_name)));
        assertEquals("09:00 PM", text(closed.findViewById(R.id.dialog_open_time)));
        assertEquals("11:30 PM", text(closed.findViewById(R.id.dialog_close_time)));
        // The bid open and close times repeat the market's open and close times.
        assertEquals("09:00 PM", text(closed.findViewById(R.id.dialog_bid_open_time)));
        assertEquals("11:30 PM", text(closed.findViewById(R.id.dialog_bid_close_time)));
        closed.findViewById(R.id.btn_ok).performClick();
        assertFalse(closed.isShowing());

        Dialog holiday = tapForDialog(4);
        assertEquals("HOLIDAY", text(holiday.findViewById(R.id.dialog_status_badge)));
        assertEquals("Market is on Holiday", text(holiday.findViewById(R.id.dialog_title)));
        assertEquals("Festival Market", text(holiday.findViewById(R.id.dialog_market_name)));
        // View Other dismisses the dialog without starting another screen, which the null next
        // activity confirms.
        holiday.findViewById(R.id.btn_view_other).performClick();
        assertFalse(holiday.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Without "result" the dialog keeps its layout text: the general closed text
        ((MarketAdapter) list.getAdapter()).setMarkets(new JSONArray(
                "[{\"market\":\"No Result\",\"open_time\":\"01:00 PM\",\"close_time\":\"02:00 PM\",\"is_open\":\"1\",\"is_close\":\"1\",\"active\":\"no\"}]"));
        // setMarkets replaced the whole list, so the single market is row 0. With is_open and
        // is_close both "1" but active set to "no", the tap still shows the closed dialog.
        Dialog partial = tapForDialog(0);
        assertEquals("CLOSED", text(partial.findViewById(R.id.dialog_status_badge)));
        assertEquals("Market is Closed", text(partial.findViewById(R.id.dialog_title)));
        assertEquals("This market is currently closed. Please check back later or try other markets.",
                text(partial.findViewById(R.id.dialog_subtitle)));
    }

    @Test
    public void aMarketMissingAFieldTakesTheFallbackIntent() throws Exception {
        ((MarketAdapter) list.getAdapter()).setMarkets(new JSONArray(
                "[{\"market\":\"Partial\",\"result\":\"--\",\"open_time\":\"09:00 AM\",\"close_time\":\"10:00 AM\",\"is_open\":\"1\"}]"));
        // This market lacks is_close. The tap then starts PanelListActivity with only the generic
        // name "Market", game type "main" and no is_open extra.
        row(0).itemView.performClick();
        Intent fallback = shadowOf(home).getNextStartedActivity();
        assertEquals(PanelListActivity.class.getName(), fallback.getComponent().getClassName());
        assertEquals("Market", fallback.getStringExtra("market_name"));
        assertEquals("main", fallback.getStringExtra("game_type"));
        assertFalse(fallback.hasExtra("is_open"));
    }

    private Dialog tapForDialog(int position) {
        row(position).itemView.performClick();
        // getLatestDialog returns the most recent dialog, so the assertion checks that it is a
        // MarketClosedDialog and is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MarketClosedDialog && dialog.isShowing());
        return dialog;
    }

    private MarketAdapter.MarketViewHolder row(int position) {
        // scrollToPosition only requests a scroll. Idling the main looper lets layout run, so the
        // holder for that position is bound.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (MarketAdapter.MarketViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private int color(int id) {
        // Resolves a colour resource to an int through the activity's resources, the same form the
        // views report.
        return home.getResources().getColor(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
