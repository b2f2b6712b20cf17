// Stand-in for com.javalong.rr.api.RetrofitHelper (javalong "rr" Retrofit helper library), written from its callers:
// one Retrofit 2 (OkHttp 3) instance on a base URL set by init(), handing out API interfaces whose
// io.reactivex.Observable<T> methods
//  - unwrap the server envelope {"success", "code", "msg", "data"}: success -> data as T (String: the data's JSON
//    text, or the string itself when data is a string; fastjson JSONObject/JSONArray; Integer and other beans via
//    Gson; a null data gives the empty value of T), success=false -> HttpError(code, msg); an answer that is not an
//    envelope is taken whole as the data; T = okhttp3.ResponseBody gets the raw body;
//  - fail with HttpError also on an HTTP error status (errorCode = status) and on I/O errors (errorCode = -1);
//  - run on Schedulers.io() and deliver on the Android main thread.
package com.javalong.rr.api;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.gson.Gson;
import com.javalong.rr.lib.HttpError;
import com.javalong.rr.lib.ResponseMessageBean;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {
    private static final String TAG = "RetrofitHelper";

    private static final RetrofitHelper instance = new RetrofitHelper();

    public static RetrofitHelper getInstance() {
        return instance;
    }

    private final List<Interceptor> interceptors = new ArrayList<>();
    private final Map<Class<?>, Object> apis = new HashMap<>();
    private final Gson gson = new Gson();
    private String baseUrl;
    private boolean debug;
    private Retrofit retrofit;

    private RetrofitHelper() {
    }

    /**
     * Sets (or switches) the base URL; a "/" is added when it lacks one. The interceptors given before stay.
     * API interfaces handed out before keep the old base URL; getApi() after this uses the new one.
     */
    public synchronized void init(Context context, String baseUrl, boolean debug) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.debug = debug;
        rebuild();
    }

    /** As init(context, baseUrl, debug), with these interceptors (in this order) in place of any added before. */
    public synchronized void init(Context context, String baseUrl, boolean debug, Interceptor... interceptors) {
        this.interceptors.clear();
        for (Interceptor interceptor : interceptors) {
            this.interceptors.add(interceptor);
        }
        init(context, baseUrl, debug);
    }

    /** Creates the API now (getApi would create it on first use too). */
    public synchronized void registerApi(Class<?> api) {
        getApi(api);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getApi(Class<T> api) {
        if (retrofit == null) {
            throw new IllegalStateException("RetrofitHelper.init(context, baseUrl, debug) was not called");
        }
        Object service = apis.get(api);
        if (service == null) {
            service = retrofit.create(api);
            apis.put(api, service);
        }
        return (T) service;
    }

    private void rebuild() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) {
            client.addInterceptor(interceptor);
        }
        if (debug) {
            client.addInterceptor(new LogInterceptor());
        }
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                .addCallAdapterFactory(new EnvelopeCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apis.clear();
    }

    // ---- Observable<T> over Observable<ResponseBody> from the RxJava2 adapter ----

    private interface RawBody {
        Observable<ResponseBody> body();
    }

    private static final Type OBSERVABLE_OF_BODY;

    static {
        try {
            OBSERVABLE_OF_BODY = RawBody.class.getMethod("body").getGenericReturnType();
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    private final class EnvelopeCallAdapterFactory extends CallAdapter.Factory {
        private final RxJava2CallAdapterFactory rx = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) != Observable.class || !(returnType instanceof ParameterizedType)) {
                return null;
            }
            final Type dataType = getParameterUpperBound(0, (ParameterizedType) returnType);
            @SuppressWarnings("unchecked")
            final CallAdapter<ResponseBody, Observable<ResponseBody>> raw =
                    (CallAdapter<ResponseBody, Observable<ResponseBody>>) rx.get(OBSERVABLE_OF_BODY, annotations, retrofit);
            return new CallAdapter<ResponseBody, Observable<Object>>() {
                @Override
                public Type responseType() {
                    return ResponseBody.class;
                }

                @Override
                public Observable<Object> adapt(retrofit2.Call<ResponseBody> call) {
                    return raw.adapt(call)
                            .map(body -> toData(body, dataType))
                            .onErrorResumeNext((Throwable e) -> Observable.error(toHttpError(e)))
                            .observeOn(AndroidSchedulers.mainThread());
                }
            };
        }
    }

    private Object toData(ResponseBody body, Type type) throws IOException {
        if (getRaw(type) == ResponseBody.class) {
            return body;
        }
        String text;
        try {
            text = body.string();
        } finally {
            body.close();
        }
        Object parsed = parse(text);
        Object data = parsed;
        if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("success")) {
            JSONObject envelope = (JSONObject) parsed;
            if (!envelope.getBooleanValue("success")) {
                throw new HttpError(envelope.getIntValue("code"), envelope.getString("msg"));
            }
            data = envelope.get("data");
        }
        return convert(data, type);
    }

    private static Object parse(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            return JSON.parse(trimmed, Feature.OrderedField);
        } catch (RuntimeException notJson) {
            return text;
        }
    }

    private Object convert(Object data, Type type) {
        Class<?> raw = getRaw(type);
        if (raw == String.class || raw == CharSequence.class) {
            if (data == null) return "";
            return data instanceof String ? data : JSON.toJSONString(data);
        }
        if (data instanceof String && raw != Object.class) {
            String text = ((String) data).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                data = parse(text);
            }
        }
        if (raw == JSONObject.class || raw == JSON.class) {
            return data == null ? new JSONObject(true) : data instanceof JSONObject ? data : JSON.toJSON(data);
        }
        if (raw == JSONArray.class) {
            return data == null ? new JSONArray() : data instanceof JSONArray ? data : JSON.toJSON(data);
        }
        if (data == null) {
            return empty(raw, type);
        }
        if (raw == Object.class) {
            return data;
        }
        return gson.fromJson(JSON.toJSONString(data), type);
    }

    private Object empty(Class<?> raw, Type type) {
        if (raw == Object.class || raw == Map.class) return new JSONObject(true);
        if (raw == HashMap.class || raw == LinkedHashMap.class) return new LinkedHashMap<>();
        if (raw == Integer.class || raw == int.class) return 0;
        if (raw == Long.class || raw == long.class) return 0L;
        if (raw == Double.class || raw == double.class || raw == Number.class) return 0.0;
        if (raw == Float.class || raw == float.class) return 0f;
        if (raw == Short.class || raw == short.class) return (short) 0;
        if (raw == Byte.class || raw == byte.class) return (byte) 0;
        if (raw == Boolean.class || raw == boolean.class) return false;
        if (raw == BigDecimal.class) return BigDecimal.ZERO;
        if (raw.isAssignableFrom(ArrayList.class) || raw == Collection.class || raw == Iterable.class) {
            return new ArrayList<>();
        }
        if (raw == Set.class) return new java.util.LinkedHashSet<>();
        if (raw.isArray()) return java.lang.reflect.Array.newInstance(raw.getComponentType(), 0);
        return gson.fromJson("{}", type);
    }

    private static HttpError toHttpError(Throwable e) {
        if (e instanceof HttpError) {
            return (HttpError) e;
        }
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            String message = http.message();
            int code = http.code();
            try {
                retrofit2.Response<?> response = http.response();
                ResponseBody errorBody = response == null ? null : response.errorBody();
                if (errorBody != null) {
                    Object parsed = parse(errorBody.string());
                    if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("msg")) {
                        message = ((JSONObject) parsed).getString("msg");
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // keep the status line
            }
            return new HttpError(new ResponseMessageBean(code, message), e);
        }
        if (e instanceof IOException) {
            return new HttpError(new ResponseMessageBean(-1, e.getMessage() == null ? e.toString() : e.getMessage()), e);
        }
        return new HttpError(new ResponseMessageBean(-2, e.getMessage() == null ? e.toString() : e.getMessage()), e);
    }

    private static Class<?> getRaw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return getRaw(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType) {
            return java.lang.reflect.Array.newInstance(getRaw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) return getRaw(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return Object.class;
        return Object.class;
    }

    /** Logs each call and its answer when init(..., debug = true). */
    private static final class LogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Log.d(TAG, "--> " + request.method() + " " + request.url());
            Response response = chain.proceed(request);
            Log.d(TAG, "<-- " + response.code() + " " + request.url() + " " + response.peekBody(64 * 1024).string());
            return response;
        }
    }
}
