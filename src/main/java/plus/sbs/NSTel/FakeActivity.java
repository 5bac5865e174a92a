package plus.sbs.NSTel;

import android.support.v7.app.AppCompatActivity;

/** The screen after a time-out or a block. Its content lies outside this repository. */
public class FakeActivity extends AppCompatActivity {
}
