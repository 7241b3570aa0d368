/*
 * Consumes every long click by returning true and does nothing else.
 */
package app.browse;

import android.view.View;

public final class WhatIsThisLongClickListener implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View view) {
        return true;
    }
}
