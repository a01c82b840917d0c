/*
 * Shows the sign-in screen: on creation it prepares a local database from assets, shows the app
 * version, asks for location, phone-state and storage permissions, and refills the form from the
 * saved session. A valid form or a saved password sends the credentials as JSON to the login
 * endpoint through RestClient. The reply is parsed on the UI thread and stored as a UserProfile in
 * UserSessionManager, and MainActivity then replaces this screen. The progress dialog is shared:
 * login shows it, and each error path, plus onDestroy, dismisses it.
 */
package com.telnelix.mobiqos.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.ApiResponse;
import app.model.UserProfile;
import app.util.CellDataDatabase;
import app.util.DialogUtil;
import app.util.RestClient;
import app.util.UserSessionManager;

import com.telnelix.mobiqos.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    //region ObjectViews
    Button exitButton;
    EditText usernameInput, passwordInput;
    TextView copyrightView;
    CheckBox rememberCheckBox;
    Button loginButton;
    ProgressDialog progressDialog;
    //endregion

    //region Variable
    String username, password;
    /**
     * Log tag taken from the class name, used by most log calls here; the database step and
     * onRequestPermissionsResult use their own tags.
     */
    final String tag = LoginActivity.class.getSimpleName();
    /**
     * Guards the automatic login in onCreate so it is tried at most once per instance.
     */
    boolean autoLoginAttempted = false;
    /**
     * Reference to this activity used as the Context inside the anonymous listeners and callbacks,
     * where this would mean the inner object.
     */
    LoginActivity activity;
    /**
     * Created in onCreate before anything reads it; supplies the saved credentials for auto login
     * and receives the profile after a successful login.
     */
    UserSessionManager sessionManager;
    //endregion

    //region Permission
    private void requestMissingPermissions(String[] permissions) {
        // Collects only permissions not yet granted, so the system prompt covers just the missing
        // ones and is skipped entirely when all are held.
        List<String> missingPermissions = new ArrayList<>();
        for(String permission: permissions) {
            int permissionStatus = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // Request code 10 is the one onRequestPermissionsResult matches; the request is
            // asynchronous and returns before the user answers.
            androidx.core.app.ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), 10);
        }
    }

    private void closeActivity() {
        finish();
    }

    void checkPermissions() {
        String [] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,

                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE,

                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // The checks below run right after the request is sent, so they can only log the state
        // held before the user answers the prompt.
        requestMissingPermissions(permissions);

        // Either fine or coarse location is enough for this log line.
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d(tag, "already has GPS permission OK");
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d(tag, "already has cell permission OK");
        }
    }
    //endregion

    //region Login
    void login(String userName, final String password){
        try {

            // Read before the asynchronous call so the callback uses the checkbox state at the
            // moment of sending, not whatever it is when the reply arrives.
            final boolean isSavePass = rememberCheckBox.isChecked();

            RestClient client = new RestClient();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Username", userName);
            jsonObject.put("Password", password);
            // Shown before the request goes out; each failure branch dismisses it, while on
            // success it stays up until onDestroy runs after MainActivity opens.
            progressDialog.show();
            client.postAsync("/api/login/check-login", "", jsonObject, new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read on OkHttp's callback thread, which is not the main thread,
                    // so only the finished string is handed to the UI thread.
                    final String body = response.body().string();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // A nonzero code is treated as a rejected login, and the server's
                                // message is shown as it arrives.
                                ApiResponse rs = RestClient.parseRestResult(body);

                                if (rs.code != 0) {
                                    progressDialog.dismiss();
                                    DialogUtil.showNoticeDialog(activity, rs.message);
                                    return;
                                }

                                // A missing key, or a payload that is not a JSON object, throws
                                // here and lands in the catch below, so saveUser is reached only
                                // after every field was read.
                                JSONObject jsonUser = ((JSONObject) rs.payload).getJSONObject("User");

                                UserProfile profile = new UserProfile();

                                // The user name comes from the response wrapper rather than from
                                // the User object or the typed input.
                                profile.setUserName(rs.userName);
                                profile.setToken(jsonUser.getString("Token"));
                                profile.setFullName(jsonUser.getString("FullName"));
                                profile.setId(jsonUser.getString("Id"));
                                profile.setEmail(jsonUser.getString("Email"));
                                profile.setPermission(jsonUser.getString("Permissions"));
                                profile.setSavePassword(isSavePass);
                                // With Remember unchecked an empty password is stored, and the
                                // auto-login check in onCreate skips an empty password.
                                profile.setPassword(isSavePass ? password : "");//luu tam vao
                                sessionManager.saveUser(profile);

                                openMainActivity();
                            } catch (Exception ex) {
                                Log.e(tag, ex.toString());
                                progressDialog.dismiss();
                                DialogUtil.showNoticeDialog(activity, "Có lỗi khi truy cập API, vui lòng thử lại sau!");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    Log.e(tag, e.toString());

                    // Network failures also hop to the UI thread before touching the dialog.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogUtil.showNoticeDialog(activity, "Có lỗi khi đăng nhập, vui lòng thử lại sau!");
                        }
                    });
                }
            });
        }catch (Exception ex){
            // Reached if building the JSON body or starting the request throws, before any
            // callback runs.
            Log.e(tag, ex.toString());
            progressDialog.dismiss();
            DialogUtil.showNoticeDialog(activity, "Có lỗi khi đăng nhập, vui lòng thử lại sau!");
        }
    }
    //endregion

    //region Activity override methods

    void openMainActivity() {

        // Posting to the main looper makes the navigation run on the UI thread whichever thread
        // calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 Intent mainActivity = new Intent(activity, MainActivity.class);
                                 mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                 mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 activity.startActivity(mainActivity);
                                 // Finishing right after the start removes the login screen, so
                                 // Back from MainActivity does not return here.
                                 activity.finish();
                             }
                         }
        );
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;

        sessionManager = new UserSessionManager(this);

        exitButton = (Button) findViewById(R.id.cmdLogin_Exit);
        loginButton = (Button) findViewById(R.id.cmdLogin_Login);

        usernameInput = (EditText) findViewById(R.id.txtLogin_User);
        passwordInput = (EditText) findViewById(R.id.txtLogin_Pass);

        copyrightView = (TextView) findViewById(R.id.txtLogin_Copyright);

        rememberCheckBox = (CheckBox) findViewById(R.id.chkLogin_Save);

        //region initData
        try{
            // Failures are only logged, so the login screen still opens if the database copy
            // fails.
            CellDataDatabase.copyDatabaseFromAssets(this);
        }catch (Exception ex){
            Log.e("DBAdapter.Initial", ex.toString());
        }
        //endregion

        //region bind view data
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            // Shows the installed version name in the footer; if the lookup fails the text is left
            // unchanged.
            copyrightView.setText("Phiên bản " + info.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        //endregion

        //region Buttons onClick Listeners
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                username = usernameInput.getText().toString().trim();
                password = passwordInput.getText().toString().trim();

                // Both trimmed fields must be longer than three characters: "abc" is rejected,
                // "abcd" passes.
                if (username.equals("") || password.equals("") || password.length() <= 3 || username.length() <= 3) {
                    DialogUtil.showNoticeDialog(activity, "Bạn chưa nhập đủ thông tin.");
                    return;
                }

                login(username, password);

            }
        });
        //endregion

        //region progressDialog

        progressDialog = new ProgressDialog(activity);
        // The dialog must exist before the auto login below, which calls login and shows it; being
        // non-cancelable, the user cannot dismiss it while a request is running.
        progressDialog.setTitle("Đăng nhập");
        progressDialog.setMessage("Đang tải dữ liệu...");
        progressDialog.setCancelable(false);

        //endregion

        checkPermissions();

        //region Auto Login
        usernameInput.setText(sessionManager.getUserName());

        // Fills the password and checkbox from the session only when the password was saved;
        // otherwise both are cleared.
        if (sessionManager.isSavePass()) {
                passwordInput.setText(sessionManager.getUserPassword());
                rememberCheckBox.setChecked(true);
        }else{
            passwordInput.setText("");
            rememberCheckBox.setChecked(false);
        }

        // Auto login needs a logged-in session and a stored non-null, non-empty password; the flag
        // is set even when the password turns out empty, so no later attempt happens.
        if (!autoLoginAttempted && sessionManager.isLoggedIn() && sessionManager.getUserPassword()!= null) {
            autoLoginAttempted = true;
            if(!sessionManager.getUserPassword().equals(""))
               login(sessionManager.getUserName(), sessionManager.getUserPassword());
        }
        //endregion

    }

    @Override
    protected void onDestroy() {
        // Dismissing before the window goes away avoids leaking the dialog when the activity
        // finishes while it is showing, as after a successful login.
        if (progressDialog!= null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                     String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 10, sent by requestMissingPermissions, is handled; the current
        // permission state is re-read instead of using grantResults, and the result is only
        // logged.
        switch (requestCode) {
            case 10: {
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("onRequestPermissionsResult GPS OK", permissions.toString() + " " + grantResults.toString());
                }

                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("onRequestPermissionsResult cell OK", "ok");
                }
                return;
            }
        }
    }
    //endregion
}
