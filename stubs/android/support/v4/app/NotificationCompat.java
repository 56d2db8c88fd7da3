// Replacement for the support library's NotificationCompat: the calls this project makes, handed on to Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
	public abstract static class Style {
		abstract Notification.Style toFramework();
	}

	public static class BigTextStyle extends Style {
		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}

		@Override
		Notification.Style toFramework() {
			return style;
		}
	}

	public static class Builder {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setStyle(Style style) {
			// A null style throws NullPointerException here, unlike the support library, which
			// accepts null to clear the style.
			builder.setStyle(style.toFramework());
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
