/*
 * Tests the Gregorian-to-Jalali conversion against a fixed table. It also checks that the
 * finished-levels message appears in the private messages tab only after every stored level has a
 * successful response.
 */
package com.dormerio;

import android.view.ViewGroup;

import com.dormerio.calendar.JalaliCalendar;
import com.dormerio.structure.Level;
import com.dormerio.structure.LevelResponse;
import com.dormerio.util.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Jalali conversion and the finished-levels join (help video: HomeTourTest; answer voices: LessonsTabTest). */
public class JoinsTest extends AppTest {

    @Test
    public void gregorianToJalaliAcrossBoundariesAndLeapYears() {
        // Each row has six ints, with zero-based months on both sides. For example {2017, 2, 20}
        // is 20 March 2017, which should become month index 11, day 30 of 1395; the next day
        // becomes 1396, month 0, day 1.
        int[][] dates = {
                // Gregorian y, m, d -> Jalali y, m, d (months zero-based)
                {2017, 0, 21, 1395, 10, 2},
                {2017, 2, 20, 1395, 11, 30},  // Esfand 30 of Jalali leap 1395
                {2017, 2, 21, 1396, 0, 1},
                {2000, 1, 29, 1378, 11, 10},  // Gregorian 400-year leap day
                {2000, 2, 1, 1378, 11, 11},
                {2100, 1, 28, 1478, 11, 10},  // 2100 is not a Gregorian leap year
                {2100, 2, 1, 1478, 11, 11},
                {2023, 8, 22, 1402, 5, 31},
                {2023, 8, 23, 1402, 6, 1},
                {2023, 11, 31, 1402, 9, 10},
                {2024, 0, 1, 1402, 9, 11},
                {2025, 2, 20, 1403, 11, 30},
                {2025, 2, 21, 1404, 0, 1},
        };
        for (int[] d : dates) {
            JalaliCalendar.YearMonthDate j = new JalaliCalendar().gregorianToJalali(new JalaliCalendar.YearMonthDate(d[0], d[1], d[2]));
            // The row itself is the failure message, so a wrong result names the date that broke.
            assertEquals(Arrays.toString(d), d[3] + "/" + d[4] + "/" + d[5], j.getYear() + "/" + j.getMonth() + "/" + j.getDate());
        }
    }

    @Test
    public void finishedLevelsMessageInPrivateTab() throws Exception {
        List<Level> levels = Arrays.asList(new Level(1, "one"), new Level(2, "two"));
        // With two levels, the title is checked after zero and after one saved response and must
        // be missing both times. Only after both responses are saved may it appear.
        DBManager.setLevels(levels);
        String title = app().getString(R.string.user_finisehd_levels_private_message_title);
        for (Level level : levels) {
            assertFalse(privateTab().contains(title));
            DBManager.saveLevelResponse(app(), new LevelResponse(level.getTheId(), level.title, LevelResponse.SUCCESSFUL, "t" + level.getTheId(), null));
        }
        assertTrue(privateTab().contains(title));
    }

    private static String privateTab() {
        // A fresh MessagesActvity is built on each call, so the text reflects what is stored at
        // that moment. Its first container child opens the private tab.
        MessagesActvity messages = Robolectric.buildActivity(MessagesActvity.class).setup().get();
        ((ViewGroup) messages.findViewById(R.id.container)).getChildAt(0).performClick();
        idle(1000);
        return visibleText(messages.findViewById(R.id.pager));
    }
}
