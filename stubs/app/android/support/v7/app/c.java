/*
 * Stand-in for the shrunk name of the support library's AlertDialog and its builder, as the app's
 * code calls them; no package serves these names. It hands on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

	/** The builder's parameters: a is the context, l the negative text, n its listener. */
	public static final class Params {
		public Context a;
		public CharSequence l;
		public DialogInterface.OnClickListener n;
		CharSequence title;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positive;
		DialogInterface.OnCancelListener cancel;
	}

	/** The builder. */
	public static class a {
		public final Params a = new Params();

		public a(final Context context) {
			a.a = context;
		}

		/** Sets the message. */
		public a b(final CharSequence message) {
			a.message = message;
			return this;
		}

		/** Sets the title. */
		public a a(final int titleId) {
			a.title = a.a.getText(titleId);
			return this;
		}

		/** Sets the content view. */
		public a a(final View view) {
			a.view = view;
			return this;
		}

		/** Sets the listener of the positive OK button. */
		public a a(final DialogInterface.OnClickListener listener) {
			a.positive = listener;
			return this;
		}

		/** Sets the cancel listener. */
		public a a(final DialogInterface.OnCancelListener listener) {
			a.cancel = listener;
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
					.setTitle(a.title)
					.setMessage(a.message)
					.setView(a.view)
					.setPositiveButton(android.R.string.ok, a.positive)
					.setOnCancelListener(a.cancel);
			if (a.l != null) {
				builder.setNegativeButton(a.l, a.n);
			}
			return builder.create();
		}
	}
}
