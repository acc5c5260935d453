/*
 * Reports each stage of forwarding one batch to one target back to its ForwardSession. Mode 0
 * follows the first send: on success, if the batch carries text, it sends that text to the same
 * target as a second step with a new mode 1 callback. Mode 1 records the final outcome.
 * recordOutcome gets false for mode 0 outcomes and true for mode 1 ones, and progress reports are
 * ignored in both modes.
 */
package app.chat2;

import java.util.UUID;

import app.session.ForwardBatch;

public final class StepCallback implements ProgressListener {
    public final int mode;
    public final ForwardSession owner;
    public final ForwardBatch item;
    public final ForwardTarget holder;

    public StepCallback(ForwardSession outer, ForwardBatch batch, ForwardTarget targetHolder, int callbackMode) {
        this.mode = callbackMode;
        this.owner = outer;
        this.item = batch;
        this.holder = targetHolder;
    }

    private void onStepStarted(int percent) {
        return;
    }

    private void onStepFinished(int percent) {
        return;
    }

    @Override
    public final void onProgress(int stepIndex) {
        switch (mode) {
            case 0:
                onStepStarted(stepIndex);
                return;
            default:
                onStepFinished(stepIndex);
        }
    }

    @Override
    public final void onSuccess() {
        switch (mode) {
            case 0:
                ForwardBatch batch = item;
                String messageBody = (String) batch.text;
                ForwardTarget targetHolder = holder;
                ForwardSession session = owner;
                // With no text to follow, the batch ends after the first step.
                if (messageBody == null) {
                    session.recordOutcome(batch, targetHolder, null, false);
                    return;
                }
                try {
                    ChatClient client = session.owner;
                    long requestVersion = session.forwardId;
                    StepCallback callback = new StepCallback(session, batch, targetHolder, 1);
                    // The text goes out under the session's forwardId with a fresh random client
                    // message id.
                    client.onClientReady(session, requestVersion, targetHolder,
                            OutgoingMessage3.createText(targetHolder.conversationId, UUID.randomUUID().toString(), messageBody, null),
                            MessageType.TEXT, callback);
                    return;
                } catch (ProtocolException error) {
                    session.recordOutcome(batch, targetHolder, error, true);
                    return;
                }
            default:
                owner.recordOutcome(item, holder, null, true);
        }
    }

    @Override
    public final void onFailure(ProtocolException error) {
        switch (mode) {
            case 0:
                owner.recordOutcome(item, holder, error, false);
                return;
            default:
                owner.recordOutcome(item, holder, error, true);
        }
    }
}
