package app.network;

import com.telnelix.mobiqos.application.AppMobiQoS;

import h.c0;
import h.e0;
import h.z;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    private static z createAuthInterceptor() {
        // Every request except the login-check URL gets "Bearer " plus the device id. The URL
        // match is exact, so a query string or trailing slash counts as a different URL.
        return chain -> {
            e0 request = chain.b();
            e0.a_2 builder = request.i();
            builder.g("Content-Type", "application/json");
            builder.i(request.h(), request.a());
            if (!request.j().toString().equals("https://api.example/api/login/check-login")) {
                String deviceId = AppMobiQoS.getInstance().getDeviceId();
                builder.a("Authorization", "Bearer " + deviceId);
            }
            return chain.a(builder.b());
        };
    }

    public static c0 createClient() {
        // The same 60-second value is passed to each of the three builder settings.
        return buildClient(60L, TimeUnit.SECONDS);
    }

    private static c0 buildClient(Long timeout, TimeUnit unit) {
        c0.a_2 builder = new c0().C();
        builder.d(timeout, unit);
        builder.I(timeout, unit);
        builder.J(timeout, unit);
        builder.a(createAuthInterceptor());

        return builder.b();
    }

}
