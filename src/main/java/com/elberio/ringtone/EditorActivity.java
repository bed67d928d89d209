package com.elberio.ringtone;

import android.support.v7.app.AppCompatActivity;

public class EditorActivity extends AppCompatActivity {
}
