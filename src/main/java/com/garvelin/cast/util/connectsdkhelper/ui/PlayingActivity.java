/*
 * The player screen of the media on the device (issue [screens] builds it from its pieces in ui/):
 * here it shows the title of the session's media.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

public class PlayingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(CastSessionManager.getInstance(null).getMediaTitle());
        setContentView(title);
    }
}
