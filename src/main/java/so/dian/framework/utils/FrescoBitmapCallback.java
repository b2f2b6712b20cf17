/*
 * Reports the outcome of an image request for a Uri: a T result, a Throwable, or cancellation.
 */
package so.dian.framework.utils;

import android.net.Uri;

/**
 * 
 * @desc: fresco 复制图片到内存用回调
 */
public interface FrescoBitmapCallback<T> {

    public void onSuccess(Uri uri, T bitmap);

    public void onFailure(Uri uri, Throwable throwable);

    public void onCancel(Uri uri);


}
