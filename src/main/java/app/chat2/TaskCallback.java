/*
 * Routes a session result to one of two owners chosen by kind. Kind 0 completes or fails a single
 * auth request. Any other kind settles a ChatClient change batch. For a batch, both outcomes first
 * check under client.lock that this accumulator and revision are still active and the client is in
 * state 6. They then drain every pending list into local copies, clear the active accumulator, and
 * resume or fail each item after the lock is released.
 */
package app.chat2;

import app.request.AuthRequest;
import app.chat.RealtimeProtocol;
import app.session.SessionTask;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Completes an auth request (kind 0) or a pending ChatClient change batch (any other kind) once its session result arrives. */
public final class TaskCallback implements AuthResultCallback {
    public final int kind; public final Object owner, payload;
    public TaskCallback(Object owner,int kind,Object payload){this.kind=kind;this.owner=owner;this.payload=payload;}
    /**
     * compareAndSet on handled lets only the first result complete the request. A Throwable from
     * validation against the current epoch seconds, or from the success completion, completes the
     * request with that error instead.
     */
    @Override public final void onSuccess(SessionTask session){switch(kind){case 0:{AuthRequestManager manager=(AuthRequestManager)owner;AuthRequest request=(AuthRequest)payload;if(((AtomicBoolean)request.handled).compareAndSet(false,true)){try{String requestId=(String)request.requestId;RealtimeProtocol.validateAuthResult(System.currentTimeMillis()/1000L,session,requestId);manager.completeRequest(request,session,null);}catch(Throwable error){manager.completeRequest(request,null,error);}}return;}
        // A stale or duplicate result is dropped unless this batch is still active at its
        // revision, the state is 6 and a session exists.
        default:ChatClient client=(ChatClient)owner;ChangeAccumulator r=(ChangeAccumulator)payload;boolean[] queued=new boolean[1],reconnect={false};ArrayList<PendingOperation> ops;ArrayList<RemovalRecord> removals;ArrayList<app.chat2.SessionTask> searches;ArrayList<PendingSend> sends;ArrayList<OutgoingTask> outgoings;ArrayList<CallRequest> calls;ArrayList<RequestBatch> batches;ArrayList<SearchRequest> callOptions; ArrayList<CallState2> callStates; ArrayList<ConversationRecord> conversations; ArrayList<GroupMemberRecord> members; ArrayList<PendingMessage> drafts; ArrayList<GroupRequest> renders; ArrayList<MessageRecord> records; ArrayList<Subscription> subscriptions; synchronized(client.lock){if(client.activeAccumulator!=r||client.activeRevision!=r.revision||client.state!=6||client.activeSession==null)return;
            // queued is set only for a changed batch with queued tasks. reconnect is set only when
            // a refresh was needed while a full sync was awaited, and that wait is then cleared.
            // Each list is copied and cleared so its items are handled once, outside the lock.
            client.activeSession=session;queued[0]=r.changed&&!client.queuedTasks.isEmpty();reconnect[0]=r.needsRefresh&&client.awaitingFullSync;if(r.needsRefresh)client.awaitingFullSync=false;ops=new ArrayList<>(r.listeners);r.listeners.clear();removals=new ArrayList<>(r.deletions);r.deletions.clear();searches=new ArrayList<>(r.reactions);r.reactions.clear();sends=new ArrayList<>(r.edits);r.edits.clear();outgoings=new ArrayList<>(r.typingIndicators);r.typingIndicators.clear();calls=new ArrayList<>(r.readReceipts);r.readReceipts.clear();batches=new ArrayList<>(r.memberUpdates);r.memberUpdates.clear();callOptions=new ArrayList<>(r.titleChanges);r.titleChanges.clear();callStates=new ArrayList<>(r.avatarChanges);r.avatarChanges.clear();conversations=new ArrayList<>(r.muteChanges);r.muteChanges.clear();members=new ArrayList<>(r.pinChanges);r.pinChanges.clear();drafts=new ArrayList<>(r.draftChanges);r.draftChanges.clear();renders=new ArrayList<>(r.tagChanges);r.tagChanges.clear();records=new ArrayList<>(r.settingChanges);r.settingChanges.clear();subscriptions=new ArrayList<>(r.lifecycleEvents);r.lifecycleEvents.clear();
            // Clearing the active accumulator makes any later result for this batch fail the guard
            // above.
            client.activeAccumulator=null;}
            // The revision is applied before the listener refresh, reconnect notice and every
            // resume below.
            client.applyRevision(r.revision,session);
            if(queued[0])client.refreshListeners(r.revision,session,false);if(reconnect[0])client.notifyReconnect(r.revision,session);
            // Each pending operation is resent as a new operation bound to the new session. It
            // keeps its generation, conversation, update, callback and attempt.
            for(PendingOperation op:ops)client.resendOperation(new PendingOperation(op.generation,session,op.conversationId,op.settingUpdate,op.callback,op.attempt));
            for(RemovalRecord remove:removals)client.completeRemoval(remove,session,true);
            // The remaining lists are resumed in a fixed order, each with the new session.
            for(app.chat2.SessionTask search:searches)client.closeSession(search,session);
            for(PendingSend send:sends)client.finishPendingSend(send,session);
            for(OutgoingTask typing:outgoings)client.finishOutgoingTask(typing,session);
            for(CallRequest call:calls)client.resumeCallRequest(call,session);
            for(RequestBatch batch:batches)client.resumeRequestBatch(batch,session);
            for(SearchRequest call:callOptions)client.completeCallOptions(call,session);
            for(CallState2 call:callStates)client.resumeCallState(call,session);
            for(ConversationRecord group:conversations)client.resumeConversationRecord(group,session);
            for(GroupMemberRecord profile:members)client.resumeGroupMember(profile,session);
            for(PendingMessage draft:drafts)client.resumePendingMessage(draft,session);
            for(GroupRequest render:renders)client.resumeOutgoingMessage(render,session);
            for(MessageRecord record:records)client.resumeMessageRecord(record,session);
            for(Subscription subscription:subscriptions)client.resumeSubscription(subscription,session);}}
    @Override public final void onFailure(Throwable error){switch(kind){case 0:((AuthRequestManager)owner).failRequest((AuthRequest)payload,error);return;
        // Unlike success, this guard does not require a session. A changed batch resets
        // retryAttempts, drains the queued tasks and records lastError. Those tasks are then
        // failed under the batch revision after clearPending. A batch needing refresh resets
        // reconnectAttempts and stops awaiting a full sync.
        default:ChatClient client=(ChatClient)owner;ChangeAccumulator r=(ChangeAccumulator)payload;ArrayList<PendingOperation> ops;ArrayList<RemovalRecord> removals;ArrayList<app.chat2.SessionTask> searches;ArrayList<PendingSend> sends;ArrayList<OutgoingTask> outgoings;ArrayList<CallRequest> calls;ArrayList<RequestBatch> batches;ArrayList<SearchRequest> callOptions; ArrayList<CallState2> callStates; ArrayList<ConversationRecord> conversations; ArrayList<GroupMemberRecord> members; ArrayList<PendingMessage> drafts; ArrayList<GroupRequest> renders; ArrayList<MessageRecord> records; ArrayList<Subscription> subscriptions; ArrayList cleared=null;synchronized(client.lock){if(client.activeAccumulator!=r||client.activeRevision!=r.revision||client.state!=6)return;if(r.changed){client.retryAttempts=0;cleared=new ArrayList<>(client.queuedTasks);client.queuedTasks.clear();client.lastError=ChatClient.toProtocolError(error);}if(r.needsRefresh){client.reconnectAttempts=0;client.awaitingFullSync=false;}ops=new ArrayList<>(r.listeners);r.listeners.clear();removals=new ArrayList<>(r.deletions);r.deletions.clear();searches=new ArrayList<>(r.reactions);r.reactions.clear();sends=new ArrayList<>(r.edits);r.edits.clear();outgoings=new ArrayList<>(r.typingIndicators);r.typingIndicators.clear();calls=new ArrayList<>(r.readReceipts);r.readReceipts.clear();batches=new ArrayList<>(r.memberUpdates);r.memberUpdates.clear();callOptions=new ArrayList<>(r.titleChanges);r.titleChanges.clear();callStates=new ArrayList<>(r.avatarChanges);r.avatarChanges.clear();conversations=new ArrayList<>(r.muteChanges);r.muteChanges.clear();members=new ArrayList<>(r.pinChanges);r.pinChanges.clear();drafts=new ArrayList<>(r.draftChanges);r.draftChanges.clear();renders=new ArrayList<>(r.tagChanges);r.tagChanges.clear();records=new ArrayList<>(r.settingChanges);r.settingChanges.clear();subscriptions=new ArrayList<>(r.lifecycleEvents);r.lifecycleEvents.clear();client.activeAccumulator=null;}if(cleared!=null){client.clearPending();client.failOperation(r.revision,cleared,ChatClient.toProtocolError(error));}
            // One ProtocolException is built here and shared by every failure below.
            ProtocolException protocol=ChatClient.toProtocolError(error);for(PendingOperation op:ops)client.failOperation(op.generation,ChatClient.wrapCallback(op.callback),protocol);
            // A removal is failed only when tryRemove accepts it. It is then unregistered by
            // localKey and marked cancelled under the lock, and its listener is released after the
            // failure is reported.
            for(RemovalRecord remove:removals){boolean fail;synchronized(client.lock){fail=client.tryRemove(remove);if(fail){client.removalsById.remove(remove.localKey);remove.cancelled=true;}}if(fail){client.failRemoval(remove,protocol);client.releaseListener(remove.listener.id);}}
            // The other lists are failed in the same order the success path resumes them.
            for(app.chat2.SessionTask search:searches)client.failSession(search,protocol);
            for(PendingSend send:sends)client.failPendingSend(send,protocol);
            for(OutgoingTask typing:outgoings)client.failOutgoingTask(typing,protocol);
            for(CallRequest call:calls)client.failCallRequest(call,protocol);
            for(RequestBatch batch:batches)client.failRequestBatch(batch,protocol);
            for(SearchRequest call:callOptions)client.failCallOptions(call,protocol);
            for(CallState2 call:callStates)client.failCallState(call,protocol);
            for(ConversationRecord group:conversations)client.failConversationRecord(group,protocol);
            for(GroupMemberRecord profile:members)client.failGroupMember(profile,protocol);
            for(PendingMessage draft:drafts)client.failPendingMessage(draft,protocol);
            for(GroupRequest render:renders)client.failOutgoingMessage(render,protocol);
            for(MessageRecord record:records)client.failMessageRecord(record,protocol);
            // A subscription is failed only when tryCloseSubscription accepts it. It is then
            // marked ready and the active subscription is cleared before the failure is delivered.
            for(Subscription subscription:subscriptions){boolean fail;synchronized(client.lock){fail=client.tryCloseSubscription(subscription);if(fail){subscription.ready=true;client.activeSubscription=null;}}if(fail)client.failSubscription(subscription,protocol);}}}
}
