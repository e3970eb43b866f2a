/*
 * Base for adapter rows: it holds an id, an arbitrary extra and an enabled flag, while subclasses
 * supply the layout to inflate and the code that fills it.
 */
package com.rensato;

import android.view.View;

public abstract class ListViewItemBase {
    public int mId;
    public Object mExtra;
    public boolean mEnabled;

    abstract public int getLayoutId();

    abstract public void onPrepareView(View view);

    ListViewItemBase(int id, boolean enabled, Object extra) {
        mId = id;
        mEnabled = enabled;
        mExtra = extra;
    }
}
