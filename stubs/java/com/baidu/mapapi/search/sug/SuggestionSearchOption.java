/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), whose answers come from Baidu's
 * servers: a small working replacement that searches the POI data file stubs/resources/baidu_pois.txt
 * and answers on the main looper.
 */
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {

    String mKeyword;
    String mCity;

    public SuggestionSearchOption keyword(String keyword) {
        mKeyword = keyword;
        return this;
    }

    public SuggestionSearchOption city(String city) {
        mCity = city;
        return this;
    }
}
