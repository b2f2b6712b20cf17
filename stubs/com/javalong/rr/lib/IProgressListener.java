// Stand-in for com.javalong.rr.lib.IProgressListener (javalong "rr" Retrofit helper library):
// told how many bytes of a request body have been written.
package com.javalong.rr.lib;

public interface IProgressListener {
    void onProgressUpdated(long progress, long max);
}
