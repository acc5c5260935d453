package app.chat2;

import app.session.SessionTask;

/**
 * One unified search request of a SearchSession (GET /app/sdk/search): the query (payload), the
 * session generation it answers (requestKey), the auth session it went out with and whether it
 * refreshes results already shown (refresh) or answers a new search. callback hands the reply to
 * the search session (HomeSnapshotStore 25). transport is the socket the client held when the
 * search started.
 */
public final class SearchRequest {
    public final Transport transport;
    public SessionTask session;
    public final SearchSession owner;
    public final long requestKey;
    public final String payload;
    public final boolean refresh;
    public final Delivery callback;
    public Cancellable pending;

    public SearchRequest(Transport transport, SessionTask session, SearchSession owner, long requestKey, String payload,
            boolean refresh) {
        this.transport = transport;
        this.session = session;
        this.owner = owner;
        this.requestKey = requestKey;
        this.payload = payload;
        this.refresh = refresh;
        this.callback = new Delivery(this);
    }

    /** Hands a reply or a failure to the search session, as a refresh or as a first answer. */
    public static final class Delivery {
        public final SearchRequest request;

        public Delivery(SearchRequest request) {
            this.request = request;
        }

        public void onResult(long generation, SearchResults results) {
            if (request.refresh) {
                request.owner.applyResults(generation, results);
            } else {
                request.owner.deliverResults(generation, results);
            }
        }

        public void onFailure(ProtocolException error) {
            if (request.refresh) {
                request.owner.finishFetch(request.requestKey);
            } else {
                request.owner.deliverError(request.requestKey, error);
            }
        }
    }
}
