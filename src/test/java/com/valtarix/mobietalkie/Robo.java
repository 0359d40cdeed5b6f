package com.valtarix.mobietalkie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.HttpUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: the server replacement on this machine, the app's threads and timers, the screens it starts. */
public final class Robo {
	/**
	 * Static helpers only; never instantiated.
	 */
	private Robo() {
	}

	/** Refuses System.exit (the end of the app's exitApplication) and keeps its status, so the test JVM goes on. */
	public static class ExitGuard extends SecurityManager {
		/**
		 * Volatile: written on whichever app thread calls exit, read on the test thread.
		 */
		public volatile Integer status;

		/**
		 * Empty, so installing this manager denies nothing but exit.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// Kept before the throw, so a test can still read the status after the refusal.
			this.status = status;
			throw new SecurityException("exit refused by the test");
		}
	}

	public static void server() {
		server.MobieTalkieServer.start();
	}

	/** Runs the main looper in 20 ms steps of both clocks until done, or false after millis. */
	public static boolean settle(BooleanSupplier done, long millis) {
		for (long t = 0; t < millis; t += 20) {
			// idleFor moves the main looper's clock; the real sleep below gives the app's
			// background threads wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt counts as not done.
				return false;
			}
		}
		return false;
	}

	/** Creates and shows the screen that the app asked for last, or null when it asked for none within millis. */
	public static Activity follow(long millis) {
		final Intent[] next = new Intent[1];
		// Each call takes an intent off the queue; ones without a component, such as a home
		// intent, are dropped here.
		settle(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null, millis);
		if (next[0] == null || next[0].getComponent() == null)
			return null;
		try {
			Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs create, start and resume, so the screen is shown.
			return Robolectric.buildActivity(type, next[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers a user on the server through the app's own upload, as the register screen does. */
	public static String register(String username, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("nickname", username.toUpperCase());
		params.put("password", password);
		params.put("gender", "0");
		params.put("email", username + "@mail.example");
		params.put("birthday", "1990-01-01");
		params.put("signature", "");
		params.put("intro", "");
		params.put("language", "001");
		params.put("userlocale", "US");
		return HttpUtil.uploadMultipart("doRegist.do", params);
	}

	/** The texts a person sees on the screen, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Only shown, non-empty TextViews; buttons count, being TextViews.
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** Draws the screen into a PNG file. */
	public static void picture(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1x1: createBitmap refuses a zero size, which the view has before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A relay for one connection to the server replacement that hands the server's bytes on three at a time, as a slow network may cut them: its port. */
	public static int trickle() throws IOException {
		// Port 0 picks a free port.
		ServerSocket relay = new ServerSocket(0);
		Thread accept = new Thread(() -> {
			try (Socket app = relay.accept(); Socket server = new Socket("127.0.0.1", 727)) {
				// Closed after the first accept, so the relay serves one connection only.
				relay.close();
				// No Nagle delay, so each three-byte piece goes out on its own.
				app.setTcpNoDelay(true);
				Thread up = new Thread(() -> pump(app, server, 4096));
				up.setDaemon(true);
				up.start();
				pump(server, app, 3);
			} catch (IOException e) {
				// relay closed
			}
		});
		// Daemon, so a relay still waiting does not keep the JVM alive.
		accept.setDaemon(true);
		accept.start();
		return relay.getLocalPort();
	}

	private static void pump(Socket from, Socket to, int piece) {
		byte[] b = new byte[piece];
		try {
			for (int n; (n = from.getInputStream().read(b)) > 0;) {
				to.getOutputStream().write(b, 0, n);
				to.getOutputStream().flush();
				// Pieces under 5 bytes wait 5 ms each so they arrive separately; 4096-byte pieces
				// do not wait.
				Thread.sleep(piece < 5 ? 5 : 0);
			}
			// Passes end of stream on while the other direction stays open.
			to.shutdownOutput();
		} catch (IOException | InterruptedException e) {
			// either side closed
		}
	}
}
