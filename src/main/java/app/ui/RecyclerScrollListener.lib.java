// Library-only parts of app.ui.RecyclerScrollListener (recyclerview FastScroller scroll listener: the default cases of a() and b()),
// moved out of the build: the real recyclerview jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 110-110: a(int), empty default case (FastScroller)
         default:

// first-commit lines 225-275: b(RecyclerView, int), default case: FastScroller.updateScrollPosition
         default:
            int horizontalOffset = recyclerView.computeHorizontalScrollOffset();
            int verticalOffset = recyclerView.computeVerticalScrollOffset();
            u1.v scroller = (u1.v)this.owner;
            int verticalRange = scroller.s.computeVerticalScrollRange();
            int height = scroller.r;
            int minLength = scroller.a;
            // A bar is needed only when the range exceeds the view size and the size is at least
            // minLength. This also keeps the range positive for the divisions below.
            scroller.t = verticalRange - height > 0 && height >= minLength;
            int horizontalRange = scroller.s.computeHorizontalScrollRange();
            int width = scroller.q;
            boolean horizontalNeeded;
            if(horizontalRange - width > 0 && width >= minLength) {
               horizontalNeeded = true;
            } else {
               horizontalNeeded = false;
            }

            scroller.u = horizontalNeeded;
            boolean verticalNeeded = scroller.t;
            // With no bar needed, f(0) is called only if v is not already 0. Otherwise f(1) is
            // called only from v = 0 or 1.
            if(!verticalNeeded && !horizontalNeeded) {
               if(scroller.v != 0) {
                  scroller.f(0);
                  return;
               }
            } else {
               float length;
               if(verticalNeeded) {
                  length = (float)height;
                  // For example, height 100, range 400 and offset 150 give (50 + 150) × 100 / 400
                  // = 50.
                  scroller.l = (int)((length / 2.0F + (float)verticalOffset) * length / (float)verticalRange);
                  // With the same numbers, 100 × 100 / 400 = 25, which is capped at height.
                  scroller.k = Math.min(height, height * height / verticalRange);
               }

               if(scroller.u) {
                  length = (float)width;
                  scroller.o = (int)((length / 2.0F + (float)horizontalOffset) * length / (float)horizontalRange);
                  scroller.n = Math.min(width, width * width / horizontalRange);
               }

               int scrollerState = scroller.v;
               if(scrollerState == 0 || scrollerState == 1) {
                  scroller.f(1);
                  return;
               }
            }
