/*
 * Keeps a set of string keys in the records_cache SharedPreferences file, each stored with the
 * value 0, and renders them as the quoted, comma-joined list that getRecordsListJsonString puts in
 * its IN clause.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * open door records cache
 *
 */
public class RecordsCache {

    private SharedPreferences cache;

    public RecordsCache(Context context) {
        cache = context.getSharedPreferences("records_cache", Context.MODE_PRIVATE);
    }

    public void addRecords(String  key) {
        // Adding an existing key changes nothing; commit writes synchronously.
        if (!cache.contains(key)) {
            SharedPreferences.Editor editor = cache.edit();
            editor.putInt(key, 0);
            editor.commit();
        }
    }

    public void deleteRecords(String  key) {
        SharedPreferences.Editor editor = cache.edit();
        editor.remove(key);
        editor.commit();
    }

    public Set<String> getAllRecordsList(){
        return cache.getAll().keySet();
    }
    public String getAllRecords() {
        StringBuilder records = new StringBuilder();
        Map<String, ?> map = cache.getAll();
        Set<? extends String> set = map.keySet();
        // Keys come out in map iteration order; keys a and b give 'a','b' once the trailing comma
        // is cut below, and no keys give "".
        for (String key : set) {
            records.append("'");
            records.append( key);
            records.append("'");
            records.append(",");
        }
        if (records.toString().endsWith(",")) {
            return records.toString().substring(0, records.toString().length() - 1);
        } else {
            return "";
        }
    }

    public void clear(){
        SharedPreferences.Editor editor = cache.edit();
        editor.clear();
        editor.commit();
    }
}
