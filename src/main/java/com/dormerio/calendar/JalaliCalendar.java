package com.dormerio.calendar;

/**
 * Gregorian to Jalali (Persian solar) date conversion by day counting. Months are zero-based on
 * both sides and days are one-based, e.g. Gregorian (2017, 0, 21) gives Jalali (1395, 10, 2).
 * Valid for Gregorian dates from 1600 on (Jalali 979 on).
 */
public class JalaliCalendar {
    private static final int[] gregorianDaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final int[] jalaliDaysInMonth = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

    public JalaliCalendar() {

    }

    /**
     * Counts the days from Gregorian 1600/1/1 (which is Jalali 979/10/11), moves the origin to
     * Jalali 979/1/1 (79 days earlier) and splits the count into 33-year cycles of 12053 days,
     * 4-year blocks of 1461 days, years and months.
     */
    public YearMonthDate gregorianToJalali(YearMonthDate gregorian) {
        int gy = gregorian.getYear() - 1600;
        int gm = gregorian.getMonth();
        int gd = gregorian.getDate() - 1;

        // Days from 1600/1/1 to the start of the year, leap days included. For 2017 (gy 417):
        // 152205 + 105 - 5 + 2 = 152307.
        int gDayNo = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        // The month must be 0 to 12; anything above 12 runs past the table and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < gm; i++) {
            gDayNo += gregorianDaysInMonth[i];
        }
        // One more day after February of a Gregorian leap year.
        if (gm > 1 && isGregorianLeap(gregorian.getYear())) {
            gDayNo++;
        }
        gDayNo += gd;

        int jDayNo = gDayNo - 79;
        int jNp = jDayNo / 12053;
        jDayNo %= 12053;
        // For 2017/0/21 the count is 152327, and jDayNo is 152248 = 12 cycles + 7612. 7612 = 5
        // blocks + 307, so jy = 979 + 396 + 20 = 1395.
        int jy = 979 + 33 * jNp + 4 * (jDayNo / 1461);
        jDayNo %= 1461;
        // The first year of each 4-year block has 366 days.
        if (jDayNo >= 366) {
            // Day 366 becomes day 0 of the block's second year; day 731 becomes day 0 of its
            // third.
            jy += (jDayNo - 1) / 365;
            jDayNo = (jDayNo - 1) % 365;
        }

        int jm = 0;
        // jm stops at 11, so a leap year's 366th day stays in the last month as day 30. Day 307
        // here ends in month 10, day 2.
        while (jm < 11 && jDayNo >= jalaliDaysInMonth[jm]) {
            jDayNo -= jalaliDaysInMonth[jm];
            jm++;
        }

        return new YearMonthDate(jy, jm, jDayNo + 1);
    }

    private static boolean isGregorianLeap(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * A date with a zero-based month and a one-based day.
     */
    public static class YearMonthDate {
        private int year;
        private int month;
        private int date;

        public YearMonthDate(int year, int month, int date) {
            this.year = year;
            this.month = month;
            this.date = date;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDate() {
            return date;
        }
    }
}
