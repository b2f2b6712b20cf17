// Stand-in for com.javalong.rr.lib.TWInterceptor (javalong "rr" Retrofit helper library): an OkHttp interceptor
// whose subclasses add request headers (createRequestHeader) and rewrite the request (dealRequestData).
// Add one to RetrofitHelper with addInterceptor(...) or init(context, baseUrl, debug, interceptors...).
package com.javalong.rr.lib;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TWInterceptor implements Interceptor {

    /** Adds headers to the request being built; the default adds none. */
    public Request.Builder createRequestHeader(Request.Builder builder) {
        return builder;
    }

    /** Rewrites the request (after the headers were added); the default leaves it as it is. */
    public Request dealRequestData(Request request) {
        return request;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = createRequestHeader(chain.request().newBuilder()).build();
        return chain.proceed(dealRequestData(request));
    }
}
