package app.network;

import com.telnelix.mobiqos.application.AppMobiQoS;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    private static Interceptor createAuthInterceptor() {
        // Every request except the login-check URL gets "Bearer " plus the user's token. The URL
        // match is exact, so a query string or trailing slash counts as a different URL.
        return chain -> {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            builder.header("Content-Type", "application/json");
            builder.method(request.method(), request.body());
            if (!request.url().toString().equals(System.getProperty("mobiqos.api", "https://api.example") + "/api/login/check-login")) {
                String token = AppMobiQoS.getInstance().getUserToken();
                builder.addHeader("Authorization", "Bearer " + token);
            }
            return chain.proceed(builder.build());
        };
    }

    public static OkHttpClient createClient() {
        // The same 60-second value is passed to each of the three builder settings.
        return buildClient(60L, TimeUnit.SECONDS);
    }

    private static OkHttpClient buildClient(Long timeout, TimeUnit unit) {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(timeout, unit);
        builder.readTimeout(timeout, unit);
        builder.writeTimeout(timeout, unit);
        builder.addInterceptor(createAuthInterceptor());

        return builder.build();
    }

}
