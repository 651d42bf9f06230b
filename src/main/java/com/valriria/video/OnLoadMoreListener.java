/*
 * Callback the feed adapter is given for requesting the next page.
 */
package com.valriria.video;

public interface OnLoadMoreListener {
    void onLoadMore();
}
