// Stand-in for com.javalong.rr.lib.RequestBodyWithProgress (javalong "rr" Retrofit helper library):
// an OkHttp RequestBody that writes another body and reports the bytes written to an IProgressListener.
package com.javalong.rr.lib;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestBodyWithProgress extends RequestBody {
    private final RequestBody delegate;
    private final IProgressListener listener;

    public RequestBodyWithProgress(RequestBody delegate, IProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long max = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (listener != null) {
                    listener.onProgressUpdated(written, max);
                }
            }
        });
        delegate.writeTo(counting);
        counting.flush();
    }
}
