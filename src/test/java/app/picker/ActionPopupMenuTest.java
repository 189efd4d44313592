package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionPopupMenuTest {

    @Test
    public void clickHandsTheItemIdToTheListenerAndClosesTheMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionPopupMenu menu = new ActionPopupMenu(activity, 1);
        menu.addItem(0, 3, 0, "Translate");
        menu.addItem(1, 5, 0, "Edit");
        List<Integer> picked = new ArrayList<>();
        menu.setOnItemClickListener((m, id) -> picked.add(id));

        menu.showAt(null);
        assertTrue(menu.isShowing());

        ViewGroup items = (ViewGroup) ((ViewGroup) menu.contentView).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView && "Edit".equals(((TextView) items.getChildAt(i)).getText().toString()))
                items.getChildAt(i).performClick();
        }
        assertEquals(List.of(5), picked);
        assertFalse(menu.isShowing());
    }
}
