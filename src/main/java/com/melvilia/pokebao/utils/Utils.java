package com.melvilia.pokebao.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    public static void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // 保留六位小数
    public static double adjustPrecision(double value) {
        return Math.round(value * 1000000) / 1000000.0;
    }

    public static int dipToPx(Resources res, int dip) {
        float density = res.getDisplayMetrics().density;
        return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
    }

    public static String getCursorValueString(Cursor cs, String collumn) {
        int index = cs.getColumnIndex(collumn);
        return index < 0 ? null : cs.getString(index);
    }

    public static long getCursorValueLong(Cursor cs, String collumn) {
        int index = cs.getColumnIndex(collumn);
        return index < 0 ? -1 : cs.getLong(index);
    }

    public static int getCursorValueInt(Cursor cs, String collumn) {
        int index = cs.getColumnIndex(collumn);
        return index < 0 ? -1 : cs.getInt(index);
    }

    // 剩余时间, 天/时/分
    public static String formatRemainingTime(long millis) {
        long minutes = millis / 60000;
        return String.format("%02d/%02d/%02d", minutes / (24 * 60), minutes / 60 % 24, minutes % 60);
    }
}
