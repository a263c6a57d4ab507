/*
 * Drives the app's forum tab against the in-memory forum that LocalServer serves, whose feature
 * flags and members the tests change directly. openForum launches the app, selects the Forum tab
 * and waits for the account screen's first load. rows, labels and tap then read and click the rows
 * inside the account and forum cards. Signing up or in goes through form and submit, which run the
 * form as a separate Robolectric activity and feed its result back to the main activity. The
 * statistics helpers build the statistics screen from an intent and wait for its load task.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.*;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.AppTestCase;
import app.core.api.ForumClient.Result;
import app.core.data.forum.StatisticsPayload;
import app.data.model.ForumModule;
import app.forum.account.AccountFragment;
import app.forum.account.StatisticsFragment;
import go.ksa.shopping.R;
import stubs.server.ForumHandler;
import stubs.server.LocalServer;

public class ForumTest extends AppTestCase {
    /**
     * Tests set this handler's flags and add members to it directly, bypassing the app.
     */
    private final ForumHandler forum = LocalServer.start(LocalServer.DEFAULT_PORT).forum;
    /**
     * The account card's labels when a user is signed in, in display order.
     */
    private static final List<String> SIGNED_IN = Arrays.asList("Messages", "Conversations", "Profile", "Sign out");

    @After
    public void restoreFlags() {
        // The chained assignment sets all six feature flags back to true after each test, because
        // some tests turn them off.
        forum.guestSearch = forum.signUp = forum.message = forum.conversation = forum.people = forum.statistics = true;
    }

    /**
     * Returns the id of the first module whose type is "Forum", and fails the test with an
     * AssertionError when the database has none.
     */
    private long forumId() {
        for (Module module : app.database.getModules()) {
            if ("Forum".equals(module.getType())) {
                return module.getModuleId();
            }
        }
        throw new AssertionError("no forum module");
    }

    /**
     * Gives null unless the child tagged HomeModuleFragment is an AccountFragment that is resumed,
     * so the wait loops only see a live account screen.
     */
    private AccountFragment account() {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        Fragment f = home.getChildFragmentManager().findFragmentByTag("HomeModuleFragment");
        return f instanceof AccountFragment && f.isResumed() ? (AccountFragment) f : null;
    }

    /** Waits until an account screen other than old has loaded. */
    private AccountFragment loaded(AccountFragment old) {
        // account() is read anew on each check because the fragment can be replaced between calls.
        // The identity test against old makes callers wait for the replacing screen instead of
        // returning the old one at once.
        waitUntil("account", () -> account() != null && account() != old && finished(account().loadTask));
        return account();
    }

    /**
     * Pending and running tasks both count as unfinished; only FINISHED passes.
     */
    private static boolean finished(AsyncTask<?, ?, ?> task) {
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }

    private AccountFragment openForum() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // The forum answers only after the screen and its menu are built.
        synchronized (forum) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if ("Forum".equals(tabs.getTabAt(i).getText().toString())) {
                    tabs.getTabAt(i).select();
                }
            }
            idle();
        }
        return loaded(null);
    }

    private AccountFragment refresh(AccountFragment account) {
        // Sends the refresh item to this fragment directly and waits for its loadTask. The same
        // fragment is returned, not a replacement.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil("refresh", () -> finished(account.loadTask));
        return account;
    }

    /**
     * Expects the card's first child to be a group whose second child holds one view per row. A
     * card that is not VISIBLE gives an empty list, so a hidden card reads the same as an empty
     * one.
     */
    private static List<View> rows(View root, int cardId) {
        ViewGroup card = root.findViewById(cardId);
        List<View> rows = new ArrayList<>();
        if (card.getVisibility() == View.VISIBLE) {
            ViewGroup list = (ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(1);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View view, int id) {
        // The view with that id must exist and be a TextView, or this throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> labels(int cardId) {
        List<String> labels = new ArrayList<>();
        // Searches the whole window, so it finds the card in whichever fragment is showing.
        for (View row : rows(activity.getWindow().getDecorView(), cardId)) {
            labels.add(text(row, R.id.row_label));
        }
        return labels;
    }

    /**
     * Clicks every row with that label in the account and forum cards, then idles so the click's
     * work runs. An unknown label clicks nothing, and the test then fails on a later assertion.
     */
    private void tap(String label) {
        for (int id : new int[] {R.id.card_account, R.id.card_forum}) {
            for (View row : rows(activity.getWindow().getDecorView(), id)) {
                if (text(row, R.id.row_label).equals(label)) {
                    row.performClick();
                }
            }
        }
        idle();
    }

    private Intent opened(String label, Class<?> screen) {
        tap(label);
        // Screens started from a row are read from the application's shadow. The module id extra
        // defaults to -1, so a missing extra fails the comparison.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(account().moduleId, intent.getLongExtra("ARG_MODULE_ID", -1));
        return intent;
    }

    private boolean searchShown() {
        return activity.toolbar.getMenu().findItem(R.id.menu_search).isVisible();
    }

    /** The sign-in or sign-up screen the row asks for, with that request code. */
    private ForumSignInActivity form(String label, Class<? extends ForumSignInActivity> screen, int requestCode) {
        // Sign-in and sign-up are started for a result, so they are taken from the activity's
        // shadow together with their request code: 3 for sign-in and 7 for sign-up in these tests.
        // setup() then drives the form to a resumed, visible state.
        tap(label);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** Submits the form; when it finishes, its result comes back to the app. */
    private void submit(ForumSignInActivity form, String user, String password) {
        form.userNameView.setText(user);
        form.emailView.setText(user + "@example.com");
        form.passwordView.setText(password);
        form.submitButton.performClick();
        // The form either finishes on success or stays open showing its message on failure, such
        // as the server's 401 for a wrong password.
        waitUntil("submit", () -> form.isFinishing() || form.messageView.getVisibility() == View.VISIBLE);
        // Only a finished form has a result to deliver. receiveResult matches it to the pending
        // request by the form's intent, with no result data. The test then waits for the account
        // screen that replaces the old one.
        if (form.isFinishing()) {
            AccountFragment old = account();
            shadowOf(activity).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
            loaded(old);
        }
    }

    private StatisticsFragment statistics(Intent intent) {
        ForumStatisticsActivity screen = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The statistics screen hosts StatisticsFragment in forum_fragment_container, and the
        // first load has to finish before its rows are read.
        StatisticsFragment stats = (StatisticsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.forum_fragment_container);
        waitUntil("statistics", () -> finished(stats.loadTask));
        return stats;
    }

    /**
     * Each row reads as "label=value", for example "Members=3". A hidden card gives an empty list.
     */
    private static List<String> statRows(StatisticsFragment stats) {
        List<String> shown = new ArrayList<>();
        for (View row : rows(stats.getView(), R.id.card_statistics_stats)) {
            shown.add(text(row, R.id.row_label) + "=" + text(row, R.id.row_value));
        }
        return shown;
    }

    @Test
    public void job9_accountScreenShowsRowsByStateRefreshesAndSearch() {
        AccountFragment account = openForum();
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), labels(R.id.card_forum));
        assertEquals("Account", text(account.accountCard, R.id.card_header_title));
        // guestSearch starts as true, so a guest sees the search item.
        assertTrue(searchShown());

        // Signed in on the forum meanwhile: a refresh loads the session's user.
        assertTrue(app.forumManager.login("admin", "admin").success);
        refresh(account);
        // After the refresh the card's header shows the user name instead of "Account".
        assertEquals(SIGNED_IN, labels(R.id.card_account));
        assertEquals("admin", text(account.accountCard, R.id.card_header_title));
    }

    @Test
    public void job10_rowsOpenTheirScreensAndSignUpComesBackSignedIn() {
        openForum();
        opened("People", ForumPeopleActivity.class);
        opened("Statistics", ForumStatisticsActivity.class);

        // The nanoTime suffix keeps the name unused, because register answers 409 for a name that
        // is already taken, ignoring case.
        String user = "u" + System.nanoTime();
        submit(form("Sign up", ForumSignUpActivity.class, 7), user, "secret");
        assertEquals(SIGNED_IN, labels(R.id.card_account));
        assertEquals(user, text(account().accountCard, R.id.card_header_title));
        ForumModule module = account().accountData;
        // A successful sign-up also stores the user name in the settings for this module.
        assertEquals(user, app.settings.getForumUserName(module));

        opened("Messages", ForumMessageActivity.class);
        opened("Conversations", ForumConversationActivity.class);
        Intent profile = opened("Profile", ForumProfileActivity.class);
        // The profile screen receives the signed-in user's name and the id held in module.user.
        assertEquals(user, profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(module.user.userId, profile.getLongExtra("ARG_USER_ID", -1));
    }

    @Test
    public void job11_storedCredentialsSignInAtStartThenSignOutAndSignInAgain() {
        String user = "u" + System.nanoTime();
        // The member is added on the server with no e-mail. The stored name and password then make
        // the app sign in when the forum opens.
        forum.addMember(user, null, "secret");
        ForumModule module = app.forumManager.getModule(forumId());
        app.settings.setForumUserName(module, user);
        app.settings.setForumPassword(module, "secret");
        AccountFragment account = openForum();
        assertEquals(SIGNED_IN, labels(R.id.card_account));

        tap("Sign out");
        // Sign out asks for confirmation first, and its positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The user and the stored credentials are cleared as soon as sign-out is confirmed, before
        // the account screen reloads.
        assertNull(module.user);
        assertNull(app.settings.getForumUserName(module));
        assertNull(app.settings.getForumPassword(module));
        loaded(account);
        assertFalse(app.forumManager.hasSession());
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(R.id.card_account));

        ForumSignInActivity form = form("Sign in", ForumSignInActivity.class, 3);
        // The same form is submitted twice. The wrong password leaves it open with the server's
        // message, and the right one finishes it.
        submit(form, user, "wrong");
        assertEquals("Wrong user name or password", form.messageView.getText().toString());
        submit(form, user, "secret");
        assertEquals(SIGNED_IN, labels(R.id.card_account));
        assertEquals("secret", app.settings.getForumPassword(module));
    }

    @Test
    public void job12_statisticsShowTheCountsRefreshAndTapShowsTheValue() {
        openForum();
        StatisticsFragment stats = statistics(opened("Statistics", ForumStatisticsActivity.class));
        List<String> shown = statRows(stats);
        assertEquals(6, shown.size());
        // The count may carry grouping commas, for example "Threads=1,234".
        assertTrue(shown.get(0).matches("Threads=[1-9][0-9,]*"));
        assertTrue(shown.get(5).startsWith("Guests online="));
        // Row 2 is Members. Stripping non-digits turns "Members=1,234" into 1234.
        int members = Integer.parseInt(shown.get(2).replaceAll("\\D", ""));

        // One member joins on the server, so after the refresh the count must be exactly one
        // higher.
        forum.addMember("u" + System.nanoTime(), null, "secret");
        stats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil("refresh", () -> finished(stats.loadTask));
        assertEquals("Members=" + (members + 1), statRows(stats).get(2));

        // Tapping a row shows its value in a toast.
        rows(stats.getView(), R.id.card_statistics_stats).get(2).performClick();
        assertEquals(String.valueOf(members + 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountRowsAndSearchFollowTheForumFlagsAndTheUser() {
        // With every flag off, a guest gets only "Sign in", an empty but visible forum card, and
        // no search.
        forum.guestSearch = forum.signUp = forum.message = forum.conversation = forum.people = forum.statistics = false;
        AccountFragment account = openForum();
        assertEquals(Arrays.asList("Sign in"), labels(R.id.card_account));
        assertEquals(View.VISIBLE, account.forumCard.getVisibility());
        assertEquals(Arrays.asList(), labels(R.id.card_forum));
        assertFalse(searchShown());

        assertTrue(app.forumManager.login("admin", "admin").success);
        refresh(account);
        // Once signed in, Profile and Sign out appear, and search shows even with guestSearch off.
        assertEquals(Arrays.asList("Profile", "Sign out"), labels(R.id.card_account));
        assertTrue(searchShown());
    }

    @Test
    public void statisticsShowOnlyNonEmptyCountsCutLongValuesAndTheEmptyViewOnFailure() {
        forum.statistics = false;
        // The screen is opened straight from an intent carrying the module id, without going
        // through the account screen.
        StatisticsFragment stats = statistics(new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", forumId()));
        assertEquals(View.VISIBLE, stats.emptyView.getVisibility());
        assertEquals(View.GONE, stats.statsCard.getVisibility());
        // The server's 403 message for disabled statistics reaches the user as a toast, beside the
        // empty view.
        assertEquals("Statistics are disabled", ShadowToast.getTextOfLatestToast());

        // A hand-made result is passed straight to onPostExecute, testing the display without the
        // server.
        Result<StatisticsPayload> result = new Result<>();
        result.success = true;
        result.payload = new StatisticsPayload();
        result.payload.totalPosts = Long.MAX_VALUE;
        result.payload.activeMembers = -100000000000000L;
        stats.loadTask.onPostExecute(result);
        assertEquals(View.GONE, stats.emptyView.getVisibility());
        // Only the two counts set here get rows. The grouped Long.MAX_VALUE is 25 characters long
        // and shows as its first 19 characters plus "...". The 20-character negative value shows
        // whole.
        assertEquals(Arrays.asList("Posts=9,223,372,036,854,7...", "Active members=-100,000,000,000,000"), statRows(stats));
        rows(stats.getView(), R.id.card_statistics_stats).get(0).performClick();
        // The toast gives the full value, uncut.
        assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());

        // A payload with nothing set brings back the empty view and hides the card.
        result.payload = new StatisticsPayload();
        stats.loadTask.onPostExecute(result);
        assertEquals(View.VISIBLE, stats.emptyView.getVisibility());
        assertEquals(View.GONE, stats.statsCard.getVisibility());
    }
}
