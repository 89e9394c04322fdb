/*
 * Stand-in for the support library's AlertDialog, whose shrunk members (Builder.a with its fields
 * a, f, k, l and the builder calls a(...), b(...)) this code calls. It hands on to
 * android.app.AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {
	private AlertDialog() {
	}

	/** What the builder gathers: a the context, f the title, k and l the negative button. */
	public static final class Params {
		public final Context a;
		public CharSequence f;
		public CharSequence k;
		public DialogInterface.OnClickListener l;
		View view;
		CharSequence message;
		DialogInterface.OnClickListener positive;
		DialogInterface.OnCancelListener cancel;

		Params(final Context context) {
			a = context;
		}
	}

	public static class Builder {
		public final Params a;

		public Builder(final Context context) {
			a = new Params(context);
		}

		public Builder a(final View view) {
			a.view = view;
			return this;
		}

		/** The positive button. */
		public Builder a(final DialogInterface.OnClickListener listener) {
			a.positive = listener;
			return this;
		}

		public Builder a(final DialogInterface.OnCancelListener listener) {
			a.cancel = listener;
			return this;
		}

		/** The message. */
		public Builder b(final CharSequence message) {
			a.message = message;
			return this;
		}

		/** Creates the dialog. */
		public android.app.AlertDialog a() {
			// Unlike the support library, the positive button here always gets the platform OK
			// text, and the builder creates a platform AlertDialog rather than the support
			// library's own.
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a)
					.setTitle(a.f).setMessage(a.message).setView(a.view)
					.setPositiveButton(android.R.string.ok, a.positive).setOnCancelListener(a.cancel);
			if( a.k != null ) {
				builder.setNegativeButton(a.k, a.l);
			}
			return builder.create();
		}
	}
}
