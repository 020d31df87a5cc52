package app.base;

public final class StringIds2 {
	public static final int messageStringId = R.string.rate_text_free;
	public static final int titleStringId = R.string.rate_title_free;
}
