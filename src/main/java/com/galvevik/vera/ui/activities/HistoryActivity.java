package com.galvevik.vera.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galvevik.vera.R;

/**
 * The call history. It opens on the page that the "initPage" extra names: 0 missed calls,
 * 1 voicemails.
 */
public class HistoryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setText(getIntent().getIntExtra("initPage", 0) == 1 ? R.string.history_page_voicemails : R.string.history_page_missed_calls);
        setContentView(page);
    }
}
