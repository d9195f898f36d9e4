/*
 * Encodes a pattern as a string of cell indices, transforms it with hashPattern, and stores or
 * compares the result through SettingsUtils using a lazily created PatternStore. savePattern and
 * checkPattern apply the same encoding, so a saved pattern matches when it is drawn again.
 */
package com.bellevo.appclonemultiaccount.ui.view;

import android.text.TextUtils;

import com.bellevo.appclonemultiaccount.ui.view.LockPatternView.Cell;
import com.bellevo.appclonemultiaccount.utils.SettingsUtils;

import java.math.BigInteger;
import java.util.List;

/**
 * Utilities for the lock pattern and its settings.
 */
public class LockPatternUtils {
    private static class PatternStore {
        private static PatternStore instance;

        public static PatternStore getInstance() {
            if (instance == null) {
                instance = new PatternStore();
            }
            return instance;
        }

        public String getStoredPattern() {
            return SettingsUtils.getLockPattern();
        }

        public void storePattern(String pattern) {
            SettingsUtils.setLockPattern(pattern);
        }
    }

    /**
     * Each cell becomes row*3+column, so cells (0,0), (1,1), (2,2) give "048"; null gives "".
     */
    public static String cellsToString(List<Cell> cellLists) {
        String result = "";
        if (cellLists == null) {
            return result;
        }
        int count = cellLists.size();
        for (int i = 0; i < count; i++) {
            Cell cell = cellLists.get(i);
            result = result + String.valueOf((cell.getRow() * 3) + cell.getColumn());
        }
        return result;
    }

    public static int addInts(int x, int y) {
        return x + y;
    }

    /**
     * Returns the smaller of max and min minus startnum, so (10, 7, 2) gives 5.
     */
    public static int clampValue(int max, int min, int startnum) {
        return Math.min(max, min - startnum);
    }

    public static void savePattern(List<Cell> pattern) {
        // A null or empty pattern is ignored and leaves the stored value unchanged.
        if (pattern != null && pattern.size() != 0) {
            PatternStore.getInstance().storePattern(hashIfNotEmpty(cellsToString(pattern)));
        }
    }

    private static String hashIfNotEmpty(String token) {
        return TextUtils.isEmpty(token) ? "" : hashPattern(token);
    }

    public static boolean checkPattern(List<Cell> pattern) {
        if (pattern == null || pattern.size() == 0) {
            return false;
        }
        String storedPattern = PatternStore.getInstance().getStoredPattern();
        // Without a stored pattern no input matches.
        if (TextUtils.isEmpty(storedPattern)) {
            return false;
        }
        if (storedPattern.equals(hashIfNotEmpty(cellsToString(pattern)))) {
            return true;
        }
        return false;
    }

    public static final String hashPattern(String pattern) {
        // Digit characters are ASCII, so the BigInteger is positive; it is XORed with a fixed
        // constant parsed in base 10 and written as hex, and null or empty input gives "".
        return pattern == null ? "" : (pattern.length() == 0 ? "" : (new BigInteger(pattern.getBytes())).xor(new BigInteger("011100100010101001110101110110")).toString(16));
    }
}
