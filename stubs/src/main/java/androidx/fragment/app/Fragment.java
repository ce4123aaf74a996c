// Stand-in for AndroidX Fragment (androidx.fragment:fragment, an AAR that needs a tree of other AARs).
// The code only tests whether a value is a Fragment.
package androidx.fragment.app;

public class Fragment {
}
