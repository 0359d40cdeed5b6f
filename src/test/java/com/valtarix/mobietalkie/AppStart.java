package com.valtarix.mobietalkie;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.valtarix.mobietalkie.act.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the server replacement, then the app from its launcher screen; prints and pictures the screen it comes to. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void startsFromTheLauncher() throws Exception {
		Robo.server();
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Keeps the newest started screen and stops once no screen starts within 15 seconds.
		for (Activity next; (next = Robo.follow(15000)) != null; )
			screen = next;
		// The condition never holds, so this runs posted work for a full second.
		Robo.settle(() -> false, 1000);
		System.out.println("Screen: " + screen.getClass().getName() + "\n" + Robo.texts(screen.getWindow().getDecorView()));
		Robo.picture(screen, "target/screen.png");
		assertNotNull(screen);
	}
}
