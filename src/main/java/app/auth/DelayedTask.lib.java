// Library-only parts of app.auth.DelayedTask (media3-transformer muxer watchdog: case 3; media3-effect frame forward: default),
// moved out of the build: the real media3-transformer / media3-effect jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 7-12: imports used only by case 3 and default
import java.util.Locale;

import app.camera.selector.ErrorResult;
import app.camera.selector.Host;
import app.camera.selector.WorkerThread;
import app.camera.selector.Watchdog;

// first-commit lines 14-14: import used only by the default case
import app.feedback.MultiplexedHandler;

// first-commit lines 16-20: imports used only by case 3 and default
import app.video.FrameSource;
import app.video.Tracer;
import settings.Checks;
import settings.MessageBuilder;
import settings.MessageDispatcher;

// first-commit lines 72-109: run(), case 3 and default
            case 3:
                Watchdog watchdog = (Watchdog)this.target;
                // timedOut makes sure the abort is reported only once, even if the task runs
                // again.
                if (!((Watchdog)watchdog).timedOut) {
                    ((Watchdog)watchdog).timedOut = true;
                    Tracer.stop();
                    Locale us = Locale.US;
                    StringBuilder sb = new StringBuilder();
                    String s = "Abort: no output sample written in the last ";
                    sb.append(s);
                    // A value of 10000 yields "...in the last 10000 milliseconds."
                    sb.append(this.value);
                    sb.append(" milliseconds. DebugTrace: \"Tracing disabled\"");
                    String msg = sb.toString();
                    // The error is sent to the worker's handler as message 3 with arg1 2.
                    ErrorResult error = ErrorResult.of(7002, new IllegalStateException(msg));
                    Host host = (Host)((Watchdog)watchdog).session.host;
                    WorkerThread worker = host.worker;
                    worker.getClass();
                    java.lang.Thread thread = worker.thread;
                    String deadMsg = "Internal thread is dead.";
                    // The error is posted only after checking that the worker thread is alive.
                    Checks.check(deadMsg, thread.isAlive());
                    MessageDispatcher dispatcher = worker.dispatcher;
                    dispatcher.getClass();
                    MessageBuilder builder = MessageDispatcher.obtain();
                    android.os.Handler handler = ((MessageDispatcher)dispatcher).handler;
                    ((MessageBuilder)builder).message = handler.obtainMessage(3, 2, 0, error);
                    ((MessageBuilder)builder).send();
                }
                return;
            default:
                MultiplexedHandler handler2 = (MultiplexedHandler)this.target;
                long frameVal = this.value;
                FrameSource frameSource = (FrameSource)((MultiplexedHandler)handler2).target;
                ((FrameSource)frameSource).output.onFrameAvailable(frameVal);
                return;
