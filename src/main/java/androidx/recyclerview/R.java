package androidx.recyclerview;

public final class R {
    private R() {
    }

    public final static class attr {
        public final static int fastScrollEnabled = 2130968924;
        public final static int fastScrollHorizontalThumbDrawable = 2130968925;
        public final static int fastScrollHorizontalTrackDrawable = 2130968926;
        public final static int fastScrollVerticalThumbDrawable = 2130968927;
        public final static int fastScrollVerticalTrackDrawable = 2130968928;
        public final static int layoutManager = 2130969044;
        public final static int reverseLayout = 2130969265;
        public final static int spanCount = 2130969323;
        public final static int stackFromEnd = 2130969329;
        public final static int recyclerViewStyle = 2130969258;

        private attr() {
        }
    }

    public final static class dimen {
        public final static int fastscroll_default_thickness = 2131165377;
        public final static int fastscroll_margin = 2131165378;
        public final static int fastscroll_minimum_range = 2131165379;
        public final static int item_touch_helper_max_drag_scroll_per_frame = 2131165387;
        public final static int item_touch_helper_swipe_escape_max_velocity = 2131165388;
        public final static int item_touch_helper_swipe_escape_velocity = 2131165389;

        private dimen() {
        }
    }

    public final static class id {
        public final static int item_touch_helper_previous_elevation = 2131362040;

        private id() {
        }
    }

    public final static class styleable {
        public final static int[] RecyclerView = new int[]{
                android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, attr.fastScrollEnabled,
                attr.fastScrollHorizontalThumbDrawable, attr.fastScrollHorizontalTrackDrawable, attr.fastScrollVerticalThumbDrawable, attr.fastScrollVerticalTrackDrawable,
                attr.layoutManager, attr.reverseLayout, attr.spanCount, attr.stackFromEnd
        };

        public final static int RecyclerView_android_clipToPadding = 1;
        public final static int RecyclerView_android_descendantFocusability = 2;
        public final static int RecyclerView_android_orientation = 0;
        public final static int RecyclerView_fastScrollEnabled = 3;
        public final static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public final static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public final static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public final static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public final static int RecyclerView_layoutManager = 8;
        public final static int RecyclerView_reverseLayout = 9;
        public final static int RecyclerView_spanCount = 10;
        public final static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
