/*
 * Starts the help activity with an explicit intent and reads the text shown in instruction_text.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Help, as the drawer's nav_help opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructionTest {
    @Test
    public void helpOpensWithItsContent() {
        Context context = ApplicationProvider.getApplicationContext();
        Activity_Instruction help = Robolectric.buildActivity(Activity_Instruction.class, new Intent(context, Activity_Instruction.class)).setup().get();
        String text = ((TextView) help.findViewById(R.id.instruction_text)).getText().toString();
        // The text must start with Map, mention Geofences and Settings, and hold no literal h3
        // tag, so the help markup has been rendered rather than shown raw. The text itself serves
        // as the failure message.
        assertTrue(text, text.startsWith("Map") && text.contains("Geofences") && text.contains("Settings") && !text.contains("<h3>"));
    }
}
