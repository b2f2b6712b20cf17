// Stand-in for com.zhy.adapter.recyclerview.wrapper.LoadMoreWrapper (hongyangAndroid base-rvadapter library):
// only its OnLoadMoreListener is used (the framework's own LoadMoreAdapter does the wrapping).
package com.zhy.adapter.recyclerview.wrapper;

public class LoadMoreWrapper {

    private LoadMoreWrapper() {
    }

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }
}
