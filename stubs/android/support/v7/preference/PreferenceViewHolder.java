package android.support.v7.preference;

import android.view.View;

/**
 * Stand-in for the support library's PreferenceViewHolder, which no reachable registry serves:
 * the view a preference is bound to.
 */
public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * Unlike the support library, nothing is cached.
     */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
