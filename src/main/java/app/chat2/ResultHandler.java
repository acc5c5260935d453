/*
 * Delivers search results to a ForwardSession when kind is 0, or to a SearchFragment for any other
 * kind, depending on what payload holds.
 */
package app.chat2;

import app.ui.SearchFragment;

public final class ResultHandler {
    public final int kind;
    public final Object payload;

    public ResultHandler(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public final void dispatch(SearchResults searchResults) {
        switch (kind) {
            case 0:
                ForwardSession forwardSession = (ForwardSession) payload;
                // The snapshot is built outside the lock. The lock only guards storing it and
                // bumping generation, so each update gets its own number, and a closed session
                // drops the update.
                ConversationSnapshot2 conversations =
                        ConversationSnapshot2.build(searchResults, forwardSession.sourceConversationId);
                long versionNumber = 0L;
                synchronized (forwardSession.lock) {
                    if (!forwardSession.open) return;
                    forwardSession.activeRequest = conversations;
                    versionNumber = ++forwardSession.generation;
                }
                forwardSession.dispatchUpdate(versionNumber, conversations);
                return;
            default:
                SearchFragment searchFragment = (SearchFragment) payload;
                String queryText = searchResults.query;
                String currentQuery = searchFragment.queryText.trim();
                // Results for an older query are dropped. The comparison uses the trimmed text, so
                // results for 'cat' still apply when the field reads 'cat '.
                if (!queryText.equals(currentQuery)) return;
                searchFragment.searching = false;
                searchFragment.suggestionsLoading = false;
                searchFragment.error = null;
                searchFragment.results = searchResults;
                searchFragment.updateViews();
        }
    }
}
