package com.telnelix.mobiqos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telnelix.mobiqos.activity.MainActivity;
import com.telnelix.mobiqos.activity.map.TrackMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void rightPasswordOpensMainWithDrawer() throws Exception {
        MainActivity main = AppDriver.loginToMain("admin", "admin123").get();
        TextView fullName = main.findViewById(R.id.txtNavHeader_Fullname);
        assertEquals("Nguyễn Văn An", fullName.getText().toString());
    }
}
