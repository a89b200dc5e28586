/*
 * Stand-in for the device's ViewAnimator under Robolectric, whose own shadow keeps the displayed
 * child apart from the one ViewSwitcher.getNextView reads, so a TextSwitcher would write its next
 * text into the view on screen. This one lets the framework's own code run.
 */
package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
