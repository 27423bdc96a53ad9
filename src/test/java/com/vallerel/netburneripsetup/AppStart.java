package com.vallerel.netburneripsetup;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: ActivityMain opens, its scan runs against the
 * module answering on broadcast.address (the stand-in), and what the screen shows is printed.
 * Not a test: run it with  mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * It prints rather than asserts, so it passes whether or not a module answers.
     */
    @Test
    public void start() throws Exception {
        ActivityMain main = AppTestSupport.startMainAndScan();
        if (main.textLog.getVisibility() == View.VISIBLE) System.out.println(main.textLog.getText());
        for (int i = 0; i < main.adapter.getCount(); i++) {
            // Each row is built through the adapter, as the list would build it.
            View row = main.adapter.getView(i, null, main.listView);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + "  |  "
                    + ((TextView) row.findViewById(R.id.desc)).getText());
        }
    }
}
