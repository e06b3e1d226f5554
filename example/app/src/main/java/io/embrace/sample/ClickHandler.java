package io.embrace.sample;

import android.view.View;

/** A click listener: its onClick is instrumented. */
public class ClickHandler implements View.OnClickListener {
    private int clicks;

    @Override
    public void onClick(View v) {
        clicks++;
    }
}
