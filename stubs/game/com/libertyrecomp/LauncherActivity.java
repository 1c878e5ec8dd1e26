// Stand-in for the game's own activity (another program, not part of this app).
// MainActivity starts it once the data files are in place; it only says so on screen.
package com.libertyrecomp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Game stand-in");
        setContentView(text);
    }
}
