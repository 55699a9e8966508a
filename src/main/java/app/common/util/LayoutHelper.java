package app.common.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class LayoutHelper {
    /** Inflates the layout with the parent's context. */
    public static View inflate(ViewGroup parent, int layout, ViewGroup root, boolean attach) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }
}
