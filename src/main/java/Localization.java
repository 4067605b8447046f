/*
 * Loads one language's UI strings from a '#'-separated resource into a 234-slot table, then draws
 * or measures them by index. The constructor loads the strings, sets slot 233 to the empty string
 * used as padding by GulosTale's tables, and writes the version into slot 230. setGraphics must be
 * called before drawText.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Localization
{
	public Graphics graphics;
	public int offset;
	public int lineSpacing;
	public String strings[];
	private int language;

	public Localization(int language, String version)
	{
		graphics = null;
		offset = 0;
		lineSpacing = 0;
		strings = new String[234];
		this.language = language;
		loadLanguage();
		resetPlaceholder();
		applyVersion(version);
	}

	private void applyVersion(String version)
	{
		// When "1.1.3" starts the text, it is replaced by version; otherwise the text is cut at
		// the marker and version is appended, so "v1.1.3" becomes "v" followed by version.
		int i = strings[230].indexOf("1.1.3");
		if (i == 0)
		{
			strings[230] = strings[230].substring(5);
			strings[230] = (new StringBuffer()).append(version).append(strings[230]).toString();
		}
		else
		{
			strings[230] = strings[230].substring(0, i);
			strings[230] = (new StringBuffer()).append(strings[230]).append(version).toString();
		}
	}

	private void resetPlaceholder()
	{
		strings[233] = "";
	}

	public void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public void drawText(int index, int x, int y, int anchor)
	{
		graphics.drawString(strings[index], x, y, anchor);
	}

	public int stringWidth(Font font, int index)
	{
		return font.stringWidth(strings[index]);
	}

	public String getString(int index)
	{
		return strings[index];
	}

	public void loadStrings(String name)
	{
		byte buffer[] = new byte[1];
		try
		{
			// A read error is swallowed, leaving the slots not yet filled null.
			InputStream inputstream = getClass().getResourceAsStream(name);
			// each entry ends with '#'
			for (int i = 1; i < 233; i++)
			{
				String line = "";
				inputstream.read(buffer);
				while (35 != buffer[0])
				{
					line = (new StringBuffer()).append(line).append((char) (buffer[0] & 0xff)).toString();
					inputstream.read(buffer);
				}
				strings[i] = line;
			}

			inputstream.close();
		}
		catch (Exception _ex)
		{
		}
	}

	public void loadLanguage()
	{
		// Any language other than 1 falls back to English; offset and lineSpacing are 0 in every
		// case.
		switch (language)
		{
			case 0:
				offset = 0;
				lineSpacing = 0;
				loadStrings("language_english.bin");
				break;
			case 1:
				lineSpacing = 0;
				offset = 0;
				loadStrings("language_french.bin");
				break;
			default:
				lineSpacing = 0;
				offset = 0;
				loadStrings("language_english.bin");
				break;
		}
	}
}
