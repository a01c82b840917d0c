/*
 * Bundles three executors: a single-threaded one for disk work, so its tasks run one at a time in
 * submission order, a fixed pool of three threads for network work, and one that posts tasks to
 * the main thread.
 */
package c.g.a.prefs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    private final Executor networkExecutor;
    private final Executor  diskExecutor;
    private final Executor  mainExecutor;

    public ExecutorHolder() {
        // Arguments go in disk, network, main order, matching the private constructor.
        this(
                Executors.newSingleThreadExecutor(),
                Executors.newFixedThreadPool(3),
                new MainThreadExecutor()
        );
    }

    private ExecutorHolder(Executor diskExecutor, Executor networkExecutor, Executor mainExecutor) {
        this.diskExecutor = diskExecutor;
        this.networkExecutor = networkExecutor;
        this.mainExecutor = mainExecutor;
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }


    public Executor getMainExecutor() {
        return mainExecutor;
    }


    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    public interface Callback {
        void onResult(Object result);
    }

    private static class MainThreadExecutor implements Executor {

        /**
         * The Handler is bound to the main looper, so posted commands run on the main thread
         * whatever thread calls execute.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

}
