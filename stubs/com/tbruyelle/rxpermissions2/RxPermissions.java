// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions library): request(permissions...) emits
// once whether all of them are granted. Already granted (ContextCompat.checkSelfPermission) -> true at once.
// Otherwise Android is asked (ActivityCompat / support Fragment requestPermissions) and the answer Android delivers
// to onRequestPermissionsResult is emitted (true only if every one was granted). An Activity that is no
// FragmentActivity cannot deliver the answer here: the request is made and false is emitted.
// Under Robolectric: grant beforehand with ShadowApplication.grantPermissions(...), or answer the recorded request
// with activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, ...).
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RxPermissions {
    private static final String TAG = "RxPermissionsStandIn";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                boolean all = true;
                for (String permission : permissions) {
                    all &= isGranted(permission);
                }
                if (all) {
                    emitter.onNext(true);
                    emitter.onComplete();
                } else if (activity instanceof FragmentActivity) {
                    FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
                    RequestFragment fragment = new RequestFragment();
                    fragment.emitter = emitter;
                    fragments.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
                    fragment.requestPermissions(permissions, REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            }
        });
        // fragments and the permission dialog need the main thread
        return Looper.myLooper() == Looper.getMainLooper() ? observable : observable.subscribeOn(AndroidSchedulers.mainThread());
    }

    /** Receives Android's answer to one request, emits it and goes away. */
    public static class RequestFragment extends Fragment {
        ObservableEmitter<Boolean> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean all = grantResults.length > 0;
            for (int result : grantResults) {
                all &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (emitter != null) {
                emitter.onNext(all);
                emitter.onComplete();
                emitter = null;
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
