// Library-only parts of app.chat2.MainThreadTask (unidentified library Action/Task/Connection/Subscriber/Channel roles: the (Task, Callback) constructor and run() modes 24-28 and default),
// moved out of the build: the real (unidentified) library jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 4-4: import used only by mode 26
import android.support.v4.media.session.b_2;

// first-commit lines 33-38: imports used only by the constructor and modes 24-28, default
import protocol.Channel;
import protocol.Connection;
import protocol.Subscriber;
import tasks.Action;
import tasks.Callback;
import tasks.Task;

// first-commit lines 42-42: import used only by mode 27
import java.util.LinkedHashSet;

// first-commit lines 60-67: constructor (Task, Callback), mode 25
    /**
     * The callback is not kept; mode 25 just runs task.execute().
     */
    public MainThreadTask(Task task, Callback callback) {
        this.mode = 25;
        this.target = task;
    }


// first-commit lines 242-272: run(), modes 24-28 and default
            case 24: ((Action) target).run(); break;
            case 25: ((Task) target).execute(); break;
            case 26: {
                Connection connection = (Connection) target;
                // A closed connection is skipped entirely.
                if (connection.closed) break;
                b_2.m(null, connection.link.socket.state == 7);
                if (connection.link.isConnected()) {
                    connection.link.socket.enable(true);
                } else {
                    connection.link.socket.disable(true);
                }
                break;
            }
            case 27: {
                LinkedHashSet<Subscriber> subs = (LinkedHashSet<Subscriber>) target;
                for (Subscriber sub : subs) {
                    sub.setStreamRetryDelayForTest(sub);
                }
                break;
            }
            case 28: {
                Subscriber subscriber = (Subscriber) target;
                subscriber.performStreamReconnect(subscriber);
                break;
            }
            // Any mode above 28 closes target as a Channel.
            default: {
                Channel.close((Channel) target);
                break;
            }
