/*
 * Delivers the outcome of a SearchFragment request back to that fragment. Mode 0 is a search, and
 * any other mode is a lookup that returns a ConfigHolder. A search stops searching and stores
 * either the results or the error before updateViews redraws. A lookup clears avatarsLoading, then
 * opens a UserProfileFragment in the fragment's own container, or shows a toast when there is no
 * usable container id. When the holder carries no profile, it shows an error dialog instead.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.chat2.ConfigHolder;
import app.chat2.ConversationProfile;
import app.chat2.ErrorCode;
import app.chat2.ProtocolException;
import app.chat2.ResultCallback3;
import app.chat2.SearchResults;

public final class RequestCallback implements ResultCallback3 {

    public final int mode;
    public final SearchFragment owner;
    public final long requestId;
    public final String query;

    public RequestCallback(SearchFragment owner, long requestId, String query, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.requestId = requestId;
        this.query = query;
    }

    @Override
    public final void onFailure(ProtocolException failure) {
        // Results of a superseded request or query are ignored
        switch (mode) {
            case 0: {
                SearchFragment fragment = owner;
                // Example: a search sent as request 3 for "cat" is dropped if searchSeq has since
                // become 4, or if queryText now trims to "cats". "cat " still matches, because
                // only the current text is trimmed.
                if (requestId == fragment.searchSeq) {
                    String current = fragment.queryText.trim();
                    if (query.equals(current)) {
                        fragment.searching = false;
                        fragment.results = null;
                        fragment.error = failure;
                        fragment.updateViews();
                    }
                }
                break;
            }
            default: {
                SearchFragment fragment = owner;
                if (requestId == fragment.requestSeq) {
                    String current = fragment.queryText.trim();
                    if (query.equals(current)) {
                        fragment.avatarsLoading = false;
                        fragment.updateHint();
                        // On cancellation the loading state is still cleared, but no dialog
                        // appears.
                        if (failure.code != ErrorCode.CANCELLED) {
                            fragment.showErrorDialog(SearchFragment.errorMessage(failure));
                        }
                    }
                }
            }
        }

    }

    @Override
    public final void onResult(Object result) {
        switch (mode) {
            case 0: {
                SearchResults results = (SearchResults) result;
                SearchFragment fragment = owner;
                if (requestId == fragment.searchSeq) {
                    String current = fragment.queryText.trim();
                    if (query.equals(current)) {
                        fragment.searching = false;
                        fragment.error = null;
                        // Setting error to null alongside the new results keeps an earlier failure
                        // from showing over fresh results.
                        fragment.results = results;
                        fragment.updateViews();
                    }
                }
                break;
            }
            default: {
                ConfigHolder holder = (ConfigHolder) result;
                SearchFragment fragment = owner;
                if (requestId == fragment.requestSeq) {
                    String current = fragment.queryText.trim();
                    if (query.equals(current)) {
                        fragment.avatarsLoading = false;
                        fragment.updateHint();
                        ConversationProfile profile = holder.config;
                        if (profile != null) {
                            int containerId = fragment.getId();
                            // An id of -1 or 0 is treated as having no container to replace, so a
                            // toast is shown instead.
                            if (containerId != -1 && containerId != 0) {
                                // Replaces this fragment in its container with the profile page,
                                // using the tag "popo-profile".
                                ViewUtils.replaceFragment(fragment.getParentFragmentManager(), containerId, UserProfileFragment.ofProfile(1, profile), "popo-profile", false);
                                return;
                            }

                            Context context = fragment.getContext();
                            if (context != null) {
                                Toast.makeText(context, 2131820842, 0).show();
                                return;
                            }

                            return;
                        }

                        // A lookup that succeeds but carries no profile ends in an error dialog.
                        fragment.showErrorDialog(2131821259);
                    }
                }
            }
        }

    }
}
