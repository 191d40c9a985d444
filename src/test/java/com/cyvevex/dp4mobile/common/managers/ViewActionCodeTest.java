/*
 * Builds a list row and a button through ViewFactory in a started activity with the English
 * profile loaded. It checks the command id and the tag that each one carries. The row takes its
 * id, 101, from the ProfileRequest, and the button takes 17 from createButton. Each id also
 * appears in a tag with a fixed prefix, item_ or command_.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.views.theme.UiConstants;
import com.cyvevex.digipass.mobile.android.views.widgets.CommandButton;
import com.cyvevex.digipass.mobile.android.views.widgets.CommandIdentifiable;
import com.cyvevex.digipass.mobile.android.views.widgets.ViewFactory;
import com.cyvevex.dp4mobile.common.config.model.base.ValueModel;
import com.cyvevex.dp4mobile.common.core.dialogs.items.ProfileRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The views ViewFactory builds carry the action code a tap on them sends to the flow
 * (ActivityController.onClick reads CommandIdentifiable.getCommandId), and the tag
 * ViewAlignment gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewActionCodeTest {

    @Test
    public void listRowAndButtonCarryTheirActionCode() throws Exception {
        ProfileFixture.loadEnglish();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);

        LinearLayout content = new LinearLayout(activity);
        // Adds one row to the empty content layout, so it is read back at index 0.
        ViewFactory.addItemView(new ProfileRequest(new ValueModel("One-time password"), 101), content, 1,
                activity.getResources().getDisplayMetrics(), false, false, new ArrayList<View>());
        View row = content.getChildAt(0);
        assertEquals(101, ((CommandIdentifiable) row).getCommandId());
        // The tag is set on the row's first child, not on the row that carries the command id.
        assertEquals("item_101", ((ViewGroup) row).getChildAt(0).getTag());

        CommandButton button = ViewFactory.createButton(activity, 17, "OK", UiConstants.weightedParams);
        // For a button, the same view carries both the command id and the tag.
        assertEquals(17, button.getCommandId());
        assertEquals("command_17", button.getTag());
    }
}
