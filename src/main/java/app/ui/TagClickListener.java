/*
 * Handles taps on recent-search tags in SearchFragment. Kind 0 reruns a stored query; any other
 * kind deletes that entry from RecentItemStore. Both reload recentNames from the store after
 * writing so the fragment's copy matches what was saved.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

public final class TagClickListener implements View.OnClickListener {
    public final int kind;
    public final SearchFragment owner;
    public final String value;
    public TagClickListener(SearchFragment owner, String value, int kind){this.kind=kind;this.owner=owner;this.value=value;}
    @Override public final void onClick(View ignored) {
                SearchFragment f = owner;
                RecentItemStore store = f.recents;
                switch (kind) {
                    case 0: {
                        // Without the store or the input there is nowhere to record or show the
                        // query, so the tap is ignored.
                        if (store == null || f.queryInput == null) return;
                        String value = this.value;
                        // The query is recorded before searching, so it is in the reloaded list.
                        store.addQuery(value);
                        f.recentNames = store.load();
                        f.queryInput.setText(value);
                        // Moves the cursor to the end of the restored text before retrying the
                        // search.
                        f.queryInput.setSelection(f.queryInput.length());
                        f.retrySearch();
                        return;
                    }
                    default: {
                        if (store == null) return;
                        // Every stored entry equal to the sanitized value ignoring case is
                        // dropped, so duplicates that differ only in case all go. When sanitize
                        // returns null, nothing is saved but the list is still reloaded.
                        String normalized = RecentItemStore.sanitize(value);
                        if (normalized != null) {
                            ArrayList<String> kept = new ArrayList<>();
                            for (String name : (java.util.List<String>) store.load()) {
                                if (!normalized.equalsIgnoreCase(name)) {
                                    kept.add(name);
                                }
                            }
                            store.save(kept);
                        }
                        f.recentNames = store.load();
                        // The views are redrawn only while the query is blank, presumably the
                        // state in which recents are displayed.
                        if (f.queryText.trim().isEmpty()) {
                            f.updateViews();
                        }
                        return;
                    }
                }
            }
}
