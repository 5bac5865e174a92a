package plus.sbs.NSTel;

import android.support.v7.app.AppCompatActivity;

/** The home screen. Its content lies outside this repository. */
public class SecondActivity extends AppCompatActivity {
}
