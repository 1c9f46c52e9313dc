/*
 * Stand-in for the Baidu LBS cloud search SDK (com.baidu.mapapi.cloud): the app implements the
 * listener but never starts a cloud search, so only the types are here.
 */
package com.baidu.mapapi.cloud;

public interface CloudListener {

    void onGetSearchResult(CloudSearchResult result, int error);

    void onGetDetailSearchResult(DetailSearchResult result, int error);
}
