package com.ralralin.kingmatka;

import static com.ralralin.kingmatka.AppTestSupport.SERVER;
import static com.ralralin.kingmatka.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.animation.RotateAnimation;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void splashShowsVersionFooterLogoAndProgressTo100() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0 (1)", ((TextView) splash.findViewById(R.id.version_text)).getText().toString());
        assertEquals(splash.getString(R.string.splash_footer_text),
                ((TextView) splash.findViewById(R.id.copyright_text)).getText().toString());
        // The logo's entrance has played and handed over to the endless spin
        assertTrue(splash.findViewById(R.id.logo_container).getAnimation() instanceof RotateAnimation);
        RainbowProgressBar bar = splash.findViewById(R.id.rainbow_progress_bar);
        TextView label = splash.findViewById(R.id.splash_progress_label);
        waitFor("progress 100", () -> bar.getProgress() == 100);
        assertEquals("100%", ((TextView) splash.findViewById(R.id.splash_progress_percent)).getText().toString());
        assertEquals("Launching", label.getText().toString());
    }
}
