// Library-only parts of app.home.sync.HomeSnapshotStore (core InputContentInfoCompat, nv-websocket HandshakeReader, appcompat menu callbacks, viewpager2 page-change callback, media3 single-cue Subtitle, zxing Detector/AlignmentPatternFinder, emoji2 helpers),
// moved out of the build: the real androidx.core / nv-websocket-client / appcompat / media3 / zxing core / emoji2 jars hold this code. Lines kept verbatim from the first commit.

// first-commit lines 3-4: imports used only by the library members
import A.f;


// first-commit lines 10-11: imports used only by the library members
import K1.h_2;


// first-commit lines 13-20: imports used only by the library members
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

// first-commit lines 23-25: imports used only by the library members
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.J_2;


// first-commit lines 77-79: imports used only by the library members
import app.ws.Connection;
import app.ws.HandshakeException;


// first-commit lines 84-96: imports used only by the library members
import f1.d_2;

import j.g_2;
import j.k_2;
import j.m_2;
import j.o_2;

import k.H0_2;
import k.Y0_2;
import k.a0_2;
import k.l_2;
import k.p_2;


// first-commit lines 107-109: imports used only by the library members
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// first-commit lines 111-112: imports used only by the library members
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

// first-commit lines 126-127: implemented library interfaces f1.d_2 (Subtitle), k.H0_2
            d_2,
            H0_2,

// first-commit lines 129-131: implemented library interfaces j.x_2, j.k_2 (MenuPresenter/MenuBuilder callbacks), k.a0_2
            j.x_2,
            k_2,
            a0_2,

// first-commit lines 139-149: HomeSnapshotStore(Uri, ClipDescription, Uri), kind 1 InputContentInfoCompat
    public HomeSnapshotStore(Uri uri, ClipDescription description, Uri linkUri) {
        // Kind 1 picks its target by platform level: on API 25 or later it is a d0.f built from
        // the three values, and on older releases it is a ChatSessionHolder built from the same
        // three values plus 13 and false.
        kind = 1;
        if (Build.VERSION.SDK_INT >= 25) {
            target = new d0.f(uri, description, linkUri);
        } else {
            target = new ChatSessionHolder(uri, description, linkUri, 13, false);
        }
    }


// first-commit lines 401-422: checkWebSocketProtocol (nv-websocket HandshakeReader)
    public void checkWebSocketProtocol(TreeMap<String, List<String>> map) throws HandshakeException {
        // Only the first value of the header is examined. A missing header means no protocol was
        // named, so the method returns without error.
        List<String> strings = map.get("Sec-WebSocket-Protocol");
        if (strings == null) {
            return;
        }

        String s = strings.get(0);
        // A null or empty first value passes. Any non-empty value ends in HandshakeException code
        // 19, which names that value, because no protocol is accepted here.
        if (s != null && s.length() != 0) {
            Connection connection = (Connection) this.target;
            synchronized (connection.lock) {
            }
            throw new HandshakeException(
                    19,
                    "The protocol contained in the Sec-WebSocket-Protocol header is not supported: " + s
            );
        }
    }


// first-commit lines 460-554: a(MenuBuilder, boolean), addHeaderLine (nv-websocket), measureDistance, measureLineScoreBothWays (zxing Detector)
    @Override
    public void a(m_2 menu, boolean allMenusAreClosing) {
        // When the closed menu is a j.E_2, false is first passed to c on its z.k(). The close is
        // then forwarded, with the same two arguments, to the presenter's callback e if one is
        // set.
        if (menu instanceof j.E_2) {
            ((j.E_2) menu).z.k().c(false);
        }

        j.x_2 callback = ((l_2) this.target).e;
        if (callback != null) {
            callback.a(menu, allMenusAreClosing);
        }
    }

    /**
     * The limit of 2 splits at the first colon only, so a line "X-Time: 10:30" stores value
     * "10:30" under name "X-Time". A line without a colon is dropped. Repeated names append to one
     * list in arrival order, and key matching follows the map's own ordering.
     */
    public static void addHeaderLine(String line, TreeMap<String, List<String>> headers) {
        String[] parts = line.split(":", 2);
        if (parts.length < 2) {
            return;
        }

        String name = parts[0].trim();
        String value = parts[1].trim();
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(name, values);
        }

        values.add(value);
    }

    /**
     * Coordinates are truncated to ints, and the score is taken in both directions. A NaN in one
     * direction leaves the other divided by 7. Two valid scores, for example 21 and 28, give (21 +
     * 28) / 14 = 3.5. If both are NaN the result stays NaN.
     */
    public float measureDistance(g2.c_2 from, g2.c_2 to) {
        int fromX = (int) from.a;
        int fromY = (int) from.b;
        int toX = (int) to.a;
        int toY = (int) to.b;
        float forward = measureLineScoreBothWays(fromX, fromY, toX, toY);
        float backward = measureLineScoreBothWays((int) to.a, toY, (int) from.a, fromY);
        return Float.isNaN(forward) ? backward / 7.0F : (Float.isNaN(backward) ? forward / 7.0F : (forward + backward) / 14.0F);
    }

    /**
     * Adds the score from the start toward the end to the score along the mirrored line on the
     * other side of the start. The mirrored line is shortened to stay inside the image, and 1 is
     * taken off the sum.
     */
    public float measureLineScoreBothWays(int fromX, int fromY, int toX, int toY) {
        float result = measureLineScore(fromX, fromY, toX, toY);
        int otherToX = fromX - (toX - fromX);
        O1.b_2 image = (O1.b_2) this.target;
        int otherToY = 0;
        float scaleX;
        if (otherToX < 0) {
            // The mirrored end crosses the left edge, so scaleX is the share of it that fits. For
            // example, fromX 10 and toX 30 give otherToX -10, so scaleX = 10 / 20 = 0.5 and
            // otherToX is clamped to 0.
            scaleX = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else {
            int width = image.a;
            if (otherToX >= width) {
                // The mirrored end crosses the right edge. For example, width 100, fromX 80 and
                // toX 50 give otherToX 110, so scaleX = 19 / 30 and otherToX is clamped to 99.
                scaleX = (float) (width - 1 - fromX) / (otherToX - fromX);
                otherToX = width - 1;
            } else {
                scaleX = 1.0F;
            }
        }

        float startY = fromY;
        // The y offset is mirrored and scaled by scaleX so the shortened line keeps its slope.
        int projectedY = (int) (startY - (toY - fromY) * scaleX);
        float scaleY;
        // Above the top edge, otherToY stays 0 and scaleY is the share that fits. For example,
        // fromY 10 and projectedY -10 give 0.5. That factor then shrinks the x end again at the
        // return.
        if (projectedY < 0) {
            scaleY = startY / (fromY - projectedY);
        } else {
            int height = image.b;
            if (projectedY >= height) {
                scaleY = (float) (height - 1 - fromY) / (projectedY - fromY);
                otherToY = height - 1;
            } else {
                otherToY = projectedY;
                scaleY = 1.0F;
            }
        }

        return measureLineScore(fromX, fromY, (int) ((otherToX - fromX) * scaleY + fromX), otherToY) + result - 1.0F;
    }


// first-commit lines 815-838: e(MenuBuilder), f(MenuBuilder) (appcompat)
    @Override
    public boolean e(m_2 subMenu) {
        // The presenter's own root menu c returns false. Any other submenu goes to callback e, and
        // the result is false when no callback is set.
        l_2 presenter = (l_2) this.target;
        m_2 menu = presenter.c;
        boolean handled = false;
        if (subMenu == menu) {
            return false;
        } else {
            ((j.E_2) subMenu).A_3.getClass();
            presenter.getClass();
            j.x_2 callback = presenter.e;
            return callback != null ? callback.e(subMenu) : handled;
        }
    }

    @Override
    public void f(m_2 menu) {
        Y0_2 listener = ((ActionMenuView) this.target).u;
        if (listener != null) {
            listener.f(menu);
        }
    }


// first-commit lines 958-1053: c(int), i(), h(), k() (appcompat menu/popup), F, j, I, r (media3 single-cue Subtitle), l, m (page-change callback)
    @Override
    public void c(int state) {
    }

    @Override
    public boolean i(m_2 menu, MenuItem item) {
        // Returns true at the first J_2 whose a.q() is true, and false when there is no listener
        // or the list holds no such entry. The copy-on-write list is iterated over a snapshot, so
        // changes made during the loop are not seen.
        p_2 listener = ((ActionMenuView) this.target).z;
        if (listener != null) {
            Iterator iterator = ((CopyOnWriteArrayList) ((Y0_2) listener).a.G.c).iterator();
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
            } while (!((J_2) iterator.next()).a.q());
            return true;
        }
        return false;
    }

    @Override
    public void h(m_2 menu, o_2 item) {
        Handler handler = ((g_2) this.target).f;
        // Drops only work posted with this menu as its token, so a delayed show scheduled by k for
        // that menu is cancelled.
        handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void k(m_2 menu, o_2 item) {
        final g_2 popup = (g_2) this.target;
        Handler handler = popup.f;
        j.f none = null;
        // A null token removes every pending callback and message, including those scheduled for
        // other menus.
        handler.removeCallbacksAndMessages(null);
        ArrayList infos = popup.h;
        int size = infos.size();

        // Linear search for the entry whose b is this menu. The index becomes -1 when no entry
        // matches.
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            }
            if (menu == ((j.f) infos.get(index)).b) {
                break;
            }
            index++;
        }

        // An unknown menu schedules nothing, although all earlier pending work has already been
        // cleared.
        if (index == -1) {
            return;
        }

        // Show the item that follows the hovered menu after a short delay.
        ++index;
        // When the menu is the last entry, next is null and the runnable is still posted.
        j.f next = index < infos.size() ? (j.f) infos.get(index) : none;
        j.e_2 runnable = new j.e_2(this, next, item, menu);
        // The runnable is due 200 ms from now on the uptime clock. It is tagged with menu so that
        // h for the same menu can cancel it.
        long uptime = SystemClock.uptimeMillis() + 200L;
        popup.f.postAtTime(runnable, menu, uptime);
    }

    @Override
    public List F(long timeUs) {
        // Acts as a single event at time 0. Any non-negative time returns the whole target list,
        // and negative times return an empty list.
        return timeUs >= 0L ? (List) this.target : Collections.emptyList();
    }

    @Override
    public int j(long timeUs) {
        // Gives the index of the first event after timeUs: 0 before time 0, and -1 (none) from 0
        // on.
        return timeUs < 0L ? 0 : -1;
    }

    @Override
    public int I() {
        return 1;
    }

    @Override
    public long r(int index) {
        // Only index 0 is valid, and the check result is passed to r0.a_2.g. The event time is
        // always 0.
        r0.a_2.g(index == 0);
        return 0L;
    }

    @Override
    public void l(int position) {
    }

    @Override
    public void m(int position, float offset) {
    }


// first-commit lines 1058-1216: measureLineScore, locateMarker (zxing Detector/AlignmentPatternFinder)
    public float measureLineScore(int fromX, int fromY, int toX, int toY) {
        // For a steep line x and y are swapped, so the loop always steps one pixel along the
        // longer axis. realX and realY undo the swap before each read.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        int startX;
        int startY;
        int endX;
        int endY;
        if (steep) {
            startX = fromY;
            startY = fromX;
            endX = toY;
            endY = toX;
        } else {
            startX = fromX;
            startY = fromY;
            endX = toX;
            endY = toY;
        }

        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        // Starting the error at -dx/2 makes y step at midpoints. For example, dx 10 and dy 4 first
        // step y at the third pixel, when the error reaches 7.
        int error = -dx / 2;
        int xstep = startX < endX ? 1 : -1;
        int ystep = startY < endY ? 1 : -1;
        // limit is one past endX, so endX itself is visited.
        int limit = endX + xstep;
        int y = startY;
        // 0: before the first run, 1: inside the run, 2: after the run
        int state = 0;
        O1.b_2 image = (O1.b_2) this.target;

        for (int x = startX; x != limit; x += xstep) {
            int realX = steep ? y : x;
            int realY = steep ? x : y;

            // State 0 ends at the first pixel where image.b is false, and state 1 ends at the next
            // pixel where it is true. In state 2 the next false pixel ends the walk, and f.v of
            // that point and the start is returned.
            if ((state == 1) == image.b(realX, realY)) {
                if (state == 2) {
                    return f.v(x, y, startX, startY);
                }

                state++;
            }

            error += dy;
            if (error > 0) {
                // Stops the walk rather than move y past endY.
                if (y == endY) {
                    break;
                }

                y += ystep;
                error -= dx;
            }
        }

        // Reaching the end in state 2 scores the point (limit, endY). Any other state gives NaN,
        // which measureDistance treats as no result from that direction.
        if (state == 2) {
            return f.v(limit, endY, startX, startY);
        } else {
            return Float.NaN;
        }
    }

    public g2.a_2 locateMarker(float moduleSize, int centerX, int centerY, float allowance) throws h_2 {
        // The window is the centre ± allowance × moduleSize, clipped to image.a - 1 and image.b -
        // 1. For example, moduleSize 4 and allowance 5 give range 20. With centerX 10 in a wide
        // image, left is 0 and width is 30.
        int range = (int) (allowance * moduleSize);
        int left = Math.max(0, centerX - range);
        O1.b_2 image = (O1.b_2) this.target;
        int width = Math.min(image.a - 1, centerX + range) - left;
        float minSize = 3.0F * moduleSize;
        // A window narrower or shorter than three module sizes throws before any scan.
        if (width < minSize) {
            throw h_2.a();
        }

        int top = Math.max(0, centerY - range);
        int height = Math.min(image.b - 1, centerY + range) - top;
        if (height < minSize) {
            throw h_2.a();
        }

        g2.b_2 finder = new g2.b_2((O1.b_2) this.target, left, top, width, height, moduleSize);
        int startX = finder.c;
        int endX = finder.e + startX;
        int rows = finder.f;
        int middleY = rows / 2 + finder.d;
        int[] stateCount = new int[3];
        g2.a_2 result;
        // Scan rows outwards from the middle, alternating below and above.
        for (int row = 0; row < rows; row++) {
            // Rows are visited as offsets 0, -1, +1, -2, +2 and so on from middleY. For example,
            // row 3 gives -(4 / 2) = -2.
            int y = ((row & 1) == 0 ? (row + 1) / 2 : -((row + 1) / 2)) + middleY;
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int x = startX;
            O1.b_2 bits;
            // Leading pixels where bits.b is false are skipped, so counting starts on a true
            // pixel.
            while (true) {
                bits = finder.a;
                if (x >= endX || bits.b(x, y)) {
                    break;
                }
                x++;
            }

            int currentState = 0;
            for (; x < endX; x++) {
                if (bits.b(x, y)) {
                    if (currentState == 1) {
                        stateCount[1]++;
                    } else if (currentState == 2) {
                        // When a true pixel follows the third run, the three counts are tested. If
                        // finder.b gives no result, the counts shift so that the last false run
                        // becomes the first and the new true pixel starts the middle run.
                        if (finder.a(stateCount)) {
                            result = finder.b(y, x, stateCount);
                            if (result != null) {
                                return result;
                            }
                        }
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    } else {
                        currentState++;
                        stateCount[currentState]++;
                    }
                } else {
                    if (currentState == 1) {
                        currentState++;
                    }
                    stateCount[currentState]++;
                }
            }

            // A row can end inside the third run, so the counts are tested once more at endX.
            if (finder.a(stateCount)) {
                result = finder.b(y, endX, stateCount);
                if (result != null) {
                    return result;
                }
            }
        }

        // When no row returns a match, the first stored candidate is the answer, and an empty list
        // throws h_2.a().
        ArrayList candidates = finder.b;
        if (candidates.isEmpty()) {
            throw h_2.a();
        }

        result = (g2.a_2) candidates.get(0);
        return result;
    }


// first-commit lines 1353-1362: HomeSnapshotStore(TextView) kind 7, HomeSnapshotStore(EditText) kind 6 (emoji2 EmojiTextViewHelper/EmojiEditTextHelper)
    public HomeSnapshotStore(TextView view) {
        // Kind 7 wraps a TextView in i0.g_2, while kind 6 below wraps an EditText in Holder.
        this.kind = 7;
        this.target = new i0.g_2(view);
    }

    public HomeSnapshotStore(EditText contentEditText) {
        kind = 6;
        this.target = new Holder(contentEditText);
    }


// first-commit line 80: import used only by the library default of HomeSnapshotStore(int)
import app.home.sync.b_2;

// first-commit line 1371: the library default of HomeSnapshotStore(int) (every kind but 19)
                this.target = b_2.e;
