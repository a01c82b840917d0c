// Stand-in for Fast Android Networking's Rx2ANRequest (com.amitshekhar.android:rx2-android-networking, not
// served): an ANRequest whose reply can be had as an RxJava 2 Observable. The call runs when the Observable
// is subscribed, on the subscribing thread, and the reply is parsed with Gson; an HTTP error reply or a failed
// call is emitted as an ANError. Disposing cancels the call.
package com.rx2androidnetworking;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.internal.InternalNetworking;
import com.google.gson.Gson;

import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.Response;

public class Rx2ANRequest extends ANRequest {

    public Rx2ANRequest(PostRequestBuilder builder) {
        super(builder);
    }

    public Rx2ANRequest(DownloadBuilder builder) {
        super(builder);
    }

    public Rx2ANRequest(MultiPartBuilder builder) {
        super(builder);
    }

    public <T> Observable<T> getObjectObservable(final Class<T> objectClass) {
        return Observable.create(emitter -> {
            Call call = InternalNetworking.getClient().newCall(buildOkHttpRequest());
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                String reply = response.body().string();
                if (!response.isSuccessful()) {
                    emitter.tryOnError(new ANError(response.code(), reply));
                    return;
                }
                T result = new Gson().fromJson(reply, objectClass);
                if (result == null) {
                    emitter.tryOnError(new ANError("parseError", new IOException("Empty reply")));
                    return;
                }
                emitter.onNext(result);
                emitter.onComplete();
            } catch (IOException e) {
                emitter.tryOnError(new ANError("connectionError", e));
            }
        });
    }

    public static class PostRequestBuilder extends ANRequest.PostRequestBuilder<PostRequestBuilder> {

        public PostRequestBuilder(String url) {
            super(url);
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(this);
        }
    }

    public static class DownloadBuilder extends ANRequest.DownloadBuilder<DownloadBuilder> {

        public DownloadBuilder(String url, String dirPath, String fileName) {
            super(url, dirPath, fileName);
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(this);
        }
    }

    public static class MultiPartBuilder extends ANRequest.MultiPartBuilder<MultiPartBuilder> {

        public MultiPartBuilder(String url) {
            super(url);
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(this);
        }
    }
}
