/*
 * Keeps two lists: allServers holds everything loaded, and servers holds what the adapter shows,
 * rebuilt in place from allServers by the search watcher. ServerListLoader fetches the speed-test
 * or ping server list according to loadKey, 500 ms after the view is created and only while
 * servers is empty. It reports back through onLoaded or onLoadFailed. The chosen server waits in
 * selectedServer until the listener is told. The loader is made in onAttach and cancelled in
 * onDestroy.
 */
package app.ui.serverlist;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.LoadingBaseActivity;
import com.telnelix.mobiqos.data.model.ServerInfo;
import com.telnelix.mobiqos.data.model.ServerListResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists servers, filters them by name as the user types, and loads the list the first
 * time its view is created. A picked server is passed to the listener in onDestroy, and at once
 * when its fast-test icon is tapped.
 */
public class ServerListFragment extends DialogFragment
        implements ServerListAdapter.ServerItemListener, ServerListLoader.LoadCallback {
    /**
     * "KEY_LOAD_SERVER_SPEED_TEST" loads speed-test servers and "KEY_LOAD_SERVER_PING" loads ping
     * servers; any other value loads nothing. It must not be null when the delayed load runs.
     */
    public String loadKey = null;
    private ServerListLoader loader = null;
    private ServerInfo selectedServer = null;
    private ServerPickListener listener;

    private RecyclerView recyclerView = null;
    private ServerListAdapter adapter = null;
    /**
     * This is the same list object the adapter was built with, so it is only cleared and refilled,
     * never replaced.
     */
    private List<ServerInfo> servers = new ArrayList<>();
    /**
     * The source the filter copies from; only onLoaded adds to it.
     */
    private List<ServerInfo> allServers = new ArrayList<>();

    public static ServerListFragment newInstance(String loadKey, ServerPickListener listener) {
        ServerListFragment fragment = new ServerListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_LOAD", loadKey);
        fragment.setArguments(bundle);

        // The listener is set on the instance directly; it is not stored in the arguments bundle,
        // so a fragment the system re-creates has none and onCreate closes it.
        fragment.listener = listener;
        return fragment;
    }

    private void setupAdapter() {
        adapter = new ServerListAdapter(this.servers);
        recyclerView.setAdapter(adapter);
        // The fragment is its own item listener, so row, favourite and fast-test taps all come
        // back here.
        adapter.listener = this;
    }

    private void prepareView() {

    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this.requireContext()));
    }

    /**
     * The activity must be a LoadingBaseActivity for this cast; the list is left as it was.
     */
    @Override
    public void onLoadFailed() {
        ((LoadingBaseActivity)getActivity()).hideLoading();
    }

    @Override
    public void onLoaded(ServerListResponse response) {
        // New servers are appended to the shown list first, and allServers is then filled from it,
        // so an empty filter starts out showing the same items.
        this.servers.addAll(response.getData());
        adapter.notifyDataSetChanged();
        this.allServers.addAll(this.servers);
    }

    @Override
    public void onFavouriteClicked(int position) {
        System.out.println("ListServerFragment.onIconFavouriteClicked");
    }


    @Override
    public void onItemClick(int position) {
        System.out.println("ListServerFragment.onItemClicked");
        // A row tap only stores the server and closes; the listener receives it in onDestroy.
        selectedServer = servers.get(position);
        dismiss();
    }

    @Override
    public void onFastSpeedTestClicked(int position) {
        System.out.println("ListServerFragment.onFastSpeedTest");
        // The pick is handed on before the test is asked for, so the test runs on this server.
        selectedServer = servers.get(position);
        if (selectedServer != null) {
            // selectedServer stays set, so onDestroy calls onServerPicked a second time with the
            // same server after the dialog is dismissed.
            listener.onServerPicked(selectedServer);
            listener.onSpeedTestRequested();
        }
        dismiss();
    }

    public interface ServerPickListener {
        void onServerPicked(ServerInfo server);
        void onSpeedTestRequested();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.e("ListServerDialog", "onAttach");
        this.loader = new ServerListLoader(requireContext(), this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.loadKey = getArguments().getString("KEY_LOAD");
        }
        if (listener == null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_server, container, true);
        // No title, and neither the back key nor a tap outside cancels it, so the dialog closes
        // only through the close icon, a row tap or the fast-test icon.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing with the close icon leaves selectedServer null, so nothing is reported.
        if (selectedServer != null) {
            listener.onServerPicked(selectedServer);
        }
        if (loader != null) {
            // Cancelling the loader disposes its request, so a late reply does not reach onLoaded
            // after the dialog is gone.
            loader.cancel();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View icoClose = view.findViewById(R.id.ico_close);
        this.recyclerView = view.findViewById(R.id.rv_server);

        this.setupRecyclerView();
        this.prepareView();
        this.setupAdapter();

        icoClose.setOnClickListener((v) -> dismiss());

        TextWatcher textEditWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty query restores the full list. Otherwise the name and query are both
                // lowercased with the default locale and matched as a substring: "ser" keeps a
                // server named "My Server".
                String searchString = editable.toString();
                servers.clear();

                if (searchString.isEmpty()) {
                    servers.addAll(allServers);
                }
                else {
                    searchString = searchString.toLowerCase();

                    for (int i = 0; i < allServers.size(); i++) {
                        String name = allServers.get(i).getName().toLowerCase();
                        if (name.contains(searchString)) {
                            servers.add(allServers.get(i));
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }
        };

        EditText edtSearchServer = view.findViewById(R.id.edt_name_server);
        edtSearchServer.addTextChangedListener(textEditWatcher);

        // The load runs only while the list is empty, so creating the view again after a
        // successful load does not fetch a second time.
        if (servers.isEmpty()) {
            // Handler() with no Looper binds to the current thread's looper, so run executes back
            // on the thread that created the view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog may have been closed during the delay.
                    if (!isAdded()) return;
                    ((LoadingBaseActivity)getActivity()).showLoading(null);

                    // loadKey is compared as a receiver, so a null key throws NullPointerException
                    // here.
                    if (loadKey.equals("KEY_LOAD_SERVER_SPEED_TEST")) {
                        loader.loadServers(false);
                    }
                    else if (loadKey.equals("KEY_LOAD_SERVER_PING")) {
                        loader.loadServers(true);
                    }
                }
            }, 500);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A full-screen dimmed dialog theme is used in place of the default dialog frame.
        return new Dialog(this.requireContext(), R.style.DialogDimThemeFullScreen);
    }
}
