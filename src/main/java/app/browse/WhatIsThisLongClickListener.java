package app.browse;

import android.view.View;

import com.zendevik.remotehmi.WhatisthisActivity;

public final class WhatIsThisLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        // Consumes every long click, so no normal click follows it.
        int defaultValue = WhatisthisActivity.DEFAULT_VALUE;
        return true;
    }
}
