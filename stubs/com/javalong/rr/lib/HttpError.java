// Stand-in for com.javalong.rr.lib.HttpError (javalong "rr" Retrofit helper library): the one error type
// RetrofitHelper's Observables fail with - an envelope with success=false, an HTTP error status, or an I/O failure.
package com.javalong.rr.lib;

public class HttpError extends RuntimeException {
    private final ResponseMessageBean response;

    public HttpError(ResponseMessageBean response, Throwable cause) {
        super(response.getMessage(), cause);
        this.response = response;
    }

    public HttpError(int errorCode, String message) {
        this(new ResponseMessageBean(errorCode, message), null);
    }

    public ResponseMessageBean getResponse() {
        return response;
    }

    @Override
    public String getMessage() {
        return response.getMessage();
    }
}
