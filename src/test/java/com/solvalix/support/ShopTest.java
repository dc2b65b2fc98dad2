/*
 * Drives the shop screen through its code-entry flow under Robolectric and checks what each step
 * leaves in the views, the default shared preferences and the activity result. A shop opened from
 * the options button shows the enter-code button. Each refused code must show its own message in
 * red and store nothing. An accepted code is stored in normalised form, and the refusal of the
 * load it starts is shown once the load task ends. A shop built directly hides that button, and
 * its buy button opens a web page and finishes the activity.
 */
package com.solvalix.support;

import static com.solvalix.calendar.NetworkScreensTest.fromOptions;
import static com.solvalix.calendar.NetworkScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shop as the options screen opens it (pf=IVC, tp=0, ep=0, df=3), against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void shopChecksTheCodeAndTheStandInRefusesAValidOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShopActivity shop = fromOptions(com.solvalix.calendar.R.id.btnShop);
        View enter = shop.findViewById(ViewIds.enterCodeButton);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        assertEquals(View.VISIBLE, shop.entryLayout.getVisibility());

        View confirm = shop.findViewById(ViewIds.confirmCodeButton);
        // Each pair is an entered code and the string resource it must produce; one shop and one
        // confirm button serve every case, so each click must replace the message left by the
        // previous one.
        Object[][] refused = {{"IVC-1234", StringResources.invalidCode},
                {"ABX1234567890123", StringResources.wrongCodePrefix},
                {"IVH1234567890123", StringResources.codeForOtherApp},
                {"ivk-1234-5678-9012-3", StringResources.codeForOtherApp},
                {"user@mail.example", StringResources.emailNotAccepted}};
        for (Object[] c : refused) {
            shop.codeInput.setText((String) c[0]);
            confirm.performClick();
            // The entered code is the assertion's failure message, so a mismatch names the case
            // that broke.
            assertEquals((String) c[0], app.getString((Integer) c[1]), shop.messageView.getText().toString());
            assertEquals(Color.RED, shop.messageView.getCurrentTextColor());
        }
        // None of the refused inputs, the email included, may leave a promo or ga value behind.
        assertEquals("", prefs.getString("promo", ""));
        assertEquals("", prefs.getString("ga", ""));

        // Lower case and dashes are accepted: ivc-1234-5678-9012-34 is saved as IVC12345678901234,
        // upper case with the dashes removed.
        shop.codeInput.setText("ivc-1234-5678-9012-34");
        confirm.performClick();
        assertEquals("IVC12345678901234", prefs.getString("promo", ""));
        assertEquals(ShopActivity.RESULT_PROMO, shadowOf(shop).getResultCode());
        // The activation runs as a task, so the message is only final once loadTask is cleared; at
        // that point it ends in a newline.
        waitFor(() -> shop.loadTask == null);
        assertEquals(app.getString(StringResources.activationFailed) + "\n", shop.messageView.getText().toString());
        assertEquals(Color.RED, shop.messageView.getCurrentTextColor());
        // The red message alone does not show that a reply came back; a positive db_LastLoad time
        // is the test's proof of that.
        assertTrue("the stand-in answered", prefs.getLong("db_LastLoad", 0) > 0);

        // Back sets its own result code, replacing the RESULT_PROMO checked above.
        shop.findViewById(ViewIds.backButton).performClick();
        assertEquals(ShopActivity.RESULT_BACK, shadowOf(shop).getResultCode());
        assertTrue(shop.isFinishing());

        // Built without the options button, the shop hides the enter-code button and offers only
        // buying.
        ShopActivity again = Robolectric.buildActivity(ShopActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(ViewIds.enterCodeButton).getVisibility());
        again.findViewById(ViewIds.buyButton).performClick();
        // Buying starts a view intent for the shop page instead of staying on the screen.
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://vendor.example/shop5.htm", page.getDataString());
        assertTrue(again.isFinishing());
    }
}
