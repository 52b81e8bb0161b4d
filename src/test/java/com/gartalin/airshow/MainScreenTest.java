package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsHomeScreen() {
        assertTrue(AirShowService.initialized);
        TextView network = activity.findViewById(R.id.main_info_network);
        assertTrue(network.getText().length() > 0);
    }
}
