/*
 * Exercises the shown plan: the ViewPager of day pages, the back and forward buttons with the
 * bottom-bar date, the class and teacher filters, expanded row details, the mark on passed
 * lessons, placement of messages of the day and a redraw after refresh. tomorrowsClasses clicks
 * forward to the last page and reads the class of each group in the expandable list found among
 * the pager's children, so several tests compare tomorrow's class lists. Dates come from day(n)
 * and the class or teacher from tinydb set before start.
 */
package com.draritor.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.draritor.extras.Functions;
import com.draritor.model.CustomVertretungAdapter;
import com.draritor.model.MotD;
import com.draritor.model.Vertretung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlanTest extends AppTest {

    /** Goes to the last page, tomorrow's list, and returns the classes it lists. */
    private List<String> tomorrowsClasses(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Each click on cmdVPFor moves one page forward; the loop stops at the last index, count
        // minus one.
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            activity.findViewById(R.id.cmdVPFor).performClick();
            settle(activity);
        }
        List<String> classes = new ArrayList<>();
        CustomVertretungAdapter adapter = (CustomVertretungAdapter) tomorrowsList(pager).getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            classes.add(((Vertretung) adapter.getGroup(i)).getKlasse());
        }
        return classes;
    }

    private ExpandableListView tomorrowsList(ViewPager pager) {
        // The pager holds only pages it has created; the first child whose view at index 2 is an
        // ExpandableListView is returned and other pages are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ViewGroup && ((ViewGroup) page).getChildAt(2) instanceof ExpandableListView) {
                return (ExpandableListView) ((ViewGroup) page).getChildAt(2);
            }
        }
        // Reached when no created page has a list at that position.
        throw new AssertionError("no list page");
    }

    @Test
    public void pupilsPlanShowsDaysOfTheClassWithNavigationAndDetails() {
        tinydb.putString("class", "10.3");
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        TextView bottomBar = (TextView) activity.findViewById(R.id.tvBottomBar);
        // With today still shown there are four pages, otherwise two, and the bottom bar starts on
        // the first day shown.
        assertEquals(todayShown() ? 4 : 2, pager.getAdapter().getCount());
        assertEquals(day(todayShown() ? 0 : 1), bottomBar.getText().toString());

        // For class 10.3 tomorrow lists 10.3 and the row for grade 10, so a class also matches the
        // row of its grade number.
        assertEquals(List.of("10.3", "10"), tomorrowsClasses(activity));
        assertEquals(day(1), bottomBar.getText().toString());
        // On the last page the forward button is hidden, and one back click lands on index count
        // minus two.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cmdVPFor).getVisibility());
        activity.findViewById(R.id.cmdVPBack).performClick();
        settle(activity);
        assertEquals(pager.getAdapter().getCount() - 2, pager.getCurrentItem());

        ExpandableListView list = tomorrowsList(pager);
        // Clicking the first group expands it; getChildView is then called directly for its detail
        // view, whose vVertreter_detail reads MEI and vRaum_detail reads N1.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
        View details = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("MEI", ((TextView) details.findViewById(R.id.vVertreter_detail)).getText().toString());
        assertEquals("N1", ((TextView) details.findViewById(R.id.vRaum_detail)).getText().toString());
    }

    @Test
    public void classFilterRules() {
        tinydb.putString("class", "7.2");
        MainActivity activity = start();
        assertEquals(List.of("7.2"), tomorrowsClasses(activity));
        // Both all and an empty string turn the class filter off; handleVertretungen redraws the
        // plan after each change of the stored class.
        for (String everything : new String[]{"all", ""}) {
            tinydb.putString("class", everything);
            VertretungenFragment.handleVertretungen();
            assertEquals(List.of("7.2", "10.3", "10"), tomorrowsClasses(activity));
        }
    }

    @Test
    public void teachersPlanShowsTheTeachersSubstitutions() {
        tinydb.putString("teacher", "MUE");
        MainActivity activity = start();
        // Drawer position 1 opens the teacher plan; MUE's only row tomorrow is for 7.2.
        activity.onNavigationDrawerItemSelected(1);
        settle(activity);
        assertEquals(List.of("7.2"), tomorrowsClasses(activity));
    }

    @Test
    public void passedLessonsOfTodayAreMarked() {
        ArrayList<Vertretung> rows = new ArrayList<>();
        // Row 0 is today in lessons 1 - 2, row 1 tomorrow in lesson 1, row 2 today without a
        // lesson; only row 0 can show the expired mark.
        rows.add(new Vertretung(day(0), "7.2", "1 - 2", "M", "MUE", "SCH", "A1", "Vertretung", "---", false));
        rows.add(new Vertretung(day(1), "7.2", "1", "M", "MUE", "SCH", "A1", "Vertretung", "---", false));
        rows.add(new Vertretung(day(0), "7.2", "---", "M", "MUE", "SCH", "A1", "Vertretung", "---", false));
        // MainActivity.context is set to the application because no activity is started in this
        // test.
        MainActivity.context = app;
        CustomVertretungAdapter adapter = new CustomVertretungAdapter(app, rows);
        // The range 1 - 2 is judged by lesson 1: once that lesson's time has passed the mark is
        // visible, before it the view is gone.
        boolean passed = System.currentTimeMillis() >= Functions.getHourTime(1);
        assertEquals(passed ? View.VISIBLE : View.GONE,
                adapter.getGroupView(0, false, null, null).findViewById(R.id.tvVertretungExpired).getVisibility());
        assertEquals(View.GONE, adapter.getGroupView(1, false, null, null).findViewById(R.id.tvVertretungExpired).getVisibility());
        assertEquals(View.GONE, adapter.getGroupView(2, false, null, null).findViewById(R.id.tvVertretungExpired).getVisibility());
    }

    @Test
    public void dayWithoutMessageOfTheDayKeepsTheOthersInPlace() {
        MainActivity activity = start();
        ArrayList<String> rows = new ArrayList<>();
        // Rows for tomorrow and the day after; only the day after gets a message of the day.
        for (int d = 1; d <= 2; d++) {
            rows.add(new Vertretung(day(d), "7.2", "1", "M", "MUE", "SCH", "A1", "Vertretung", "---", false).getJSONObject().toString());
        }
        tinydb.putListString("vertretungenData", rows);
        tinydb.putListString("motdData", new ArrayList<>(List.of(new MotD(day(2), "Projekttag Jahrgang 8").getJSONObject().toString())));
        VertretungenFragment.handleVertretungen();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Two days make four pages; the message must be found once on page index 2, so the day
        // without one does not shift it onto tomorrow's pages.
        assertEquals(4, pager.getAdapter().getCount());
        ArrayList<View> found = new ArrayList<>();
        ((View) pager.getAdapter().instantiateItem(pager, 2)).findViewsWithText(found, "Projekttag", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void refreshShowsTheChangedPlan() throws Exception {
        tinydb.putString("class", "7.2");
        MainActivity activity = start();
        Path page = data.toPath().resolve("planschueler/f2/subst_001.htm");
        // Turns tomorrow's 10.3 row on page f2 into a 7.2 row, so class 7.2 should see two rows
        // after the refresh.
        Files.writeString(page, Files.readString(page).replace("<td class=\"list\">10.3</td>", "<td class=\"list\">7.2</td>"));
        String before = tinydb.getString("vertretungenData");
        activity.findViewById(R.id.action_refresh).performClick();
        // Waits for the stored rows to change, not only for the refresh to end, before the list is
        // read.
        waitFor(() -> !tinydb.getString("vertretungenData").equals(before));
        assertEquals(List.of("7.2", "7.2"), tomorrowsClasses(activity));
    }
}
