/*
 * Builds a styled, multi-line text out of bulleted entries. It keeps each piece and its color in
 * two lists that grow together, so index i in one matches index i in the other. append adds an
 * optional indent, a bullet, a space and the entry text, in reversed order for right-to-left
 * languages. build joins the pieces and turns each nonzero color into a span over that piece's
 * character range.
 */
package app.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import ch.garmevio.battery.core.settings.AlertTextFormatter;
import ch.garmevio.common.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class ColoredTextBuilder
{
	private ArrayList<CharSequence> parts = new ArrayList<CharSequence>(20);
	private ArrayList<Integer> colors = new ArrayList<Integer>(20);

	public enum BulletType
	{
		RED_CROSS_DISABLED_TEXT, GREEN_CHECK, WHITE_BULLET, WHITE_BULLET_OFFSET
	}

	public void append(CharSequence s, BulletType type)
	{
		String bullet = "";
		// white (-1) unless a bullet type sets another color
		int bullet_color = Color.WHITE;
		int textColor = 0;
		// Only RED_CROSS_DISABLED_TEXT gives the entry text its own color (grey); the other types
		// leave textColor at 0, so the text keeps the default color.
		switch (type)
		{
		case RED_CROSS_DISABLED_TEXT:
			bullet = AlertTextFormatter.CROSS_MARK;
			bullet_color = AlertTextFormatter.RED;
			textColor = AlertTextFormatter.GREY;
			break;
		case GREEN_CHECK:
			bullet = AlertTextFormatter.CHECK_MARK;
			bullet_color = AlertTextFormatter.GREEN_CHECK_COLOR;
			break;
		case WHITE_BULLET:
			bullet = AlertTextFormatter.BULLET;
			break;
		case WHITE_BULLET_OFFSET:
			bullet = AlertTextFormatter.BULLET;
			break;
		default:
			bullet_color = 0;
			break;
		}

		int start = parts.size();
		if (type == BulletType.WHITE_BULLET_OFFSET)
		{
			parts.add("   ");
			colors.add(0);
		}

		parts.add(bullet);
		colors.add(bullet_color);

		parts.add(" ");
		colors.add(0);

		parts.add(s);
		colors.add(textColor);

		if (!Tools.isLtrLanguage())
		{
			// Only this entry's pieces, from start onward, are reversed, and both lists alike, so
			// [indent, bullet, space, text] becomes [text, space, bullet, indent] and colors stay
			// matched.
			Collections.reverse(parts.subList(start, parts.size()));
			Collections.reverse(colors.subList(start, colors.size()));
		}
	}

	public void appendNewLine()
	{
		parts.add("\n");
		colors.add(0);
	}

	public SpannableString build()
	{
		String allText = "";
		for (CharSequence s : parts)
		{
			// String concatenation uses each part's toString(), so only its characters reach
			// allText.
			allText += s;
		}

		SpannableString spannable = new SpannableString(allText);
		int pos = 0;
		for (int i = 0; i < parts.size(); i++)
		{
			int color = colors.get(i);

			// 0 color means no color at all
			if (color != 0)
			{
				ForegroundColorSpan span = new ForegroundColorSpan(color);
				// pos is the sum of earlier piece lengths: pieces of length 1, 1 and 5 get ranges
				// [0,1), [1,2) and [2,7). That is why pos also advances for uncolored pieces at
				// the end of the loop.
				spannable.setSpan(span, pos, pos + parts.get(i).length(), 0);

				if (parts.get(i).equals(AlertTextFormatter.CHECK_MARK) || parts.get(i).equals(AlertTextFormatter.CROSS_MARK))
				{
					spannable.setSpan(new RelativeSizeSpan(1.1f), pos, pos + parts.get(i).length(), 0);
				}
			}
			pos += parts.get(i).length();
		}
		return spannable;
	}
}
